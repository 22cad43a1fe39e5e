// Stand-in for Minecraft's ServerGamePacketListenerImpl with this mod's mixin applied: a player's connection;
// packets sent are recorded and printed, disconnect logs the player out.
package net.minecraft.server.network;

import com.belrilia.jakesessentials.mixin.ServerGamePacketListenerImplMixin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerGamePacketListenerImplMixin {
    public final List<Packet> sent = new ArrayList<>();
    private final MinecraftServer server;
    /** Set once the client is gone: nothing more reaches it. */
    public boolean disconnected;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet packet) {
        if (disconnected) return;
        sent.add(packet);
        server.print("[" + player.getScoreboardName() + " packet] " + packet);
    }

    public void disconnect(Component reason) {
        if (disconnected) return;
        disconnected = true;
        server.print("[" + player.getScoreboardName() + " disconnected] " + MinecraftServer.render(reason));
        // The player is removed at once here, whereas the game's disconnect sends a disconnect
        // packet and removes the player only once the connection has closed.
        removePlayerFromWorld();
    }

    /** The game's leave line goes through the mod's mixin, then the player is removed. */
    public void removePlayerFromWorld() {
        jakesessentials$broadcastLeaveMessage(server.getPlayerList(),
                Component.translatable("multiplayer.player.left", player.getDisplayName()), false);
        server.getPlayerList().remove(player);
    }
}
