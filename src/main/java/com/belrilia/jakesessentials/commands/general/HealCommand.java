/*
 * Registers /heal, which restores full health, fills hunger and saturation, and puts out fire for
 * the sender or for selected players. The self path is guarded by a cooldown tracked under
 * FeatureType.HEAL with its own bypass permission. The targeted path heals every resolved player
 * without any cooldown and reports the total.
 */
package com.belrilia.jakesessentials.commands.general;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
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

public class HealCommand {
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        // The root requires any of three permissions. The player argument narrows that to
        // heal.others or the general others permission.
        return Commands.literal("heal")
                .requires(src -> Permissions.admin(src, "jakesessentials.heal")
                        || Permissions.admin(src, "jakesessentials.heal.others")
                        || Permissions.admin(src, "jakesessentials.others"))
                .executes(HealCommand::executeSelf)
                .then(Commands.argument("player", EntityArgument.players())
                        .requires(src -> Permissions.admin(src, "jakesessentials.heal.others")
                                || Permissions.admin(src, "jakesessentials.others"))
                        .executes(HealCommand::executeOthers));
    }

    private static int executeSelf(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            int cooldownSec = StaffHelperConfig.COMMON.healCooldownSeconds.get();
            // This returns the seconds remaining, which is why it is multiplied by 1000 for
            // formatRemainingTime; a value of 0 or less lets the heal go ahead.
            int cooldownLeft = WarmupCooldownManager.checkCooldown(player, WarmupCooldownManager.FeatureType.HEAL,
                    "jakesessentials.heal.bypasscooldown", cooldownSec);

            if (cooldownLeft > 0) {
                player.sendSystemMessage(Component.literal("§cYou must wait " + TimeHelper.formatRemainingTime(cooldownLeft * 1000L) + " before using /heal again!"));
                return 0;
            }

            healPlayer(player);
            // The cooldown is recorded only after healing, so a refused attempt leaves the
            // existing cooldown untouched.
            WarmupCooldownManager.setCooldown(player, WarmupCooldownManager.FeatureType.HEAL, cooldownSec);
            ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.healSelf), false);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player!"));
        return 0;
    }

    private static int executeOthers(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "player");
        int count = 0;

        // Each target is healed and told individually. count ends up equal to the number of
        // resolved players and becomes the command result.
        for (ServerPlayer player : targets) {
            healPlayer(player);
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.healOthers));
            count++;
        }

        final int finalCount = count;
        ctx.getSource().sendSuccess(() -> MessageConfig.format(
                MessageConfig.COMMON.healSuccess, "%count%", String.valueOf(finalCount)
        ), true);

        return count;
    }

    private static void healPlayer(ServerPlayer player) {
        // Health is set from getMaxHealth, so a raised maximum is filled completely, not just 20
        // points.
        player.setHealth(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(20.0F);
        // clearFire stops ongoing burn damage from undoing the heal right away.
        player.clearFire();
    }
}
