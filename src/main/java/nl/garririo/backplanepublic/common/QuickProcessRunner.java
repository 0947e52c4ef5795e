/*
 * Runs external commands and reads their standard output as text, with helpers that pull named
 * fields out of a process status listing. The single-pid helper feeds the output of run into a
 * line scan, while getProcessStatuses works on text the caller already fetched.
 */
package nl.garririo.backplanepublic.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class QuickProcessRunner {

    /**
     * Starts the command and reads its standard output in 4096-byte chunks until end of stream,
     * decoding each with the platform charset. Standard error is not collected and the exit code
     * is not checked. On an IOException it prints the trace and returns null.
     */
    public static String run(final String... command) {
        ProcessBuilder processBuilder = new ProcessBuilder(Arrays.asList(command));
        try {
            Process process = processBuilder.start();
            InputStream inputStream = process.getInputStream();
            StringBuilder stringBuilder = new StringBuilder();
            byte[] buffer = new byte[4096];
            for (int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)) {
                stringBuilder.append(new String(buffer, 0, read));
            }
            return stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses a result of /proc/[pid]/status file. You can invoke this method via QuickProcessRunner.run("cat",
     * "/proc/241/status") and then passing the result to this method.
     */
    public static Map<String, String> getProcessStatuses(final String result, final String... names) {
        // Every requested name is put in first with null, so names absent from the text still
        // appear in the result, as null.
        Map<String, String> map = new HashMap<>();
        for (String name : names) {
            map.put(name, null);
        }
        try (Scanner scanner = new Scanner(result)) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Each line must contain a colon: without one, indexOf gives -1 and substring
                // throws StringIndexOutOfBoundsException. A null result makes the Scanner
                // constructor throw.
                String propertyName = line.substring(0, line.indexOf(":"));
                if (map.containsKey(propertyName)) {
                    // For example the line "VmRSS:    1234 kB" with name "VmRSS" stores "1234 kB".
                    map.put(propertyName, line.substring(line.indexOf(":") + 1).trim());
                }
            }
        }
        return map;
    }

    /**
     * Returns the trimmed value of the first line starting with "propertyName:", or null when no
     * line matches or the status cannot be read.
     */
    public static String getProcessStatus(final int pid, final String propertyName) {
        // Reads the status through an external cat process, so a failed start yields null here.
        String status = QuickProcessRunner.run("cat", "/proc/" + pid + "/status");
        if (status == null) {
            return null;
        }
        try (Scanner scanner = new Scanner(status)) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // The colon in the prefix keeps a shorter name from matching a longer one, so "Vm"
                // does not match "VmRSS:".
                if (line.startsWith(propertyName + ":")) {
                    return line.substring(line.indexOf(":") + 1).trim();
                }
            }
        }
        return null;
    }

}
