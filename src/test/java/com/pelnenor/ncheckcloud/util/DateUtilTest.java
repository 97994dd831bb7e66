/*
 * 28800 seconds are eight hours, so 09:00:00.250 becomes 17:00:00.250 on the same day, with the
 * milliseconds kept.
 */
package com.pelnenor.ncheckcloud.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class DateUtilTest {

    @Test
    public void shiftEndAddsSeconds() throws Exception {
        assertEquals("2024-03-12 17:00:00.250", DateUtil.YMDHMSS_FORMAT.format(
                DateUtil.addTime(DateUtil.YMDHMSS_FORMAT.parse("2024-03-12 09:00:00.250"), 28800)));
    }
}
