/*
 * Parses text made of "key: value" lines, such as the stderr file of a timed process, into a map,
 * and converts selected entries to bytes and milliseconds.
 */
package nl.garririo.backplanepublic.common.nativeprocess;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class NativeProcessTiming {

    private Map<String, String> map;
    public NativeProcessTiming(String timeResults){

        this.map = timeToMap(timeResults);
    }

    public String get(String key) {
        return map.get(key);
    }

    /**
     * Each line is split at its first ": ". A line without one is skipped, and a repeated key
     * keeps its last value.
     */
    public Map<String, String> timeToMap(String timeResults) {
        Map<String, String> map = new HashMap<>();
        try (Scanner scanner = new Scanner(timeResults)) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Stripping removes indentation, so each key starts at its first visible
                // character.
                line = line.strip();
                if (line.contains(": "))
                    map.put(line.substring(0, line.indexOf(": ")), line.substring(line.indexOf(": ") + 2));
            }
        }
        return map;
    }

    public long getMaxMemoryBytes(){
        // Kilobytes times 1024, e.g. 2048 becomes 2097152; a missing key makes parseLong throw
        // NumberFormatException.
        return 1024L * Long.parseLong(map.get("Maximum resident set size (kbytes)"));
    }

    public long getCpuTimeUserMs(){
        // Seconds are read as a float, e.g. "1.25" becomes 1250 ms; the cast drops any fraction of
        // a millisecond.
        return (long)(1000F * Float.parseFloat(map.get("User time (seconds)")));
    }

    public long getCpuTimeSystemMs(){
        return (long)(1000F * Float.parseFloat(map.get("System time (seconds)")));
    }

    public long getCpuTimeTotalMs(){
        // Both parts are already truncated to whole milliseconds before they are added.
        return getCpuTimeSystemMs()+getCpuTimeUserMs();
    }

}
