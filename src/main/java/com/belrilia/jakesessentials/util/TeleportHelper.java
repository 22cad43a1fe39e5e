package com.belrilia.jakesessentials.util;

import com.belrilia.jakesessentials.data.ServerLocation;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Centralized teleport helpers for {@link ServerLocation} coordinates,
 * including cross-dimension teleports.
 */
public final class TeleportHelper {

    private TeleportHelper() {}

    /**
     * Teleport a player to a {@link ServerLocation} (with dimension support).
     *
     * @return {@code true} if the teleport was successful, {@code false} if
     *         any part of the resolution failed (null player, null dimension,
     *         or dimension not found).
     */
    public static boolean teleport(ServerPlayer player, ServerLocation loc) {
        // A location without a dimension fails here instead of defaulting to the player's current
        // level.
        if (player == null || loc == null || loc.dimension == null) return false;
        return teleport(player, loc.x, loc.y, loc.z, loc.yaw, loc.pitch, loc.dimension);
    }

    /**
     * Teleport a player to explicit coordinates in a named dimension.
     *
     * @return {@code true} if the teleport was successful.
     */
    public static boolean teleport(ServerPlayer player, double x, double y, double z,
                                   float yaw, float pitch, String dimensionId) {
        if (player == null || dimensionId == null) return false;

        MinecraftServer server = player.getServer();
        if (server == null) return false;

        // tryParse returns null for a malformed id instead of throwing, so a bad stored id yields
        // false.
        ResourceLocation dimLoc = ResourceLocation.tryParse(dimensionId);
        if (dimLoc == null) return false;

        ResourceKey<Level> dimKey = ResourceKey.create(Registries.DIMENSION, dimLoc);
        ServerLevel targetLevel = server.getLevel(dimKey);
        // A well-formed id for a dimension this server has no level for, such as
        // "minecraft:missing", returns false and leaves the player in place.
        if (targetLevel == null) return false;

        // The ServerLevel overload moves the player across dimensions when needed. True means the
        // call was made; the outcome is not checked.
        player.teleportTo(targetLevel, x, y, z, yaw, pitch);
        return true;
    }
}
