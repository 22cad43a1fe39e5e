/*
 * Toggles vanish for either the command runner or a named online player through VanishManager,
 * then reads the state back to pick the enabled or disabled message from MessageConfig. The self
 * form keeps its confirmation private. The targeted form logs it to operators and also messages
 * the target, who is not the one who ran it.
 */
package com.belrilia.jakesessentials.commands.staff;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.feature.vanish.VanishManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Usage: /vanish [<player>]
 * - Other:   /vanish <player>  → toggle vanish for target
 * - Self:    /vanish           → toggle vanish for self
 */
public class VanishCommand {

    /**
     * The bare literal runs executeSelf and the player argument runs executeOther, and both sit
     * behind the same admin permission check.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.literal("vanish")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.vanish"))
                // Self-vanish: no argument needed (but player must be running the command, not console)
                .executes(VanishCommand::executeSelf)
                // Other-vanish: /vanish <player>
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(VanishCommand::executeOther));
    }

    private static int executeSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // This throws a CommandSyntaxException when the source is not a player, such as the
        // console, so console use must name a target.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        VanishManager.toggleVanish(player);

        // The state is read after toggling rather than predicted, so the message matches whatever
        // the manager actually stored.
        boolean vanished = VanishManager.isVanished(player.getUUID());
        ctx.getSource().sendSuccess(() -> MessageConfig.format(
                vanished ? MessageConfig.COMMON.vanishEnabled : MessageConfig.COMMON.vanishDisabled
        ), false); // false = don't broadcast to ops

        return 1;
    }

    private static int executeOther(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        VanishManager.toggleVanish(target);

        boolean vanished = VanishManager.isVanished(target.getUUID());

        // Notify the staff member who ran the command
        ctx.getSource().sendSuccess(() -> MessageConfig.format(
                vanished ? MessageConfig.COMMON.vanishEnabled : MessageConfig.COMMON.vanishDisabled
        ), true); // true = broadcast to ops

        // Notify the target player directly
        target.sendSystemMessage(MessageConfig.format(
                vanished ? MessageConfig.COMMON.vanishEnabled : MessageConfig.COMMON.vanishDisabled
        ));

        return 1;
    }
}
