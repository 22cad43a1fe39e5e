/*
 * Registers a /feed command that fills the hunger bar and saturation of the sender or of selected
 * players. buildNode wires the bare literal to executeSelf and the player argument to
 * executeOthers, and both paths end in feedPlayer. Only the self path consults
 * WarmupCooldownManager: it checks the remaining cooldown first and records a new one only after
 * feeding succeeds, so feeding others is never rate-limited.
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

public class FeedCommand {

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        // Holding any one of the three permissions makes the command usable. The argument node
        // adds its own narrower requirement, so a sender with only jakesessentials.feed can feed
        // themselves but cannot name a target.
        return Commands.literal("feed")
                .requires(src -> Permissions.admin(src, "jakesessentials.feed")
                        || Permissions.admin(src, "jakesessentials.feed.others")
                        || Permissions.admin(src, "jakesessentials.others"))
                .executes(FeedCommand::executeSelf)
                .then(Commands.argument("player", EntityArgument.players())
                        .requires(src -> Permissions.admin(src, "jakesessentials.feed.others")
                                || Permissions.admin(src, "jakesessentials.others"))
                        .executes(FeedCommand::executeOthers));
    }

    private static int executeSelf(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            int cooldownSec = StaffHelperConfig.COMMON.feedCooldownSeconds.get();
            // cooldownLeft is in seconds, which is why it is multiplied by 1000 below before
            // formatting; the bypass permission name is passed along with the configured length.
            int cooldownLeft = WarmupCooldownManager.checkCooldown(player, WarmupCooldownManager.FeatureType.FEED,
                    "jakesessentials.feed.bypasscooldown", cooldownSec);

            if (cooldownLeft > 0) {
                player.sendSystemMessage(Component.literal("§cYou must wait " + TimeHelper.formatRemainingTime(cooldownLeft * 1000L) + " before using /feed again!"));
                return 0;
            }

            feedPlayer(player);
            // The cooldown is set only after a successful feed, so a refused attempt does not
            // restart the wait.
            WarmupCooldownManager.setCooldown(player, WarmupCooldownManager.FeatureType.FEED, cooldownSec);
            ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.feedSelf), false);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player!"));
        return 0;
    }

    private static int executeOthers(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "player");
        int count = 0;

        for (ServerPlayer player : targets) {
            feedPlayer(player);
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.feedOthers));
            count++;
        }

        // The lambda needs an effectively final copy of count. Broadcasting with true also reports
        // the action to other operators, unlike the self path, which passes false.
        final int finalCount = count;
        ctx.getSource().sendSuccess(() -> MessageConfig.format(
                MessageConfig.COMMON.feedSuccess, "%count%", String.valueOf(finalCount)
        ), true);

        return count;
    }

    private static void feedPlayer(ServerPlayer player) {
        // 20 is the full vanilla hunger bar. Saturation is set to the same value so the food level
        // does not start dropping right away.
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(20.0F);
    }
}
