package com.pelnenor.ncheckcloud.logic;

import lombok.Data;

/**
 * One supported camera picture size; equal when width and height are equal.
 */
@Data
public class CameraResolution {
    private final int width;
    private final int height;

    /** For example "1280 x 720". */
    public String getResolutionText() {
        return width + " x " + height;
    }

    /** The reduced ratio, for example "16:9" for 1280 x 720. */
    public String getAspectRatio() {
        int a = width, b = height;
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a == 0 ? "0:0" : (width / a) + ":" + (height / a);
    }
}
