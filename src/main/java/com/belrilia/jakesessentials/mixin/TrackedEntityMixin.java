package com.belrilia.jakesessentials.mixin;

import com.belrilia.jakesessentials.util.ITrackedEntity;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Lets vanish add or drop a single observer of a tracked entity through ITrackedEntity.
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class TrackedEntityMixin implements ITrackedEntity {
    @Shadow
    public abstract void removePlayer(ServerPlayer player);

    @Shadow
    public abstract void updatePlayer(ServerPlayer player);

    @Override
    public void jakesessentials$removePlayer(ServerPlayer player) {
        removePlayer(player);
    }

    @Override
    public void jakesessentials$updatePlayer(ServerPlayer player) {
        updatePlayer(player);
    }
}
