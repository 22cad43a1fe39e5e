package com.belrilia.jakesessentials.feature.warp;

import com.google.gson.reflect.TypeToken;
import com.belrilia.jakesessentials.data.JsonStorage;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Manages named server warps, tracking their coordinates, storing them into
 * a server-specific JSON file, and providing teleportation capabilities.
 */
public class WarpManager {
    private static final String WARPS_FILE = "warps.json";

    public static class WarpLocation {
        public String name;
        public double x;
        public double y;
        public double z;
        public float yaw;
        public float pitch;
        public String dimension;

        public WarpLocation() {}

        public WarpLocation(String name, double x, double y, double z, float yaw, float pitch, String dimension) {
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
     * Null means not loaded yet. After the first getWarps this is always a case-insensitive
     * TreeMap, even when the file is missing.
     */
    private static Map<String, WarpLocation> cachedWarps = null;

    /**
     * Gets the resolved file path for the server warps file.
     */
    public static Path getWarpsFile(MinecraftServer server) {
        return JsonStorage.getServerDataDir(server).resolve(WARPS_FILE);
    }

    /**
     * Retrieves the map of all registered warps. Loads from disk if not cached.
     */
    public static Map<String, WarpLocation> getWarps(MinecraftServer server) {
        // This returns the live cached map. Changes made to it by callers reach disk only through
        // saveWarps.
        if (cachedWarps != null) {
            return cachedWarps;
        }
        Path file = getWarpsFile(server);
        if (Files.exists(file)) {
            Type type = new TypeToken<Map<String, WarpLocation>>(){}.getType();
            // An unreadable file gives null here and leaves an empty map. The next saveWarps
            // overwrites the file with only the warps added after that.
            Map<String, WarpLocation> loaded = JsonStorage.read(file, type, () -> null);
            if (loaded != null) {
                // Case-insensitive map keyed by warp name
                cachedWarps = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                cachedWarps.putAll(loaded);
                return cachedWarps;
            }
        }
        cachedWarps = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        return cachedWarps;
    }

    /**
     * Saves or modifies a warp location. Saves warps instantly to disk.
     */
    public static void setWarp(MinecraftServer server, String name, double x, double y, double z, float yaw, float pitch, String dimension) {
        Map<String, WarpLocation> warps = getWarps(server);
        WarpLocation loc = new WarpLocation(name, x, y, z, yaw, pitch, dimension);
        // The lowercased key makes new JSON keys lowercase, while WarpLocation.name keeps the
        // casing the caller gave.
        warps.put(name.toLowerCase(), loc);
        saveWarps(server);
    }

    /**
     * Removes a warp location. Saves immediately.
     */
    public static boolean deleteWarp(MinecraftServer server, String name) {
        Map<String, WarpLocation> warps = getWarps(server);
        if (warps.remove(name.toLowerCase()) != null) {
            saveWarps(server);
            return true;
        }
        return false;
    }

    /**
     * Gets a warp location by name.
     */
    public static WarpLocation getWarp(MinecraftServer server, String name) {
        return getWarps(server).get(name.toLowerCase());
    }

    /**
     * Saves current warp map state to disk.
     */
    public static void saveWarps(MinecraftServer server) {
        // There is nothing to write until getWarps has loaded or created the map.
        if (cachedWarps == null) return;
        JsonStorage.writeAtomic(getWarpsFile(server), cachedWarps);
    }

    /**
     * Teleports the specified player to the warp location.
     */
    public static boolean teleportToWarp(ServerPlayer player, WarpLocation loc) {
        MinecraftServer server = player.getServer();
        if (server == null) return false;

        ResourceLocation dimLoc = ResourceLocation.tryParse(loc.dimension);
        // A malformed or unknown dimension falls back to the player's current level with the same
        // coordinates.
        ServerLevel level = dimLoc != null ? server.getLevel(ResourceKey.create(Registries.DIMENSION, dimLoc)) : null;

        if (level == null) {
            // Fallback to current level
            level = (ServerLevel) player.level();
        }

        player.teleportTo(level, loc.x, loc.y, loc.z, loc.yaw, loc.pitch);
        player.setDeltaMovement(0.0, 0.0, 0.0);
        return true;
    }

    /**
     * Clears the cache, forcing a reload from file.
     */
    public static void clearCache() {
        // The next getWarps rereads the file. setWarp and deleteWarp save at once, so only direct
        // edits to the returned map that were never saved are dropped.
        cachedWarps = null;
    }
}
