/*
 * Formats and parses timestamps of the form year-month-dayThour:minute:second, with an optional
 * fraction, ending in either "Z" or a signed hh:mm offset. format works on a clone of the held
 * calendar and picks the ending from useNumericOffset, adding fraction digits through
 * formatFractionSeconds. parse reads fixed-width fields left to right through parseDigits and
 * expectLiteral, which share and advance one ParsePosition. Any mismatch or short text surfaces as
 * an exception that parse turns into a null result with the error index set.
 */
package app.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Iso8601DateFormat extends DateFormat {

    /**
     * When true, format writes a signed offset after the time instead of "Z"; false by default, so
     * output is in UTC.
     */
    private boolean useNumericOffset = false;
    /**
     * Number of fraction digits format prints after the seconds; the milliseconds are padded to
     * three digits and cut to this many, and 0, the default, prints no fraction.
     */
    private int fractionDigits = 0;

    /**
     * The default-zone calendar supplies the offset printed in numeric-offset mode; parse sets
     * both offset fields itself, so this zone does not change parsed results.
     */
    public Iso8601DateFormat() {
        setCalendar(Calendar.getInstance());
        setNumberFormat(NumberFormat.getInstance());
    }

    private int getFractionDigits() {
        return fractionDigits;
    }


    private boolean isNumericOffset() {
        return useNumericOffset;
    }

    @Override
    public StringBuffer format(Date date, StringBuffer buffer, FieldPosition position) {
        // Clone the calendar so that setTime and setTimeZone never change the shared calendar that
        // this format holds.
        Calendar calendar = (Calendar) getCalendar().clone();
        calendar.setTime(date);

        if (isNumericOffset()) {
            final int offset = calendar.get(Calendar.ZONE_OFFSET);

            // %1$tF expands to year-month-day, and the same argument is reused for the hour,
            // minute and second fields.
            buffer.append(String.format("%1$tFT%1$tH:%1$tM:%1$tS", calendar.getTime()));
            buffer.append(formatFractionSeconds(calendar));
            buffer.append(offset >= 0 ? "+" : "-");
            buffer.append(String.format("%1$02d:%2$02d", offset / (60*60*1000), ((offset % (60*60*1000)) / 1000)));

        } else {
            // Prints the wall-clock fields in UTC, daylight saving included, which the trailing
            // "Z" then labels.
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

            buffer.append(String.format("%1$tFT%1$tH:%1$tM:%1$tS", calendar));
            buffer.append(formatFractionSeconds(calendar));
            buffer.append("Z");
        }

        // The field position is set to span the whole buffer, including any text it held before
        // the call, whatever field was asked for.
        position.setBeginIndex(0);
        position.setEndIndex(buffer.length());

        return buffer;
    }

    @Override
    public Date parse(String text, ParsePosition position) {
        try {

            // Fields are set on a cleared clone, so fields the text does not give, such as
            // milliseconds when no fraction is present, are 0.
            Calendar calendar = (Calendar) getCalendar().clone();
            calendar.clear();

            // Each parseDigits reads an exact-width field; Calendar months are zero-based, hence
            // the minus one below.
            calendar.set(Calendar.YEAR, parseDigits(text, position, 4));
            expectLiteral(text, position, "-");
            calendar.set(Calendar.MONTH, parseDigits(text, position, 2) - 1);
            expectLiteral(text, position, "-");
            calendar.set(Calendar.DAY_OF_MONTH, parseDigits(text, position, 2));
            expectLiteral(text, position, "T");
            calendar.set(Calendar.HOUR_OF_DAY, parseDigits(text, position, 2));
            expectLiteral(text, position, ":"); // restrictive interpretation of ISO8601
            calendar.set(Calendar.MINUTE, parseDigits(text, position, 2));
            expectLiteral(text, position, ":"); // restrictive interpretation of ISO8601
            calendar.set(Calendar.SECOND, parseDigits(text, position, 2));

            // The fraction is optional, so a "." is consumed only when it comes right after the
            // seconds.
            if (text.substring(position.getIndex()).startsWith(".")) {
                position.setIndex(position.getIndex() + 1);
                calendar.set(Calendar.MILLISECOND, parseFraction(text, position));
            }

            String remainder = text.substring(position.getIndex());
            // The designator below is the whole offset, so the zone's daylight saving is not added.
            calendar.set(Calendar.DST_OFFSET, 0);

            // "Z" must be the whole remainder, while the signed branches only check the prefix;
            // text after hh:mm is left unread, and the position index shows where parsing stopped.
            if (remainder.equals("Z")) {
                position.setIndex(position.getIndex() + 1);
                calendar.set(Calendar.ZONE_OFFSET, 0);
                return calendar.getTime();
            } else if (remainder.startsWith("+")) {
                position.setIndex(position.getIndex() + 1);
                calendar.set(Calendar.ZONE_OFFSET, parseOffset(text, position));
                return calendar.getTime();
            } else if (remainder.startsWith("-")) {
                position.setIndex(position.getIndex() + 1);
                calendar.set(Calendar.ZONE_OFFSET, -parseOffset(text, position));
                return calendar.getTime();
            } else {
                // Without a designator there is no offset to apply, so the error index marks where
                // it was expected.
                position.setErrorIndex(position.getIndex());
                return null;
            }

        } catch (IndexOutOfBoundsException e) {

            // Both helpers advance the index only after success, so the error index is the start
            // of the field that failed.
            position.setErrorIndex(position.getIndex());
            return null;

        } catch (NumberFormatException e) {

            position.setErrorIndex(position.getIndex());
            return null;

        }
    }

    /**
     * Returns the offset magnitude in milliseconds, and the caller applies the sign: "05:30" gives
     * (5*60+30)*60*1000 = 19800000.
     */
    private static int parseOffset(String text, ParsePosition position) {
        int hours = parseDigits(text, position, 2);
        expectLiteral(text, position, ":"); // restrictive interpretation of ISO8601
        int minutes = parseDigits(text, position, 2);
        return (hours * 60 + minutes) * 60 * 1000;
    }

    /**
     * With 45 ms and two digits, "%03d" gives "045", cut to "04", so ".04" is returned.
     */
    private String formatFractionSeconds(Calendar calendar) {
        final int fd = getFractionDigits();
        if (fd == 0) {
            return "";
        } else {
            return "." + String.format("%03d", calendar.get(Calendar.MILLISECOND)).substring(0, fd);
        }
    }

    /**
     * Reads exactly count characters, so too short a text throws IndexOutOfBoundsException and
     * non-digits throw NumberFormatException, both handled by parse.
     */
    private static int parseDigits(String text, ParsePosition position, int count) {
        int i = position.getIndex();
        int j = i + count;
        int value = Integer.parseInt(text.substring(i, j));
        position.setIndex(j);
        return value;
    }

    /**
     * A mismatch is thrown as IndexOutOfBoundsException so that parse's handler covers it together
     * with text that is too short.
     */
    private static void expectLiteral(String text, ParsePosition position, String literal) {
        int i = position.getIndex();
        int j = i + literal.length();
        if (!text.substring(i, j).equals(literal)) {
            throw new IndexOutOfBoundsException();
        }
        position.setIndex(j);
    }

    /**
     * Takes the run of digits up to the first non-digit, padded or cut to three: ".5" reads as 500
     * ms, and ".123456" as 123 ms with the index moved past all six digits.
     */
    private static int parseFraction(String text, ParsePosition position) {
        String digits = text.substring(position.getIndex()).split("\\D")[0];
        int value = Integer.parseInt((digits + "000").substring(0, 3));
        position.setIndex(position.getIndex() + digits.length());
        return value;
    }

}
