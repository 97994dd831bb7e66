package com.pelnenor.ncheckcloud.logic;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Thumbnail cache keyed by the person's systemId. A null image is kept as "no valid image".
 */
public class CacheStorage {
    private static final Map<Long, byte[]> images = Collections.synchronizedMap(new HashMap<>());

    public static boolean isValidImageAvailable(long systemId) {
        return images.get(systemId) != null;
    }

    public static void setImage(long systemId, byte[] image) {
        images.put(systemId, image);
    }

    public static byte[] getImage(long systemId) {
        return images.get(systemId);
    }
}
