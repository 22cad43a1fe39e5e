/*
 * Registers the /broadcast and /bc commands, which share one permission check and one handler. The
 * handler turns '&' into Minecraft's '§' formatting marker and fills the configured broadcast
 * template. It sends the result to every player's chat. It can then play a configured notification
 * sound to each online player, and it logs the message to the audit log for players or to the
 * server log for the console. The disable flag is read only when register runs.
 */
package com.belrilia.jakesessentials.commands.staff;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.permission.Permissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public class BroadcastCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // When the flag is set, neither literal is added to the dispatcher, so turning the flag
        // off later has no effect until the commands are registered again.
        if (StaffHelperConfig.COMMON.broadcastDisabled.get()) return;

        // Register the two distinct tree structures
        dispatcher.register(buildNode());
        dispatcher.register(buildBcNode());
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.literal("broadcast")
                .requires(Permissions::hasBroadcastPermission)
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(BroadcastCommand::executeBroadcast));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildBcNode() {
        return Commands.literal("bc")
                .requires(Permissions::hasBroadcastPermission)
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(BroadcastCommand::executeBroadcast));
    }

    public static int executeBroadcast(CommandContext<CommandSourceStack> ctx) {
        // A greedy string takes the rest of the input, spaces included, so "/bc Server restart
        // soon" yields "Server restart soon".
        String rawInput = StringArgumentType.getString(ctx, "message");
        // A message of only whitespace returns 0, and nothing is broadcast, played or logged.
        if (rawInput == null || rawInput.trim().isEmpty()) return 0;

        // Every ampersand is converted, so "&lHello" becomes "§lHello". No plain '&' can reach the
        // chat through this command.
        String coloredMessage = rawInput.replace('&', '§');

        Component broadcastComponent = MessageConfig.format(
                MessageConfig.COMMON.broadcastFormat,
                "%message%", coloredMessage
        );

        MinecraftServer server = ctx.getSource().getServer();
        // The false flag sends the message as a chat line rather than an action-bar overlay.
        server.getPlayerList().broadcastSystemMessage(broadcastComponent, false);

        // Play notification sound to all online players
        if (StaffHelperConfig.COMMON.playBroadcastSound.get()) {
            try {
                String soundId = StaffHelperConfig.COMMON.broadcastSoundResource.get();
                // tryParse returns null for a malformed id instead of throwing, which feeds the
                // fallback below.
                ResourceLocation soundLoc = ResourceLocation.tryParse(soundId);
                SoundEvent soundEvent = (soundLoc != null) ?
                        BuiltInRegistries.SOUND_EVENT.get(soundLoc) : null;

                if (soundEvent == null) {
                    // Fallback to a safe vanilla sound if parsing or resolving fails
                    soundEvent = SoundEvents.NOTE_BLOCK_PLING.value();
                }

                // The config values are narrowed to float because playNotifySound takes float
                // volume and pitch.
                float volume = StaffHelperConfig.COMMON.broadcastSoundVolume.get().floatValue();
                float pitch = StaffHelperConfig.COMMON.broadcastSoundPitch.get().floatValue();

                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    // playNotifySound reaches only the player it is called on, so each online
                    // player hears the sound once in the MASTER category.
                    player.playNotifySound(soundEvent, SoundSource.MASTER, volume, pitch);
                }
            } catch (Exception e) {
                com.belrilia.jakesessentials.JakesEssentials.LOGGER.error("Failed to play broadcast notification sound", e);
            }
        }

        // Audit Log
        ServerPlayer staffPlayer = ctx.getSource().getEntity() instanceof ServerPlayer p ? p : null;
        if (staffPlayer != null) {
            // The audit entry records the raw input, before the '&' conversion.
            com.belrilia.jakesessentials.logging.AuditLogger.log(staffPlayer, "Broadcast: " + rawInput);
        } else {
            com.belrilia.jakesessentials.JakesEssentials.LOGGER.info("[Broadcast] Server Console: {}", rawInput);
        }

        return 1;
    }
}
