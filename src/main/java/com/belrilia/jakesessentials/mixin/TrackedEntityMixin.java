/*
 * Hooks the per-entity tracker that decides which players are sent a given entity. A check at the
 * head of updatePlayer refuses new observers of a vanished player unless they hold the vanish see
 * node. The two interface methods only forward to the tracker's own removePlayer and updatePlayer,
 * so vanish code can drop a viewer or run that same check again for one viewer when visibility
 * changes.
 */
package com.belrilia.jakesessentials.mixin;

import com.belrilia.jakesessentials.feature.vanish.VanishManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.ITrackedEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets vanish add or drop a single observer of a tracked entity through ITrackedEntity, and keeps
 * a vanished player's entry from taking observers who may not see vanished players (later joiners,
 * players entering the vanished player's dimension).
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class TrackedEntityMixin implements ITrackedEntity {
    @Shadow
    @Final
    protected Entity entity;

    @Shadow
    public abstract void removePlayer(ServerPlayer player);

    @Shadow
    public abstract void updatePlayer(ServerPlayer player);

    @Inject(method = "updatePlayer", at = @At("HEAD"), cancellable = true)
    protected void jakesessentials$hideVanished(ServerPlayer player, CallbackInfo ci) {
        // Cancelling at the head skips the tracker's whole update for this viewer, so it is
        // neither added nor removed here. A player is never hidden from themselves, and any entity
        // that is not a player is never affected.
        if (entity instanceof ServerPlayer tracked && tracked != player && VanishManager.isVanished(tracked)
                && !Permissions.admin(player.createCommandSourceStack(), "jakesessentials.staffhelper.vanish.cansee")) {
            ci.cancel();
        }
    }

    @Override
    public void jakesessentials$removePlayer(ServerPlayer player) {
        removePlayer(player);
    }

    @Override
    public void jakesessentials$updatePlayer(ServerPlayer player) {
        updatePlayer(player);
    }
}
