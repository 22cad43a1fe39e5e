/*
 * A Mixin accessor: Mixin adds this getter to ChunkMap when the game runs, so casting a ChunkMap
 * to this interface reads its private entityMap field directly.
 */
package com.belrilia.jakesessentials.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the entity tracker entries, keyed by entity id. The entries are typed as Object because
 * their class is not public; callers reach them through ITrackedEntity.
 */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    @Accessor("entityMap")
    Int2ObjectMap<Object> getEntityMap();
}
