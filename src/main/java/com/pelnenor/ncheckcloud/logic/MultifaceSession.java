package com.pelnenor.ncheckcloud.logic;

import android.graphics.Bitmap;

import com.pelnenor.ncheckcloud.logic.communication.bo.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the current multiface session: the group photo, one GroupPerson per roster member, the
 * face crops nobody was identified for, and whether the session was started.
 */
public class MultifaceSession {
    private static final List<GroupPerson> groupPersons = new ArrayList<>();
    private static final List<Bitmap> unidentifiedFaces = new ArrayList<>();
    private static Bitmap capturedImage;
    private static boolean sessionStarted;

    /** Starts over from the roster in GroupPersonStore; the list instances stay the same. */
    public static void resetSession() {
        groupPersons.clear();
        for (Person person : GroupPersonStore.getPersons()) {
            groupPersons.add(new GroupPerson(person));
        }
        unidentifiedFaces.clear();
        capturedImage = null;
        sessionStarted = false;
    }

    public static boolean isSessionStarted() {
        return sessionStarted;
    }

    public static void setSessionStarted(boolean started) {
        sessionStarted = started;
    }

    public static Bitmap getCapturedImage() {
        return capturedImage;
    }

    public static void setCapturedImage(Bitmap image) {
        capturedImage = image;
    }

    /** The live roster list; callers keep and modify it. */
    public static List<GroupPerson> getGroupPersons() {
        return groupPersons;
    }

    /** The live list of face crops not yet assigned to anybody. */
    public static List<Bitmap> getUnidentifiedFaces() {
        return unidentifiedFaces;
    }
}
