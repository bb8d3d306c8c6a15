/*
 * Checks that Iso8601DateFormat writes and reads instants as UTC, whatever the JVM's default time
 * zone. The test sets that zone to one with summer time and restores it after each test. One fixed
 * instant is then formatted and parsed as a Z time, as an offset time and with a fractional
 * second.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Iso8601DateFormatTest {

    private TimeZone saved;

    @Before
    public void summerTimeZone() {
        saved = TimeZone.getDefault();
        // In July, Berlin is UTC+2. A format that used the default zone would print 14:00 instead
        // of 12:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void summerTimeReadsAndWritesAsUtc() throws Exception {
        // 2021-07-01T12:00:00Z, while Berlin keeps daylight saving time.
        Date noon = new Date(1625140800000L);
        Iso8601DateFormat format = new Iso8601DateFormat();
        assertEquals("2021-07-01T12:00:00Z", format.format(noon));
        // No fraction gives 0 ms.
        assertEquals(noon, format.parse("2021-07-01T12:00:00Z"));
        // 14:00 at +02:00 is 12:00 UTC, so the offset form must give back the same Date.
        assertEquals(noon, format.parse("2021-07-01T14:00:00+02:00"));
        // A fraction of .5 seconds adds 500 ms, so the expected time ends in 500 rather than 000.
        assertEquals(new Date(1625140800500L), format.parse("2021-07-01T12:00:00.5Z"));
    }
}
