// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: adds or updates players in a client's tab list.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ClientboundPlayerInfoUpdatePacket implements Packet {
    public enum Action { ADD_PLAYER, UPDATE_LISTED, UPDATE_DISPLAY_NAME }

    private final EnumSet<Action> actions;
    private final List<String> entries;

    public ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) {
        this(EnumSet.of(action), List.of(player));
    }

    private ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.actions = actions;
        // Keeps only each player's name and tab-list text, where Minecraft's entries carry the
        // profile, latency, game mode, listing and display name.
        this.entries = players.stream().map(p -> p.getScoreboardName() + "=" + p.getTabListDisplayName().getString())
                .collect(Collectors.toList());
    }

    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(EnumSet.allOf(Action.class), players);
    }

    @Override
    public String toString() { return "ClientboundPlayerInfoUpdatePacket" + actions + entries; }
}
