package com.pelnenor.ncheckcloud.logic;

import android.graphics.Bitmap;

import com.pelnenor.ncheckcloud.logic.communication.bo.Person;

import lombok.Data;

/**
 * A roster member in a multiface session: whether the face was identified (with its crop),
 * whether the event was already recorded, and whether the user ticked the person for recording.
 */
@Data
public class GroupPerson {
    private final Person person;
    private boolean identified;
    private Bitmap identifiedImage;
    private boolean eventRecorded;
    private boolean markedForRecording;
}
