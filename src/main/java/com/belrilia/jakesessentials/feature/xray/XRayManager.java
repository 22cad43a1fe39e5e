/*
 * Tracks, per player and per monitored block ID, a run of ore breaks, and alerts permitted staff
 * when a run reaches the configured threshold. recordBlockBreak is the entry path: it reads the
 * cached config, opens or extends a session in SESSIONS, counts alerts and, once enough alerts
 * occur, marks the session persistent and writes it to disk. load and save round-trip only
 * persistent, unexpired sessions through a JSON file, so ordinary sessions live only in memory.
 * The config sits in a static cache, and staff opt-outs are never written to disk.
 */
package com.belrilia.jakesessentials.feature.xray;

import com.google.gson.reflect.TypeToken;
import com.belrilia.jakesessentials.data.JsonStorage;
import com.belrilia.jakesessentials.permission.Permissions;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class XRayManager {
    /**
     * Formats epoch milliseconds as a time of day in the JVM's default zone, with no date part.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * One run of breaks of a single block ID by one player. The public fields and no-arg
     * constructor let Gson read and write it in the alerts file, and all times are epoch
     * milliseconds.
     */
    public static class OreSession {
        public String blockId;
        public int count;
        public int alertTriggerCount; // Number of alerts triggered for this session
        public long sessionStartTime;
        public long lastBreakTime;
        public boolean alerted;
        public boolean persistent;
        public long persistenceExpiration;

        public OreSession() {
            // Gson
        }

        /**
         * A session begins with its first break already counted, so count is 1 and the start and
         * last times are equal.
         */
        public OreSession(String blockId, long startTime) {
            this.blockId = blockId;
            this.count = 1;
            this.alertTriggerCount = 0;
            this.sessionStartTime = startTime;
            this.lastBreakTime = startTime;
            this.alerted = false;
            this.persistent = false;
            this.persistenceExpiration = 0;
        }
    }

    /**
     * Holds the UUIDs of staff who turned alerts off, so absence means on; it is kept only in
     * memory and starts empty after each restart.
     */
    private static final Set<UUID> DISABLED_STAFF_ALERTS = ConcurrentHashMap.newKeySet();
    // Player UUID -> map of blockId -> OreSession
    private static final Map<UUID, Map<String, OreSession>> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Null until getConfig, reloadConfig or load runs with a server; it is read and written only
     * inside synchronized methods.
     */
    private static XRayConfig config;

    private static Path getAlertsFile(MinecraftServer server) {
        return JsonStorage.getServerDataDir(server).resolve("xray_alerts.json");
    }

    /**
     * With no server and nothing cached, a fresh default is returned but not stored, so a later
     * call that has a server still loads the file.
     */
    public static synchronized XRayConfig getConfig(MinecraftServer server) {
        if (config == null && server != null) {
            config = XRayConfig.load(server);
        }
        return config != null ? config : new XRayConfig();
    }

    public static synchronized void reloadConfig(MinecraftServer server) {
        config = XRayConfig.load(server);
    }

    /**
     * Reloads the config, then restores persisted sessions; a restored player's map replaces any
     * map already held for that UUID.
     */
    public static synchronized void load(MinecraftServer server) {
        if (server == null) return;
        reloadConfig(server);
        Path file = getAlertsFile(server);
        if (Files.exists(file)) {
            // A TypeToken is needed because the nested generic map type is erased at runtime.
            Type type = new TypeToken<Map<String, Map<String, OreSession>>>(){}.getType();
            Map<String, Map<String, OreSession>> rawMap = JsonStorage.read(file, type, () -> null);
            if (rawMap != null) {
                long now = System.currentTimeMillis();
                for (Map.Entry<String, Map<String, OreSession>> entry : rawMap.entrySet()) {
                    try {
                        // A key that is not a UUID, or a null inner map, throws here or in the
                        // loop and is skipped by the catch, so one bad entry does not stop the
                        // rest.
                        UUID uuid = UUID.fromString(entry.getKey());
                        Map<String, OreSession> userMap = new ConcurrentHashMap<>();
                        for (Map.Entry<String, OreSession> oEntry : entry.getValue().entrySet()) {
                            OreSession session = oEntry.getValue();
                            // Only reload sessions that are in persistent state (persistent == true) and haven't expired
                            if (session != null && session.persistent && now < session.persistenceExpiration) {
                                userMap.put(oEntry.getKey(), session);
                            }
                        }
                        if (!userMap.isEmpty()) {
                            SESSIONS.put(uuid, userMap);
                        }
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Rebuilds the whole file from memory on each call, so expired sessions drop out of it;
     * players with no persistent sessions are omitted, and UUIDs are written as strings to match
     * load.
     */
    public static synchronized void save(MinecraftServer server) {
        if (server == null) return;
        Map<String, Map<String, OreSession>> persistentMap = new HashMap<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Map<String, OreSession>> entry : SESSIONS.entrySet()) {
            Map<String, OreSession> userPersistent = new HashMap<>();
            for (Map.Entry<String, OreSession> oEntry : entry.getValue().entrySet()) {
                OreSession s = oEntry.getValue();
                if (s != null && s.persistent && now < s.persistenceExpiration) {
                    userPersistent.put(oEntry.getKey(), s);
                }
            }
            if (!userPersistent.isEmpty()) {
                persistentMap.put(entry.getKey().toString(), userPersistent);
            }
        }
        JsonStorage.writeAtomic(getAlertsFile(server), persistentMap);
    }

    public static boolean toggleAlerts(UUID staffUuid) {
        if (DISABLED_STAFF_ALERTS.contains(staffUuid)) {
            DISABLED_STAFF_ALERTS.remove(staffUuid);
            return true; // Alerts are now ON
        } else {
            DISABLED_STAFF_ALERTS.add(staffUuid);
            return false; // Alerts are now OFF
        }
    }

    /**
     * Staff start with alerts on, since only opted-out UUIDs are stored.
     */
    public static boolean isAlertsEnabled(UUID staffUuid) {
        return !DISABLED_STAFF_ALERTS.contains(staffUuid);
    }

    /**
     * Returns without recording anything when monitoring is off or the ID is not listed, so
     * SESSIONS only ever holds monitored blocks.
     */
    public static void recordBlockBreak(ServerPlayer player, String blockId) {
        if (player == null || blockId == null) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;

        XRayConfig cfg = getConfig(server);
        if (!cfg.enabled) return;

        if (!cfg.monitoredBlocks.contains(blockId)) return;

        long now = System.currentTimeMillis();
        // For example, 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms; the final long factor makes
        // that last multiplication long.
        long windowMs = cfg.timeWindowMinutes * 60 * 1000L;

        UUID playerUuid = player.getUUID();
        Map<String, OreSession> userSessions = SESSIONS.computeIfAbsent(playerUuid, k -> new ConcurrentHashMap<>());

        OreSession session = userSessions.get(blockId);
        // The window runs from the last break, not the session start, so a gap of exactly the
        // window still extends the session. A gap beyond it replaces the session, even a
        // persistent one, resetting its count, alert count and persistence.
        if (session == null || (now - session.lastBreakTime) > windowMs) {
            // Create new session if this block wasn't broken before or the window expired
            session = new OreSession(blockId, now);
            userSessions.put(blockId, session);
        } else {
            // Increment count in current session
            session.count++;
            session.lastBreakTime = now;
        }

        // Evaluate session instances breaking count against threshold
        if (session.count >= cfg.threshold) {
            // Every break at or past the threshold counts as a further alert. With threshold 4 and
            // trigger count 3, the 4th, 5th and 6th breaks give alert counts 1, 2 and 3, and the
            // 6th break makes the session persistent.
            session.alertTriggerCount++;
            
            // Check persistence logic (auto alert upon trigger count)
            if (session.alertTriggerCount >= cfg.alertPersistenceTriggerCount) {
                // Each alert from here on renews persistence, moving the expiry to now plus the
                // configured hours (24 gives 86,400,000 ms) and rewriting the whole alerts file.
                session.persistent = true;
                // Add persistenceHours in milliseconds
                session.persistenceExpiration = now + cfg.alertPersistenceHours * 3600000L;
                save(server);
            }
            
            // The message carries the session's running total, so the 5th break in a window
            // reports 5.
            dispatchAlert(server, player, blockId, session.count, cfg.timeWindowMinutes);
        }
    }

    /**
     * Builds one message with section-sign colour codes and sends it to each online player who
     * passes the X-Ray toggle permission check and has not opted out, including the breaker if
     * they qualify.
     */
    private static void dispatchAlert(MinecraftServer server, ServerPlayer player, String blockId, int count, int windowMinutes) {
        String msg = String.format("§6[StaffHelper X-Ray] §ePlayer §f%s §ehas broken §c%d §eblocks of §b%s §ein active session (window: %dm)!",
                player.getName().getString(), count, blockId, windowMinutes);
        Component component = Component.literal(msg);

        for (ServerPlayer onlineStaff : server.getPlayerList().getPlayers()) {
            if (Permissions.hasXRayTogglePermission(onlineStaff.createCommandSourceStack())) {
                if (isAlertsEnabled(onlineStaff.getUUID())) {
                    onlineStaff.sendSystemMessage(component);
                }
            }
        }
    }

    /**
     * Looks up sessions by UUID only; the name is used just in the text. Sessions that are neither
     * inside the window nor still persistent stay in memory but are not listed.
     */
    public static List<String> getOreBreakSummary(MinecraftServer server, String targetPlayerName, UUID targetUuid) {
        List<String> lines = new ArrayList<>();
        XRayConfig cfg = getConfig(server);
        Map<String, OreSession> userSessions = SESSIONS.get(targetUuid);

        if (userSessions == null || userSessions.isEmpty()) {
            lines.add("§7No monitored ore breaks recorded for player §f" + targetPlayerName + "§7.");
            return lines;
        }

        long now = System.currentTimeMillis();
        long windowMs = cfg.timeWindowMinutes * 60 * 1000L;

        lines.add("§6=== X-Ray Ore Summary for " + targetPlayerName + " ===");
        for (Map.Entry<String, OreSession> entry : userSessions.entrySet()) {
            OreSession s = entry.getValue();
            // Uses the same inclusive test as recordBlockBreak, so a session shown as active would
            // be extended by the player's next break.
            boolean isActive = (now - s.lastBreakTime) <= windowMs;
            // Show all active sessions or sessions still under persistence
            if (isActive || (s.persistent && now < s.persistenceExpiration)) {
                String startTimeStr = TIME_FORMATTER.format(Instant.ofEpochMilli(s.sessionStartTime));
                String lastTimeStr = TIME_FORMATTER.format(Instant.ofEpochMilli(s.lastBreakTime));
                // A persistent session shows the configured hours, not the time left until its
                // persistenceExpiration.
                String status = isActive ? "§a[ACTIVE]" : "§e[" + cfg.alertPersistenceHours + "H PERSISTENT]";
                lines.add(String.format("§e- §b%s§7: §c%d broken %s §7(Start: %s, Last: %s, Alerts Triggered: %d)",
                        s.blockId, s.count, status, startTimeStr, lastTimeStr, s.alertTriggerCount));
            }
        }
        // Only the header is present, meaning every stored session was filtered out.
        if (lines.size() == 1) {
            lines.add("§7No active or persistent sessions currently recorded.");
        }
        return lines;
    }
}
