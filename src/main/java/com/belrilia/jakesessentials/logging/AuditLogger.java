/*
 * Keeps a plain-text audit trail of staff actions, one file per calendar day under the server data
 * directory. log takes one clock reading, builds both the file name and the line from it, and
 * appends the line. cleanupOldLogs walks the same folder and deletes day files past the configured
 * retention. Both resolve the folder through getLogsDir, so they always agree on where the files
 * are.
 */
package com.belrilia.jakesessentials.logging;

import com.belrilia.jakesessentials.JakesEssentials;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.JsonStorage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Appends staff actions to one text file per day (yyyy-MM-dd.log) in
 * world/serverconfig/JakesEssentials/Logs/. Files older than logRetentionDays are removed when
 * the server starts.
 */
public final class AuditLogger {
    private static final String LOGS_DIR = "Logs";
    private static final String LOG_EXTENSION = ".log";
    private static final DateTimeFormatter FILE_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter LINE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private AuditLogger() {
    }

    private static Path getLogsDir(MinecraftServer server) {
        return JsonStorage.getServerDataDir(server).resolve(LOGS_DIR);
    }

    /**
     * Writes one line such as "[2025-01-31 14:05:09] Steve (uuid): Spectate enabled". The name is
     * the account name, not a nickname. Write errors are logged and never thrown, so a failed
     * log line does not fail the staff command.
     */
    public static synchronized void log(ServerPlayer player, String action) {
        // With no player or no server there is no data directory to resolve, so nothing is
        // written.
        if (player == null || player.getServer() == null) return;

        // One clock reading sets both the file and the timestamp, so a line stamped 23:59:59 lands
        // in that day's file and not the next.
        LocalDateTime now = LocalDateTime.now();
        Path file = getLogsDir(player.getServer()).resolve(now.format(FILE_DATE_FORMATTER) + LOG_EXTENSION);
        String line = "[" + now.format(LINE_TIME_FORMATTER) + "] " + player.getGameProfile().getName()
                + " (" + player.getUUID() + "): " + action + System.lineSeparator();
        try {
            // The method is synchronized, so appends from different threads go one after another;
            // the folder is created on every call, so a deleted Logs folder comes back.
            Files.createDirectories(file.getParent());
            // With CREATE and APPEND, the first line of the day starts the file and later lines
            // add to its end.
            Files.writeString(file, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            JakesEssentials.LOGGER.error("Failed to write audit log {}", file, e);
        }
    }

    /**
     * Deletes .log files in the Logs folder last modified more than logRetentionDays ago. Other
     * files there are left alone. A missing folder is not an error.
     */
    public static void cleanupOldLogs(MinecraftServer server) {
        if (server == null) return;
        Path dir = getLogsDir(server);
        if (!Files.isDirectory(dir)) return;

        // For example, with logRetentionDays at 30 the cutoff is now minus 2,592,000,000 ms.
        long cutoff = System.currentTimeMillis()
                - Duration.ofDays(StaffHelperConfig.COMMON.logRetentionDays.get()).toMillis();
        int deleted = 0;
        try (Stream<Path> files = Files.list(dir)) {
            // Iterating through a method reference keeps the per-file try below in an ordinary
            // loop, so one file that cannot be deleted does not stop the rest.
            for (Path p : (Iterable<Path>) files::iterator) {
                if (!Files.isRegularFile(p) || !p.getFileName().toString().endsWith(LOG_EXTENSION)) continue;
                try {
                    // Age is taken from the file's modification time, not the date in its name, so
                    // a file appended to recently is kept.
                    if (Files.getLastModifiedTime(p).toMillis() < cutoff) {
                        Files.delete(p);
                        deleted++;
                    }
                } catch (IOException e) {
                    JakesEssentials.LOGGER.error("Failed to delete old audit log {}", p, e);
                }
            }
        } catch (IOException e) {
            JakesEssentials.LOGGER.error("Failed to list audit logs in {}", dir, e);
        }
        // Logged only when something was removed, so an ordinary start adds no line.
        if (deleted > 0) {
            JakesEssentials.LOGGER.info("Removed {} audit log file(s) older than {} days.", deleted,
                    StaffHelperConfig.COMMON.logRetentionDays.get());
        }
    }
}
