/*
 * Formats byte counts with SI units and nanoseconds as whole milliseconds.
 */
package nl.garririo.backplanepublic.common.utils;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class Formatters {
    private Formatters() {
    }

    public static String byteCountToDisplaySize(long size) {
        return humanReadableByteCountSI(size);
    }

    public static String humanReadableByteCountSI(long bytes) {
        if (-1000L < bytes && bytes < 1000L) {
            return bytes + " B";
        }
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        // The 999950 cutoff moves values that would round to 1000.0 up a unit: 1,234,567 becomes
        // 1234 with 'M' and prints "1.2 MB", and 999,999 prints "1.0 MB".
        while (bytes <= -999950L || bytes >= 999950L) {
            bytes /= 1000L;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }

    public static String nanoSecondsToMs(long ns) {
        // Integer division truncates: 1,999,999 ns gives "1 ms".
        return ns / 1000000 + " ms";
    }
}
