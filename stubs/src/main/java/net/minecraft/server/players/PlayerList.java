// Stand-in for Minecraft's PlayerList with this mod's mixin applied: the online players, login (refused while
// banned), logout, broadcasts to every player and the log.
package net.minecraft.server.players;

import com.belrilia.jakesessentials.mixin.PlayerListMixin;
import com.mojang.authlib.GameProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList extends PlayerListMixin {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final UserBanList bans;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.bans = new UserBanList(server.getRunDirectory().resolve("banned-players.json"));
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(p -> p.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getScoreboardName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public UserBanList getBans() { return bans; }

    public void broadcastSystemMessage(Component message, boolean actionBar) {
        server.print("[console] " + MinecraftServer.render(message));
        for (ServerPlayer player : List.copyOf(players)) player.sendSystemMessage(message, actionBar);
    }

    public void broadcastAll(Packet packet) {
        for (ServerPlayer player : List.copyOf(players)) player.connection.send(packet);
    }

    /** A player with this profile logs in at the overworld spawn; returns null when the ban list refuses them. */
    public ServerPlayer login(GameProfile profile, int permissionLevel) {
        if (bans.isBanned(profile)) {
            UserBanListEntry entry = bans.get(profile);
            String text = "You are banned from this server.\nReason: " + entry.getReason();
            if (entry.getExpires() != null) {
                text += "\nYour ban will be removed on " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(entry.getExpires());
            }
            server.print("[" + profile.getName() + " disconnected] " + text);
            return null;
        }
        server.rememberProfile(profile);
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        ServerPlayer player = new ServerPlayer(server, overworld, profile, permissionLevel);
        player.moveTo(0.5, Level.SURFACE_Y + 1, 0.5, 0, 0);
        placeNewPlayer(new Connection(), player, new CommonListenerCookie());
        return player;
    }

    /**
     * The game's placeNewPlayer also loads saved player data, sends the login packets and tells
     * the other players about the newcomer. This one only adds the player to the list and the
     * level, sends the join line and posts the event.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        players.add(player);
        player.serverLevel().addPlayer(player);
        jakesessentials$broadcastJoinMessage(this, Component.translatable("multiplayer.player.joined", player.getDisplayName()),
                false, connection, player, cookie);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /**
     * The game's remove also saves the player's data and sends the other players a player-info
     * removal packet. This one does neither: it posts the event, closes an open menu and drops the
     * player from the list and the level.
     */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        players.remove(player);
        player.serverLevel().removePlayer(player);
        player.setRemoved(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }
}
