// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console) and where the
// answers go; successes may be echoed to operators as the game does.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final String textName;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel, String textName) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return player; }
    public ServerPlayer getPlayer() { return player; }
    public boolean isPlayer() { return player != null; }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return player != null ? player.getDisplayName() : Component.literal(textName); }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** The console stands at the lower corner of the overworld's shared spawn position, as the game's server source does. */
    public Vec3 getPosition() {
        if (player != null) return player.position();
        BlockPos spawn = server.getLevel(Level.OVERWORLD).getSharedSpawnPos();
        return new Vec3(spawn.getX(), spawn.getY(), spawn.getZ());
    }

    public ServerLevel getLevel() { return player != null ? player.serverLevel() : server.getLevel(Level.OVERWORLD); }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        return server.getPlayerList().getPlayers().stream().map(ServerPlayer::getScoreboardName).toList();
    }

    public void sendSystemMessage(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else server.print("[console] " + MinecraftServer.render(message));
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        sendSystemMessage(text);
        // Unlike the game, which echoes to admins only when the sendCommandFeedback rule is on,
        // sends the echo to operators in grey italics and logs it only under logAdminCommands,
        // this stub ignores game rules and sends a plain echo to every other player with
        // permission level 2 or more.
        if (!broadcastToAdmins) return;
        Component echo = Component.literal("[" + textName + ": " + text.getString() + "]");
        for (ServerPlayer op : List.copyOf(server.getPlayerList().getPlayers())) {
            if (op != player && op.hasPermissions(2)) op.sendSystemMessage(echo);
        }
        if (player != null) server.print("[console] " + echo.getString());
    }

    /**
     * Sent as given, without the red styling the game adds to failures.
     */
    public void sendFailure(Component message) { sendSystemMessage(message); }
}
