package app.zalnono.medstudy;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/** Stored times are 24-hour "HH:mm"; the user sees them as 12-hour US AM/PM text. */
final class ClockFormat {
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    private static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("HH:mm", Locale.US);

    private ClockFormat() {}

    /** "13:05" shows as "01:05 PM". Text that is not a time, such as "Time not set", stays. */
    static String display(String time) {
        try {
            return LocalTime.parse(canonical(time), STORED).format(SHOWN);
        } catch (DateTimeParseException notATime) {
            return time;
        }
    }

    /**
     * Turns what a time field shows ("01:05 PM", "1:05 pm" or "9:05") back into zero-padded
     * "HH:mm". Text that is not a time comes back unchanged.
     */
    static String canonical(String text) {
        String value = text.trim().toUpperCase(Locale.US);
        for (String pattern : new String[]{"h:mm a", "H:mm"}) {
            try {
                return LocalTime.parse(value, DateTimeFormatter.ofPattern(pattern, Locale.US)).format(STORED);
            } catch (DateTimeParseException ignored) {
            }
        }
        return text;
    }
}
