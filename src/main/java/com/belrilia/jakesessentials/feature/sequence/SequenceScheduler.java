/*
 * Starts sequences on cron-style schedules. Schedules are loaded from schedules.json under the
 * config directory into a map keyed by lowercased id, and each create, remove or pause change is
 * written back at once. On every twentieth server tick, the current local time is tested against
 * the cron expression of each unpaused schedule. A match starts that schedule's sequence through
 * SequenceManager with the server's command source. A per-schedule minute key keeps a schedule
 * from firing twice in the same minute.
 */
package com.belrilia.jakesessentials.feature.sequence;

import com.google.gson.reflect.TypeToken;
import com.belrilia.jakesessentials.data.JsonStorage;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class SequenceScheduler {
    private static final Map<String, SequenceSchedule> SCHEDULES = new ConcurrentHashMap<>();
    /**
     * Formats the time down to the minute, giving one key per calendar minute for the
     * once-per-minute check.
     */
    private static final DateTimeFormatter MINUTE_KEY_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm");
    /**
     * Counts every server tick so onServerTick acts on every twentieth one.
     */
    private static int tickCounter = 0;

    public static Path getSchedulesFile() {
        return JsonStorage.getConfigDir().resolve("schedules.json");
    }

    public static void loadSchedules() {
        SCHEDULES.clear();
        Path file = getSchedulesFile();
        if (!Files.exists(file)) return;

        // Entries with a missing or blank id are dropped, and a later entry with the same
        // lowercased id replaces an earlier one.
        Type type = new TypeToken<List<SequenceSchedule>>(){}.getType();
        List<SequenceSchedule> list = JsonStorage.read(file, type, () -> null);
        if (list != null) {
            for (SequenceSchedule sched : list) {
                if (sched.getId() != null && !sched.getId().trim().isEmpty()) {
                    SCHEDULES.put(sched.getId().toLowerCase(), sched);
                }
            }
        }
    }

    public static void saveSchedules() {
        JsonStorage.writeAtomic(getSchedulesFile(), new ArrayList<>(SCHEDULES.values()));
    }

    public static SequenceSchedule getSchedule(String id) {
        return id == null ? null : SCHEDULES.get(id.toLowerCase());
    }

    public static Set<String> getScheduleIds() {
        return Collections.unmodifiableSet(SCHEDULES.keySet());
    }

    public static Map<String, SequenceSchedule> getSchedules() {
        return Collections.unmodifiableMap(SCHEDULES);
    }

    /**
     * Replaces any schedule with the same id. The sequence id is lowercased but not checked
     * against the loaded sequences, so it can name a sequence that is not loaded.
     */
    public static boolean createSchedule(String id, String sequenceId, String cron) {
        if (id == null || sequenceId == null || cron == null) return false;
        String cleanId = id.toLowerCase();
        SequenceSchedule schedule = new SequenceSchedule(cleanId, sequenceId.toLowerCase(), cron, false);
        SCHEDULES.put(cleanId, schedule);
        saveSchedules();
        return true;
    }

    public static boolean removeSchedule(String id) {
        if (id == null) return false;
        SequenceSchedule removed = SCHEDULES.remove(id.toLowerCase());
        if (removed != null) {
            saveSchedules();
            return true;
        }
        return false;
    }

    public static boolean setPaused(String id, boolean paused) {
        if (id == null) return false;
        SequenceSchedule sched = getSchedule(id);
        if (sched != null) {
            sched.setPaused(paused);
            saveSchedules();
            return true;
        }
        return false;
    }

    /**
     * Counts and saves only the schedules whose state actually changed; when nothing changes, the
     * file is not rewritten.
     */
    public static int setAllPaused(boolean paused) {
        int count = 0;
        for (SequenceSchedule sched : SCHEDULES.values()) {
            if (sched.isPaused() != paused) {
                sched.setPaused(paused);
                count++;
            }
        }
        if (count > 0) {
            saveSchedules();
        }
        return count;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        tickCounter++;
        // Twenty ticks is one second at the normal tick rate, so each minute gets about sixty
        // checks, which the minute key reduces to one start.
        if (tickCounter % 20 != 0) return; // Run roughly once per second

        MinecraftServer server = event.getServer();
        if (SCHEDULES.isEmpty() || server == null) return;

        LocalDateTime now = LocalDateTime.now();
        String currentMinuteKey = now.format(MINUTE_KEY_FORMATTER);

        for (SequenceSchedule schedule : SCHEDULES.values()) {
            if (schedule.isPaused()) continue;
            if (currentMinuteKey.equals(schedule.getLastRunMinuteKey())) continue;

            if (CronEvaluator.matches(schedule.getCron(), now)) {
                // The minute is recorded even if startSequence then refuses because the sequence
                // is still running, so this schedule waits for its next matching minute.
                schedule.setLastRunMinuteKey(currentMinuteKey);
                saveSchedules(); // Persist the last run minute before starting

                CommandSourceStack consoleSource = server.createCommandSourceStack();
                SequenceManager.startSequence(schedule.getSequenceId(), consoleSource);
            }
        }
    }
}
