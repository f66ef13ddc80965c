/*
 * Writes each message as one line with the time and level to the console and, once Main has
 * called to() with AgentConfig.logFile, appends it as UTF-8 to that file, creating its folder.
 * A log file that cannot be written is reported once on the console and then left out.
 */
package ro.jalsavik.spvagent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

final class Log {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Null until a config is loaded: console only. */
    private static Path file;

    private Log() {
    }

    static synchronized void to(final Path logFile) {
        file = logFile;
    }

    static void info(final String message) {
        write("INFO ", message);
    }

    static void warn(final String message) {
        write("WARN ", message);
    }

    static void error(final String message) {
        write("EROARE", message);
    }

    private static synchronized void write(final String level, final String message) {
        final String line = LocalDateTime.now().format(TIME) + " " + level + " " + message;
        System.out.println(line);
        if (file == null) {
            return;
        }
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.writeString(file, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (final IOException e) {
            final Path failed = file;
            file = null;
            System.out.println("Nu pot scrie jurnalul " + failed + ": " + e.getMessage());
        }
    }
}
