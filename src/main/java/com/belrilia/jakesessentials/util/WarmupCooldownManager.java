/*
 * Runs per-player warmups and cooldowns for a fixed set of features. startWarmup either runs the
 * action at once or stores a WarmupTask keyed by the player's UUID. tickWarmups must be called
 * repeatedly from outside: it drops a task when its player is offline, has moved or has changed
 * dimension, and runs the action and starts the cooldown once the deadline passes. onLivingDamage,
 * registered on the event bus, drops a pending task when the player is hit. Cooldowns are absolute
 * expiry times that checkCooldown clears lazily once they pass.
 */
package com.belrilia.jakesessentials.util;

import com.belrilia.jakesessentials.ModConstants;
import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.permission.Permissions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = ModConstants.MODID)
public class WarmupCooldownManager {

    public enum FeatureType {
        SPAWN, WARP, PLAYERWARP, TPA, HOME, RTP, FEED, HEAL, ENDERCHEST, MARRIAGE_HOME, MARRIAGE_TP
    }

    /**
     * An immutable snapshot of where the warmup started, its deadline, and what to do when it
     * ends.
     */
    private static class WarmupTask {
        final UUID playerUuid;
        final FeatureType feature;
        final double startX;
        final double startY;
        final double startZ;
        final String dimension;
        /**
         * Absolute wall-clock milliseconds, compared against System.currentTimeMillis() in
         * tickWarmups.
         */
        final long endTime;
        final int cooldownSec;
        final Runnable actionOnSuccess;

        WarmupTask(UUID playerUuid, FeatureType feature, double x, double y, double z, String dimension, long endTime, int cooldownSec, Runnable actionOnSuccess) {
            this.playerUuid = playerUuid;
            this.feature = feature;
            this.startX = x;
            this.startY = y;
            this.startZ = z;
            this.dimension = dimension;
            this.endTime = endTime;
            this.cooldownSec = cooldownSec;
            this.actionOnSuccess = actionOnSuccess;
        }
    }

    /**
     * Holds at most one pending warmup per player; a new startWarmup replaces the old task
     * whatever its feature.
     */
    private static final Map<UUID, WarmupTask> WARMUPS = new ConcurrentHashMap<>();
    /**
     * Values are expiry times in milliseconds; entries are removed only when checkCooldown sees
     * them expired.
     */
    private static final Map<String, Long> COOLDOWNS = new ConcurrentHashMap<>(); // Key: PlayerUUID + ":" + FeatureType

    /**
     * Checks if a player is on cooldown for a feature.
     * @return Remaining seconds, or 0 if no cooldown or bypassed.
     */
    public static int checkCooldown(ServerPlayer player, FeatureType feature, String bypassCooldownPerm, int cooldownSec) {
        // A cooldown of zero or less disables the check, even if an older expiry is still stored
        // for this key.
        if (player == null || cooldownSec <= 0) return 0;
        if (bypassCooldownPerm != null && Permissions.admin(player.createCommandSourceStack(), bypassCooldownPerm)) return 0;

        String key = player.getUUID() + ":" + feature.name();
        Long expireTime = COOLDOWNS.get(key);
        if (expireTime == null) return 0;

        long now = System.currentTimeMillis();
        if (now >= expireTime) {
            COOLDOWNS.remove(key);
            return 0;
        }
        // Rounds up so an active cooldown never reports 0: 1500 ms left gives ceil(1.5) = 2
        // seconds.
        return (int) Math.ceil((expireTime - now) / 1000.0);
    }

    public static void setCooldown(ServerPlayer player, FeatureType feature, int cooldownSec) {
        if (player == null || cooldownSec <= 0) return;
        String key = player.getUUID() + ":" + feature.name();
        // The long literal makes the multiplication 64-bit, so large second counts don't overflow
        // int before being added.
        COOLDOWNS.put(key, System.currentTimeMillis() + cooldownSec * 1000L);
    }

    public static void startWarmup(ServerPlayer player, FeatureType feature, int warmupSec, int cooldownSec, String bypassWarmupPerm, Runnable actionOnSuccess) {
        if (player == null || actionOnSuccess == null) return;

        // Either a zero or negative warmup or holding the bypass permission skips the wait.
        boolean bypass = warmupSec <= 0 || (bypassWarmupPerm != null && Permissions.admin(player.createCommandSourceStack(), bypassWarmupPerm));

        if (bypass) {
            // Runs the action before the cooldown starts, the same order tickWarmups uses on
            // success.
            actionOnSuccess.run();
            setCooldown(player, feature, cooldownSec);
            return;
        }

        long now = System.currentTimeMillis();
        long endTime = now + warmupSec * 1000L;
        WarmupTask task = new WarmupTask(
                player.getUUID(), feature, player.getX(), player.getY(), player.getZ(),
                player.level().dimension().location().toString(), endTime, cooldownSec, actionOnSuccess
        );
        WARMUPS.put(player.getUUID(), task);
        // The true flag shows the notice in the action bar rather than in chat.
        player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.warmupNotice, "%seconds%", String.valueOf(warmupSec)), true);
    }

    public static void cancelWarmup(UUID playerUuid) {
        WARMUPS.remove(playerUuid);
    }

    public static void tickWarmups(MinecraftServer server) {
        if (server == null || WARMUPS.isEmpty()) return;

        long now = System.currentTimeMillis();

        // Iterate over warmup tasks
        for (WarmupTask task : WARMUPS.values()) {
            // A player no longer online loses the task silently, with no message and no cooldown.
            ServerPlayer player = server.getPlayerList().getPlayer(task.playerUuid);
            if (player == null) {
                WARMUPS.remove(task.playerUuid);
                continue;
            }

            // Check for movement or dimension change
            String currentDim = player.level().dimension().location().toString();
            // Measured in three dimensions, so falling or jumping counts as movement as well as
            // walking.
            double distSq = player.distanceToSqr(task.startX, task.startY, task.startZ);

            // 0.3 block threshold (0.3 squared = 0.09)
            if (!currentDim.equals(task.dimension) || distSq > 0.09) {
                WARMUPS.remove(task.playerUuid);
                player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.warmupCancelledMove), true);
                continue;
            }

            // Action Bar ticker
            if (now >= task.endTime) {
                // Success
                WARMUPS.remove(task.playerUuid);
                // The task is removed before running, so an action that starts a new warmup for
                // this player keeps that new task.
                task.actionOnSuccess.run();
                // The cooldown starts only on success; cancelled warmups never set one.
                setCooldown(player, task.feature, task.cooldownSec);
            } else {
                long remainingMs = task.endTime - now;
                // Rounded up, so 2100 ms remaining shows as 3 seconds and the count never shows 0
                // before the action runs.
                int secondsLeft = (int) Math.ceil(remainingMs / 1000.0);
                player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.warmupNotice, "%seconds%", String.valueOf(secondsLeft)), true);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingIncomingDamageEvent event) {
        // Damage already cancelled by another handler does not interrupt a warmup.
        if (event.isCanceled()) return;

        if (event.getEntity() instanceof ServerPlayer player) {
            // remove both cancels the task and reports whether one existed, so the message is sent
            // only when a warmup was actually interrupted.
            WarmupTask task = WARMUPS.remove(player.getUUID());
            if (task != null) {
                player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.warmupCancelledDamage), true);
            }
        }
    }
}
