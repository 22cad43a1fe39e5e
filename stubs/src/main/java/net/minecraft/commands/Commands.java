// Stand-in for Minecraft's Commands: the server's command dispatcher and running a typed command line.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The game's own /tp for players, which tells listeners before it teleports, as NeoForge does. */
    public Commands() {
        // Only the player-to-player form of /tp exists here; the game's command also takes
        // entities and coordinates.
        dispatcher.register(literal("tp").requires(src -> src.hasPermission(2))
                .then(argument("target", EntityArgument.player()).then(argument("destination", EntityArgument.player())
                        .executes(ctx -> {
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                            ServerPlayer destination = EntityArgument.getPlayer(ctx, "destination");
                            if (NeoForge.EVENT_BUS.post(new EntityTeleportEvent(target)).isCanceled()) return 0;
                            target.teleportTo(destination.serverLevel(), destination.getX(), destination.getY(), destination.getZ(),
                                    destination.getYRot(), destination.getXRot());
                            ctx.getSource().sendSuccess(() -> Component.literal("Teleported " + target.getScoreboardName()
                                    + " to " + destination.getScoreboardName()), true);
                            return 1;
                        }))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command line (a leading slash is dropped); errors are told to the source as the game does. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            // The whole error goes out as one line here, whereas the game sends the raw message
            // and then, when the position is known, a second line showing the input with the place
            // marked.
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }
}
