/*
 * Holds one player's saved state as public fields whose JSON keys are fixed by SerializedName,
 * plus small helpers over that state. Mute checks compare mutedUntil, an epoch-millisecond
 * instant, with the current clock, so zero means not muted. Punishments are appended as entries
 * that carry both a readable local date string and an epoch-millisecond timestamp, and only the
 * timestamp is used by the time-window check. The collection getters replace a null list or map,
 * which a JSON null leaves behind, with an empty one before returning it.
 */
package com.belrilia.jakesessentials.data;

import com.google.gson.annotations.SerializedName;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * POJO for per-player persistent data (temp-mutes, nicknames, history)
 */
public class PlayerData {
    @SerializedName("uuid")
    public String uuid;
    @SerializedName("PlayerName")
    public String playerName;

    @SerializedName("MutedUntil")
    public long mutedUntil;
    @SerializedName("Nickname")
    public String nickname;

    @SerializedName("PunishmentHistory")
    public List<PunishmentEntry> punishmentHistory = new ArrayList<>();
    @SerializedName("HasJoinedBefore")
    public boolean hasJoinedBefore;
    @SerializedName("Vanished")
    public boolean vanished;
    @SerializedName("FlyEnabled")
    public boolean flyEnabled;
    @SerializedName("FrozenUntil")
    public long frozenUntil;
    @SerializedName("LastOnline")
    public long lastOnline;

    // Playtime tracking
    @SerializedName("FirstJoined")
    public long firstJoined;
    @SerializedName("PlayTime")
    public long playTime;
    @SerializedName("LastLoginTime")
    public long lastLoginTime;

    // Homes
    @SerializedName("Homes")
    public Map<String, HomeLocation> homes = new HashMap<>();

    public PlayerData() {
        // GSON default constructor
    }

    /**
     * Gives a new player an empty history and no homes, with all times and flags zeroed; the name
     * may be null.
     */
    public PlayerData(String uuid, String playerName) {
        this.uuid = uuid;
        this.playerName = playerName;
        this.nickname = null;
        this.mutedUntil = 0;
        this.punishmentHistory = new ArrayList<>();
        this.hasJoinedBefore = false;
        this.vanished = false;
        this.flyEnabled = false;
        this.frozenUntil = 0;
        this.lastOnline = 0;
        this.firstJoined = 0;
        this.playTime = 0;
        this.lastLoginTime = 0;
        this.homes = new HashMap<>();
    }

    public Map<String, HomeLocation> getHomes() {
        // Callers should use this getter rather than the field, because the replacement map is
        // kept, so later additions are saved with the player.
        if (homes == null)
            homes = new HashMap<>();
        return homes;
    }

    /**
     * Saved position of one home: world coordinates, facing angles and the dimension as a string.
     */
    public static class HomeLocation {
        @SerializedName("Name")
        public String name;
        @SerializedName("X")
        public double x;
        @SerializedName("Y")
        public double y;
        @SerializedName("Z")
        public double z;
        @SerializedName("Yaw")
        public float yaw;
        @SerializedName("Pitch")
        public float pitch;
        @SerializedName("Dimension")
        public String dimension;

        public HomeLocation() {
        }

        public HomeLocation(String name, double x, double y, double z, float yaw, float pitch, String dimension) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.dimension = dimension;
        }
    }

    /**
     * Check if player is currently muted
     */
    public boolean isMuted() {
        // The comparison is strictly greater, so the mute ends exactly at mutedUntil; zero or any
        // past value reads as unmuted.
        return mutedUntil > System.currentTimeMillis();
    }

    /**
     * Get remaining mute time in milliseconds
     */
    public long getMuteTimeRemaining() {
        if (!isMuted()) {
            return 0;
        }
        // For example, a mutedUntil five seconds ahead yields about 5000.
        return mutedUntil - System.currentTimeMillis();
    }

    /**
     * Get punishment history, ensure not null
     */
    public List<PunishmentEntry> getPunishmentHistory() {
        if (punishmentHistory == null) {
            punishmentHistory = new ArrayList<>();
        }
        return punishmentHistory;
    }

    /**
     * Add punishment to history (without reason)
     */
    public void addPunishment(String action, String duration, String staffMember) {
        addPunishment(action, duration, "", staffMember);
    }

    /**
     * Add punishment to history with reason
     */
    public void addPunishment(String action, String duration, String reason, String staffMember) {
        // The readable string uses the server's local time zone and the given pattern; the epoch
        // timestamp is what the time checks use.
        String dateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        long timestamp = System.currentTimeMillis();
        getPunishmentHistory().add(new PunishmentEntry(dateTime, action, duration, reason, staffMember, timestamp));
    }

    /**
     * Check if there's a warning within the given time window (in ms)
     */
    public boolean hasWarningInLast(long ms) {
        // For ms = 86_400_000 the cutoff is one day ago; an entry counts only if its action equals
        // Warn ignoring case and its timestamp is strictly after the cutoff, and the scan stops at
        // the first such entry.
        long cutoff = System.currentTimeMillis() - ms;
        for (PunishmentEntry entry : getPunishmentHistory()) {
            if ("Warn".equalsIgnoreCase(entry.action) && entry.timestamp > cutoff) {
                return true;
            }
        }
        return false;
    }

    /**
     * Punishment history entry class
     */
    public static class PunishmentEntry {
        @SerializedName("DateTime")
        public String dateTime;
        @SerializedName("Action")
        public String action;
        @SerializedName("Duration")
        public String duration;
        @SerializedName("Reason")
        public String reason;
        @SerializedName("StaffMember")
        public String staffMember;
        @SerializedName("Timestamp")
        public long timestamp; // Raw epoch ms

        public PunishmentEntry() {
            // GSON default constructor
        }

        public PunishmentEntry(String dateTime, String action, String duration, String staffMember) {
            // Fills in an empty reason and stamps the entry with the current epoch milliseconds.
            this(dateTime, action, duration, "", staffMember, System.currentTimeMillis());
        }

        public PunishmentEntry(String dateTime, String action, String duration, String reason, String staffMember,
                long timestamp) {
            this.dateTime = dateTime;
            this.action = action;
            this.duration = duration;
            this.reason = reason;
            this.staffMember = staffMember;
            this.timestamp = timestamp;
        }
    }
}
