/*
 * Swaps the leave broadcast sent when a connection removes its player from the world. The game's
 * own message is dropped, and the mod's leave message goes out only for players who are not
 * vanished.
 */
package com.belrilia.jakesessentials.mixin;

import com.belrilia.jakesessentials.feature.vanish.VanishManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the game's leave line with the mod's leave message; a vanished player leaves silently.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {
    @Shadow
    public ServerPlayer player;

    @Redirect(method = "removePlayerFromWorld", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"))
    protected void jakesessentials$broadcastLeaveMessage(PlayerList playerList, Component message, boolean overlay) {
        // The original call and its message and overlay arguments are discarded, so when this
        // check fails no leave line is sent at all.
        if (!VanishManager.isVanished(player)) {
            VanishManager.broadcastLeaveMessage(player);
        }
    }
}
