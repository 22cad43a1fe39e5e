/*
 * Builds the Brigadier nodes for /spawn and /setspawn and runs them. A player's own /spawn first
 * checks the spawn cooldown, then hands the teleport to WarmupCooldownManager as a callback along
 * with the configured warmup and cooldown seconds. Teleporting other players skips both checks and
 * acts at once. /setspawn passes the caller's position, rotation and dimension to SpawnManager.
 */
package com.belrilia.jakesessentials.commands.general;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.feature.spawn.SpawnManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.TimeHelper;
import com.belrilia.jakesessentials.util.WarmupCooldownManager;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class SpawnCommand {

    // --- /spawn [player] ---

    public static LiteralArgumentBuilder<CommandSourceStack> buildSpawnNode() {
        // The player argument node has its own admin requirement, so ordinary players can only
        // reach the no-argument executor, which moves themselves.
        return Commands.literal("spawn")
                .requires(src -> Permissions.player(src, "jakesessentials.spawn"))
                .executes(SpawnCommand::executeSpawnSelf)
                .then(Commands.argument("player", EntityArgument.players())
                        .requires(src -> Permissions.admin(src, "jakesessentials.spawn.others"))
                        .executes(SpawnCommand::executeSpawnOthers));
    }

    // --- /setspawn ---

    public static LiteralArgumentBuilder<CommandSourceStack> buildSetSpawnNode() {
        return Commands.literal("setspawn")
                .requires(src -> Permissions.admin(src, "jakesessentials.setspawn"))
                .executes(SpawnCommand::executeSetSpawn);
    }

    // --- Executors ---

    private static int executeSpawnSelf(CommandContext<CommandSourceStack> ctx) {
        // Console or command-block sources have no ServerPlayer entity, and the cooldown and
        // warmup calls below need a player, so such sources are refused here.
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) {
            ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player!"));
            return 0;
        }

        int warmupSec = StaffHelperConfig.COMMON.spawnWarmupSeconds.get();
        int cooldownSec = StaffHelperConfig.COMMON.spawnCooldownSeconds.get();

        // checkCooldown returns the seconds still remaining, and only a positive value blocks the
        // command. The bypass permission node is passed along with it. The value is multiplied by
        // 1000 because formatRemainingTime takes milliseconds, so 45 seconds left becomes 45000.
        int cooldownLeft = WarmupCooldownManager.checkCooldown(player,
                WarmupCooldownManager.FeatureType.SPAWN, "jakesessentials.spawn.bypasscooldown", cooldownSec);
        if (cooldownLeft > 0) {
            player.sendSystemMessage(Component.literal("§cYou must wait "
                    + TimeHelper.formatRemainingTime(cooldownLeft * 1000L)
                    + " before using /spawn again!"));
            return 0;
        }

        // The teleport and its result message run inside the callback, so a missing spawn is only
        // reported once the warmup is over. The command itself returns 1 as soon as the warmup has
        // started.
        WarmupCooldownManager.startWarmup(player, WarmupCooldownManager.FeatureType.SPAWN,
                warmupSec, cooldownSec, "jakesessentials.spawn.bypasswarmup", () -> {
                    boolean success = SpawnManager.teleportToSpawn(player);
                    if (success) {
                        player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.spawnTeleport));
                    } else {
                        player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.spawnNotSet));
                    }
                });

        return 1;
    }

    /**
     * No warmup or cooldown applies here. Each target that SpawnManager manages to teleport is
     * counted and told. The count becomes the command result, so three targets all teleported give
     * 3.
     */
    private static int executeSpawnOthers(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "player");
        int count = 0;

        for (ServerPlayer player : targets) {
            if (SpawnManager.teleportToSpawn(player)) {
                count++;
                player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.spawnTeleportOthers));
            }
        }

        // A zero count means no target was moved, and this is reported to the caller as the spawn
        // not being set.
        if (count == 0) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.spawnNotSet));
            return 0;
        }

        // The copy is needed because the lambda passed to sendSuccess can only capture an
        // effectively final variable.
        int finalCount = count;
        ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.spawnSuccessOthers,
                "%count%", String.valueOf(finalCount)), true);
        return count;
    }

    private static int executeSetSpawn(CommandContext<CommandSourceStack> ctx) {
        // The command is refused only when spawn is disabled and new players are also not placed
        // at spawn. If either setting is on, a spawn can still be set.
        if (StaffHelperConfig.COMMON.spawnDisabled.get()
                && !StaffHelperConfig.COMMON.spawnNewPlayersAtSpawn.get()) {
            ctx.getSource().sendFailure(Component.literal("§cThe /setspawn command is currently disabled!"));
            return 0;
        }

        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) {
            ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player!"));
            return 0;
        }

        // Stores yaw before pitch, and stores the dimension as the string form of the caller's
        // current level key.
        SpawnManager.setSpawn(player.getServer(),
                player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(),
                player.level().dimension().location().toString());

        ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.setSpawnSuccess), true);
        return 1;
    }
}
