/*
 * Toggles whether a player may fly, keeping the choice in persisted PlayerData as well as on the
 * live player. executeSelf and the online branch of executeOthers both load or create the record,
 * flip flyEnabled, push the new state through toggleFlight and save it. The offline branch only
 * flips and saves the stored record returned by loadByUuidOrName. The target is a plain word
 * rather than an entity selector, so names of players not on the server can be typed, and
 * permission checks for targeting others therefore happen inside executeOthers.
 */
package com.belrilia.jakesessentials.commands.general;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.PlayerLookupHelper;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Toggles flight.
 * Also allows toggling players that are currently OFFLINE
 * by editing their saved player data.
 */
public class FlyCommand {

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.literal("fly")
                .requires(src -> Permissions.admin(src, "jakesessentials.fly")
                        || Permissions.admin(src, "jakesessentials.fly.others")
                        || Permissions.admin(src, "jakesessentials.fly.others.offline")
                        || Permissions.admin(src, "jakesessentials.others"))
                .executes(FlyCommand::executeSelf)
                // Use StringArgumentType to allow typing offline usernames
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(PlayerLookupHelper.ALL_PLAYERS_SUGGESTION)
                        .executes(FlyCommand::executeOthers));
    }

    private static int executeSelf(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            MinecraftServer server = ctx.getSource().getServer();
            PlayerData data = PlayerDataManager.loadOrCreate(server, player.getUUID(), player.getName().getString());

            // The new state is the inverse of the stored flag, not of the player's current
            // abilities, so the saved record decides which way the toggle goes.
            boolean newState = !data.flyEnabled;
            toggleFlight(player, data, newState);

            // Saving here persists the flyEnabled value that toggleFlight has just written into
            // data.
            PlayerDataManager.save(server, data);
            ctx.getSource().sendSuccess(() -> MessageConfig.format(newState ? MessageConfig.COMMON.flyEnabled : MessageConfig.COMMON.flyDisabled), false);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player!"));
        return 0;
    }

    private static int executeOthers(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().getServer();
        String targetName = StringArgumentType.getString(ctx, "player");

        // Check if they are ONLINE
        ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(targetName);

        // If they are online AND it's the player running the command, just run executeSelf
        if (targetPlayer != null && targetPlayer == ctx.getSource().getEntity()) {
            // Redirecting makes naming yourself behave exactly like /fly with no argument: it uses
            // the self messages and needs no others permission.
            return executeSelf(ctx);
        }

        if (targetPlayer != null) {
            // TARGET IS ONLINE: Apply changes immediately to the active entity
            if (!Permissions.admin(ctx.getSource(),"jakesessentials.fly.others")
                    && !Permissions.admin(ctx.getSource(), "jakesessentials.others")) {
                ctx.getSource().sendFailure(Component.literal("§cYou do not have permission to toggle flight for online players!"));
                return 0;
            }

            PlayerData data = PlayerDataManager.loadOrCreate(server, targetPlayer.getUUID(), targetPlayer.getName().getString());
            boolean newState = !data.flyEnabled;

            toggleFlight(targetPlayer, data, newState);
            PlayerDataManager.save(server, data);

            targetPlayer.sendSystemMessage(MessageConfig.format(newState ? MessageConfig.COMMON.flyEnabledStaff : MessageConfig.COMMON.flyDisabledStaff));
            ctx.getSource().sendSuccess(() -> MessageConfig.format(
                    MessageConfig.COMMON.flyToggledOthers,
                    "%target%", targetPlayer.getName().getString(),
                    "%state%", newState ? "Enabled" : "Disabled"
            ), true);

        } else {
            // TARGET IS OFFLINE: Edit their saved data only
            if (!Permissions.admin(ctx.getSource(),"jakesessentials.fly.others.offline")
                    && !Permissions.admin(ctx.getSource(), "jakesessentials.others")) {
                ctx.getSource().sendFailure(Component.literal("§cYou do not have permission to toggle flight for offline players!"));
                return 0;
            }

            // A null result means nothing was found for the typed text; the command reports this
            // and does not create a record for an unknown player.
            PlayerData data = PlayerDataManager.loadByUuidOrName(server, targetName);
            if (data == null) {
                ctx.getSource().sendFailure(Component.literal("§cNo data found for player: " + targetName));
                return 0;
            }

            boolean newState = !data.flyEnabled;
            // Only the stored flag changes here, because there is no live player whose abilities
            // could be updated.
            data.flyEnabled = newState;

            PlayerDataManager.save(server, data);

            ctx.getSource().sendSuccess(() -> MessageConfig.format(
                    MessageConfig.COMMON.flyToggledOthers,
                    "%target%", data.playerName,
                    "%state%", newState ? "Enabled" : "Disabled"
            ), true);
        }

        return 1;
    }

    private static void toggleFlight(ServerPlayer player, PlayerData data, boolean state) {
        data.flyEnabled = state;
        player.getAbilities().mayfly = state;
        // Turning flight off also clears flying, so a player in mid-flight is taken out of flight
        // mode rather than left flying.
        if (!state) player.getAbilities().flying = false;
        // onUpdateAbilities sends the changed abilities to the client. Without it, the client
        // would not see the new state.
        player.onUpdateAbilities();
    }
}
