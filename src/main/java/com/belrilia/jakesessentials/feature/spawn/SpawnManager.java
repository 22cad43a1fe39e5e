package com.belrilia.jakesessentials.feature.spawn;

import com.belrilia.jakesessentials.data.JsonStorage;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Manages the global server spawn location, saving it to a server-specific JSON file
 * and caching it for quick lookup.
 */
public class SpawnManager {
    private static final String SPAWN_FILE = "spawn.json";

    public static class SpawnLocation {
        public double x;
        public double y;
        public double z;
        public float yaw;
        public float pitch;
        public String dimension;

        public SpawnLocation() {}

        public SpawnLocation(double x, double y, double z, float yaw, float pitch, String dimension) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.dimension = dimension;
        }
    }

    /**
     * Null means nothing is loaded yet. A missing or unreadable file leaves it null, so each later
     * getSpawn call checks the disk again.
     */
    private static SpawnLocation cachedSpawn = null;

    /**
     * Gets the resolved file path for the server spawn location file.
     */
    public static Path getSpawnFile(MinecraftServer server) {
        return JsonStorage.getServerDataDir(server).resolve(SPAWN_FILE);
    }

    /**
     * Retrieves the currently saved server spawn location. Loads from disk if not cached.
     */
    public static SpawnLocation getSpawn(MinecraftServer server) {
        if (cachedSpawn != null) {
            return cachedSpawn;
        }
        Path file = getSpawnFile(server);
        if (Files.exists(file)) {
            // If the read fails, the supplier yields null. The cache stays empty and the next call
            // retries the file.
            cachedSpawn = JsonStorage.read(file, SpawnLocation.class, () -> null);
            return cachedSpawn;
        }
        return null;
    }

    public static void clearCache() {
        cachedSpawn = null;
    }

    /**
     * Sets the global server spawn point location.
     */
    public static void setSpawn(MinecraftServer server, double x, double y, double z, float yaw, float pitch, String dimension) {
        SpawnLocation loc = new SpawnLocation(x, y, z, yaw, pitch, dimension);
        // The cache is updated before the write, so later lookups return this spawn even if
        // writeAtomic throws.
        cachedSpawn = loc;
        JsonStorage.writeAtomic(getSpawnFile(server), loc);
    }

    /**
     * Teleports the specified player to the global server spawn point.
     */
    public static boolean teleportToSpawn(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) return false;

        SpawnLocation loc = getSpawn(server);
        if (loc == null) return false;

        ResourceLocation dimLoc = ResourceLocation.tryParse(loc.dimension);
        // tryParse gives null for a malformed id, and getLevel gives null for a dimension the
        // server doesn't have. Either way the player's current level is used with the stored
        // coordinates.
        ServerLevel level = dimLoc != null ? server.getLevel(ResourceKey.create(Registries.DIMENSION, dimLoc)) : null;

        if (level == null) {
            // Fallback to current level
            level = (ServerLevel) player.level();
        }

        player.teleportTo(level, loc.x, loc.y, loc.z, loc.yaw, loc.pitch);
        // Zeroing velocity stops the player carrying momentum from before the teleport.
        player.setDeltaMovement(0.0, 0.0, 0.0);
        return true;
    }
}
