package com.belrilia.jakesessentials.feature.vanish;

import com.belrilia.jakesessentials.ModConstants;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.mixin.ChunkMapAccessor;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.ITrackedEntity;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/**
 * Manages player vanish status globally, tracking who is vanished,
 * controlling visibility packets in PlayerList and the entity tracker, and
 * handling custom join/leave broadcast messages.
 */
public class VanishManager {
    /**
     * Each add, remove or contains call is synchronized. This set is in-memory only; initPlayer
     * rebuilds entries from saved PlayerData.
     */
    private static final Set<UUID> VANISHED_PLAYERS = Collections.synchronizedSet(new HashSet<>());

    /**
     * Returns whether the specified player UUID is currently vanished.
     */
    public static boolean isVanished(UUID uuid) {
        return VANISHED_PLAYERS.contains(uuid);
    }

    /**
     * Checks if the target player is vanished.
     */
    public static boolean isVanished(ServerPlayer player) {
        return isVanished(player.getUUID());
    }

    /**
     * Sets vanish for a player, saves storage status, syncs tracking maps,
     * and broadcasts custom join or leave messages.
     */
    public static void setVanished(ServerPlayer player, boolean vanished) {
        UUID uuid = player.getUUID();
        if (vanished) {
            // The set is updated before packets and broadcasts go out, so any isVanished check
            // made during them sees the new state.
            VANISHED_PLAYERS.add(uuid);
        } else {
            VANISHED_PLAYERS.remove(uuid);
        }

        // Save state inside data file
        PlayerData data = PlayerDataManager.loadOrCreate(player.getServer(), uuid, player.getName().getString());
        data.vanished = vanished;
        PlayerDataManager.save(player.getServer(), data);

        // Apply server tracking states and send packets
        updateVanishStatus(player, vanished);

        // Announce visibility change in chat
        if (vanished) {
            // Vanishing sends a leave message and unvanishing sends a join message, so chat
            // matches what observers without the permission see.
            broadcastLeaveMessage(player);
        } else {
            broadcastJoinMessage(player);
        }
    }

    /**
     * Toggles vanish status on or off.
     */
    public static void toggleVanish(ServerPlayer player) {
        setVanished(player, !isVanished(player));
    }

    /**
     * Restores a player's saved vanish state and reapplies it.
     */
    public static void initPlayer(ServerPlayer player) {
        PlayerData data = PlayerDataManager.loadOrCreate(player.getServer(), player.getUUID(), player.getName().getString());
        // This only ever adds to the set; a saved false removes nothing. No broadcast is sent
        // here, so a vanished player logs in silently.
        if (data.vanished) {
            VANISHED_PLAYERS.add(player.getUUID());
            // Re-apply invisibility tracking to unauthorized users.
            updateVanishStatus(player, true);
        }
    }

    /**
     * Removes the player from the vanished set.
     */
    public static void clearPlayer(ServerPlayer player) {
        // Only the in-memory entry is dropped. The saved flag stays, so the next initPlayer
        // vanishes the player again.
        VANISHED_PLAYERS.remove(player.getUUID());
    }

