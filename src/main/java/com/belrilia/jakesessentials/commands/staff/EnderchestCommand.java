/*
 * Registers three aliases, /enderchest, /ec and /echest, that share one permission check and one
 * handler. The handler requires a player source. It first asks WarmupCooldownManager how many
 * cooldown seconds are left, and it stops if any remain. Otherwise it opens the player's own ender
 * chest as a three-row chest menu, sends a confirmation message and then starts the cooldown.
 */
package com.belrilia.jakesessentials.commands.staff;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.WarmupCooldownManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public class EnderchestCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        if (StaffHelperConfig.COMMON.enderchestDisabled.get()) return;

        dispatcher.register(buildNode());
        dispatcher.register(buildEcNode());
        dispatcher.register(buildEchestNode());
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.literal("enderchest")
                .requires(Permissions::hasEnderchestPermission)
                .executes(EnderchestCommand::executeOpen);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildEcNode() {
        return Commands.literal("ec")
                .requires(Permissions::hasEnderchestPermission)
                .executes(EnderchestCommand::executeOpen);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildEchestNode() {
        return Commands.literal("echest")
                .requires(Permissions::hasEnderchestPermission)
                .executes(EnderchestCommand::executeOpen);
    }

    private static int executeOpen(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // A source that is not a player, such as the console, makes this throw, so the command
        // fails before any cooldown work.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        
        int cooldownSec = StaffHelperConfig.COMMON.enderchestCooldownSeconds.get();
        // A positive result means the player is still on cooldown, and the remaining seconds go
        // into the notice. The permission node string is handed to the manager so that holders of
        // it can skip the wait.
        int cooldownLeft = WarmupCooldownManager.checkCooldown(player, WarmupCooldownManager.FeatureType.ENDERCHEST, "jakesessentials.enderchest.bypasscooldown", cooldownSec);
        if (cooldownLeft > 0) {
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.cooldownNotice, "%seconds%", String.valueOf(cooldownLeft)));
            // Returning here, before setCooldown, means a blocked attempt does not restart the
            // timer.
            return 0;
        }

        // Open the player's own ender chest
        player.openMenu(new net.minecraft.world.SimpleMenuProvider(
                        (containerId, playerInventory, p) -> net.minecraft.world.inventory.ChestMenu.threeRows(containerId, playerInventory, player.getEnderChestInventory()),
                        net.minecraft.network.chat.Component.translatable("container.enderchest")
                )
        );

        player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.enderchestOpen));
        
        // The cooldown starts only after the menu has been opened, so only successful uses count.
        WarmupCooldownManager.setCooldown(player, WarmupCooldownManager.FeatureType.ENDERCHEST, cooldownSec);

        return 1;
    }
}
