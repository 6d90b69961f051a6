/*
 * Checks that TimeFormat.format turns milliseconds into minutes and truncated two-digit seconds,
 * with minutes going past 60.
 */
package com.mivorio.dev137436.app236640;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void positionIsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("62:03", TimeFormat.format(3723000));
    }
}
