package com.belrilia.jakesessentials.feature.freeze;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FreezeManager {
    
    /**
     * In-memory anchors keyed by UUID, filled on a frozen player's first tick. They are not saved
     * with player data.
     */
    private static final Map<UUID, FrozenLocation> frozenLocations = new HashMap<>();

    /**
     * Check if a player is currently frozen according to their stored player data.
     * A value of -1 means frozen indefinitely.
     */
    public static boolean isFrozen(ServerPlayer player) {
        // Without a server, player data cannot be loaded, so the player counts as not frozen.
        if (player == null || player.getServer() == null) return false;
        
        PlayerData data = PlayerDataManager.loadOrCreate(
                player.getServer(), 
                player.getUUID(), 
                player.getName().getString()
        );
        
        // -1 is the indefinite sentinel. 0 or any past epoch-millisecond value means not frozen.
        if (data.frozenUntil == -1) {
            return true;
        }
        
        return data.frozenUntil > 0 && data.frozenUntil > System.currentTimeMillis();
    }

    /**
     * Gets (or creates) the locked position and dimension for a frozen player.
     */
    public static FrozenLocation getOrCreateFrozenPosition(ServerPlayer player) {
        // The position is captured only on the first call. Later calls return that same anchor,
        // even if the player has since moved.
        return frozenLocations.computeIfAbsent(player.getUUID(), uuid -> 
                new FrozenLocation(
                        player.getX(), player.getY(), player.getZ(), 
                        player.getYRot(), player.getXRot(), 
                        player.level().dimension()
                )
        );
    }

    /**
     * Clears the cached frozen position when a player is thawed.
     */
    public static void clearFrozenPosition(UUID uuid) {
        frozenLocations.remove(uuid);
    }

    /**
     * Forces a frozen player to stay anchored to their initial locked coordinates.
     * Teleports them back to the exact position on meaningful drift, or if they changed dimension.
     */
    public static void tickFrozenPlayer(ServerPlayer player) {
        // Dropping the anchor on thaw means the next freeze captures the player's position at that
        // time instead of an old spot.
        if (!isFrozen(player)) {
            clearFrozenPosition(player.getUUID());
            return;
        }

        FrozenLocation loc = getOrCreateFrozenPosition(player);

        // Check if drift distance is significant or if they escaped to a different dimension
        double distSq = player.distanceToSqr(loc.x, loc.y, loc.z);
        // A squared distance of 0.01 is 0.1 blocks, so tiny jitter is ignored but any real step is
        // undone.
        if (distSq > 0.01 || !player.level().dimension().equals(loc.dimension)) {
            ServerLevel targetLevel = player.getServer().getLevel(loc.dimension);
            // If the locked dimension is not loaded, no teleport happens. Motion is still zeroed
            // below.
            if (targetLevel != null) {
                // Teleport back to the locked coordinates in the locked dimension
                player.teleportTo(targetLevel, loc.x, loc.y, loc.z, loc.yaw, loc.pitch);
            }
            
            // Wipe all motion, including from external forces/knockback
            player.setDeltaMovement(0, 0, 0);
            player.hurtMarked = true; // Force immediate network sync to the client
        }

        // Show the action bar message every 40 ticks
        if (player.tickCount % 40 == 0) {
            // true sends it to the action bar rather than chat. At 20 ticks per second this is
            // every 2 seconds.
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.freezeTitleBar), true);
        }
    }
}
