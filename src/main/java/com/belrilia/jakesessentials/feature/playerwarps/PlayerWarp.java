/*
 * Holds one player-created warp: the owner, the saved position, facing and dimension, plus the
 * creation time, visit count, privacy flag, icon item id and trusted players, all as public
 * fields.
 */
package com.belrilia.jakesessentials.feature.playerwarps;

import java.util.HashMap;
import java.util.Map;

public class PlayerWarp {
    public String name;
    public String ownerUuid;
    public String ownerName;
    public double x, y, z;
    public float yaw, pitch;
    public String dimension;
    public long createdAt;
    public long visits;
    public boolean isPrivate;
    public String iconItem;
    public Map<String, String> trustedPlayers = new HashMap<>(); // UUID -> Nome

    /**
     * The empty constructor leaves every field at its default except trustedPlayers, which still
     * starts as an empty map.
     */
    public PlayerWarp() {}

    public PlayerWarp(String name, String ownerUuid, String ownerName, double x, double y, double z, float yaw, float pitch, String dimension) {
        this.name = name;
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.dimension = dimension;
        // A new warp starts public, with zero visits, the current time in milliseconds and the
        // ender pearl icon; the manager's load applies the same icon default again to stored
        // entries that lack one.
        this.createdAt = System.currentTimeMillis();
        this.visits = 0;
        this.isPrivate = false;
        this.iconItem = "minecraft:ender_pearl";
    }
}
