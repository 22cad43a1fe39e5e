/*
 * Declares per-player remove and update hooks that an implementing class must supply.
 */
package com.belrilia.jakesessentials.util;

import net.minecraft.server.level.ServerPlayer;

public interface ITrackedEntity {
    void jakesessentials$removePlayer(ServerPlayer player);
    void jakesessentials$updatePlayer(ServerPlayer player);
}
