package unnamed;

import java.util.Locale;

/**
 * Converts between milliseconds and clock text. format gives "mm:ss", or "h:mm:ss" from one hour
 * on; parse reads "HH:MM:SS" or "MM:SS" back into milliseconds.
 */
public class DurationFormatter {

    /**
     * Zero or less, a live stream's -1 included, gives "00:00".
     */
    public static String format(int ms) {
        if (ms <= 0) {
            return "00:00";
        }
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * For example "01:02:05" gives 3725000 and "04:13" gives 253000.
     */
    public static int parse(String text) {
        String[] parts = text.split(":");
        int seconds = 0;
        for (String part : parts) {
            seconds = seconds * 60 + Integer.parseInt(part.trim());
        }
        return seconds * 1000;
    }
}
