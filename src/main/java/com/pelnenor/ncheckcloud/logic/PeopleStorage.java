package com.pelnenor.ncheckcloud.logic;

/**
 * Path of the downloaded unidentified face offered for self-enrolment.
 */
public class PeopleStorage {
    private static String enrolledFacePath;

    public static void setEnrolledFacePath(String path) {
        enrolledFacePath = path;
    }

    public static String getEnrolledFacePath() {
        return enrolledFacePath;
    }
}
