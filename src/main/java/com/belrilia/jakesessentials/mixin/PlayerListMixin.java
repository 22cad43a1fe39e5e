/*
 * Intercepts the join broadcast made in placeNewPlayer and passes the player to VanishManager
 * unless the player's stored data is marked vanished. The vanilla message and overlay flag that
 * come in are discarded, and the mod's own text takes their place.
 */
package com.belrilia.jakesessentials.mixin;

import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.feature.vanish.VanishManager;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the game's join line with the mod's join, first-join or developer message. It runs
 * before the login event, so the saved data still tells a first join; a player saved as vanished
 * joins silently.
 */
@Mixin(PlayerList.class)
public abstract class PlayerListMixin {
    /**
     * The redirect receives the intercepted call's own arguments first and then placeNewPlayer's
     * parameters, which is how the joining player is reached.
     */
    @Redirect(method = "placeNewPlayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"))
    protected void jakesessentials$broadcastJoinMessage(PlayerList playerList, Component message, boolean overlay,
                                                        Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        // Only the vanished flag of the loaded record is read; the vanilla broadcast is never
        // called in either branch.
        if (!PlayerDataManager.loadOrCreate(player.getServer(), player.getUUID(), player.getName().getString()).vanished) {
            VanishManager.broadcastJoinMessage(player);
        }
    }
}