    /**
     * Core update method to synchronize tracking and Tab-List info packets for vanished/unvanished players.
     */
    private static void updateVanishStatus(ServerPlayer player, boolean vanished) {
        if (player.getServer() == null) return;

        // Vanishing sends removal packets only to observers without the cansee permission.
        // Unvanishing sends the info entry to everyone, including permitted observers who never
        // lost it, and the player itself.
        if (vanished) {
            // Remove player info from unauthorized users' Tab List and player network tracking
            for (ServerPlayer observer : player.getServer().getPlayerList().getPlayers()) {
                if (observer == player) continue;

                // Bypass for Admins/Operators
                if (Permissions.admin(observer.createCommandSourceStack(), "jakesessentials.staffhelper.vanish.cansee")) {
                    // Permitted observers keep both the tab entry and the visible entity.
                    continue;
                }

                // Send REMOVE_PLAYER packet to remove them from tab menu
                observer.connection.send(new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID())));
                
                // Remove tracked entity so client drops them from its client world immediately
                observer.connection.send(new ClientboundRemoveEntitiesPacket(player.getId()));
            }
        } else {
            // Add player info back to everyone's Tab List
            player.getServer().getPlayerList().broadcastAll(
                    ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player))
            );
        }

        // Access entity tracker entry for player to update tracked players immediately
        ServerLevel level = player.serverLevel();
        ChunkMap chunkMap = level.getChunkSource().chunkMap;
        // The tracker entries are reached through the mixin accessor, keyed by entity id. They are
        // used only through the ITrackedEntity interface.
        Int2ObjectMap<Object> entityMap = ((ChunkMapAccessor) chunkMap).getEntityMap();
        Object trackedEntityObj = entityMap.get(player.getId());

        // With no tracker entry for this id, only the tab-list packets above take effect.
        if (trackedEntityObj instanceof ITrackedEntity trackedEntity) {
            for (ServerPlayer observer : player.getServer().getPlayerList().getPlayers()) {
                if (observer == player) continue;

                // This check must agree with the one above. Otherwise an observer could lose the
                // tab entry but keep tracking the entity, or the reverse.
                boolean isAdmin = Permissions.admin(observer.createCommandSourceStack(), "jakesessentials.staffhelper.vanish.cansee");
                if (vanished) {
                    if (!isAdmin) {
                        // This removes the observer from the entry's tracking; the RemoveEntities
                        // packet above already cleared the entity from that client.
                        trackedEntity.jakesessentials$removePlayer(observer);
                    }
                } else {
                    // On unvanish every other player is re-evaluated, including permitted
                    // observers who were never removed.
                    trackedEntity.jakesessentials$updatePlayer(observer);
                }
            }
        }
    }

    /**
     * Broadcasts the leaver broadcast message.
     */
    public static void broadcastLeaveMessage(ServerPlayer player) {
        if (player.getServer() == null) return;
        PlayerList playerList = player.getServer().getPlayerList();
        
        // If custom messages are enabled but the text is empty, nothing is broadcast. If they are
        // disabled, the vanilla translated leave text is sent.
        if (StaffHelperConfig.COMMON.enableLeaveMessage.get()) {
            String rawMsg = StaffHelperConfig.COMMON.leaveMessage.get();
            if (rawMsg != null && !rawMsg.isEmpty()) {
                // %player% is filled in first. Each & then becomes §, the legacy formatting-code
                // prefix.
                String formatted = rawMsg.replace("%player%", player.getName().getString())
                        .replace('&', '§');
                playerList.broadcastSystemMessage(net.minecraft.network.chat.Component.literal(formatted), false);
            }
        } else {
            net.minecraft.network.chat.Component defaultMsg = net.minecraft.network.chat.Component.translatable(
                    "multiplayer.player.left", player.getDisplayName());
            playerList.broadcastSystemMessage(defaultMsg, false);
        }
    }

    /**
     * Generates and returns the custom developer join message.
     */
    public static net.minecraft.network.chat.Component getDeveloperJoinMessage() {
        // This is a fixed message with per-part colours; the last coloured part opens a link when
        // clicked.
        return net.minecraft.network.chat.Component.literal("ExampleDev, ")
                .withStyle(style -> style.withColor(net.minecraft.network.chat.TextColor.fromRgb(0x11FF00)))
                .append(net.minecraft.network.chat.Component.literal("The Developer of the amazing ")
                        .withStyle(style -> style.withColor(net.minecraft.network.chat.TextColor.fromRgb(0xF5ED00))))
                .append(net.minecraft.network.chat.Component.literal("Jake's Essentials Mod")
                        .withStyle(style -> style.withColor(net.minecraft.network.chat.TextColor.fromRgb(0xF5ED00))
                                .withClickEvent(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.OPEN_URL, "https://mods.example/essentials"))))
                .append(net.minecraft.network.chat.Component.literal(", has joined the server!")
                        .withStyle(style -> style.withColor(net.minecraft.network.chat.TextColor.fromRgb(0xF5ED00))));
    }

    /**
     * Broadcasts the joiner broadcast message.
     */
    public static void broadcastJoinMessage(ServerPlayer player) {
        if (player.getServer() == null) return;
        PlayerList playerList = player.getServer().getPlayerList();
        String nameStr = player.getName().getString();

        net.minecraft.network.chat.Component finalMessage = null;

        // A matching identity skips PlayerData and all join config, so these players always get
        // the fixed message.
        if (ModConstants.isDeveloperIdentity(player.getUUID(), nameStr)) {
            finalMessage = getDeveloperJoinMessage();
        } else {
            PlayerData data = PlayerDataManager.loadOrCreate(player.getServer(), player.getUUID(), nameStr);
            // The first-join branch is taken even when the regular join message is disabled.
            // hasJoinedBefore is only read here, never set.
            boolean showFirstJoin = !data.hasJoinedBefore && StaffHelperConfig.COMMON.enableFirstJoinMessage.get();
            
            if (showFirstJoin) {
                String rawMsg = StaffHelperConfig.COMMON.firstJoinMessage.get();
                if (rawMsg != null && !rawMsg.isEmpty()) {
                    // An empty first-join text leaves finalMessage null, with no fallback to the
                    // regular join message.
                    finalMessage = net.minecraft.network.chat.Component.literal(rawMsg.replace("%player%", nameStr).replace('&', '§'));
                }
            } else if (StaffHelperConfig.COMMON.enableJoinMessage.get()) {
                String rawMsg = StaffHelperConfig.COMMON.joinMessage.get();
                if (rawMsg != null && !rawMsg.isEmpty()) {
                    finalMessage = net.minecraft.network.chat.Component.literal(rawMsg.replace("%player%", nameStr).replace('&', '§'));
                }
            } else {
                finalMessage = net.minecraft.network.chat.Component.translatable("multiplayer.player.joined", player.getDisplayName());
            }
        }

        // finalMessage is null when the selected custom text is empty; then nothing is broadcast.
        if (finalMessage != null) {
            playerList.broadcastSystemMessage(finalMessage, false);
        }
    }
}
