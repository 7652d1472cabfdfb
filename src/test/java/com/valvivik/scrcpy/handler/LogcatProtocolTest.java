package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class LogcatProtocolTest {

    @Test
    public void threadtimeLineGetsTheYearAcrossTheTurnOfTheYear() {
        Calendar january = new GregorianCalendar(2025, Calendar.JANUARY, 1);
        LogcatProtocol.ParsedLine december = LogcatProtocol.parseThreadtime(
                "12-31 23:59:59.999  1234  5678 W ActivityManager: Slow operation: took 1ms", january);
        assertEquals("2024-12-31 23:59:59.999", december.time);
        assertEquals(1234, december.pid);
        assertEquals(5678, december.tid);
        assertEquals("W", december.level);
        assertEquals("ActivityManager", december.tag);
        assertEquals("Slow operation: took 1ms", december.message);

        Calendar decemberNow = new GregorianCalendar(2024, Calendar.DECEMBER, 31);
        assertEquals("2025-01-01 00:00:00.001", LogcatProtocol.parseThreadtime(
                "01-01 00:00:00.001     1     1 I init: x", decemberNow).time);

        assertNull(LogcatProtocol.parseThreadtime("--------- beginning of main", january));
        assertNull(LogcatProtocol.parseThreadtime("I/Tag( 12): brief format", january));
    }
}
