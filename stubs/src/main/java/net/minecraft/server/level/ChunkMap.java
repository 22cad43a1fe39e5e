// Stand-in for Minecraft's ChunkMap with this mod's mixins applied: the entity tracker, one entry per player,
// each recording which players see that entity.
package net.minecraft.server.level;

import com.belrilia.jakesessentials.mixin.ChunkMapAccessor;
import com.belrilia.jakesessentials.mixin.TrackedEntityMixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.LinkedHashSet;
import java.util.Set;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class ChunkMap implements ChunkMapAccessor {
    private final Int2ObjectMap<Object> entityMap = new Int2ObjectOpenHashMap<>();

    @Override
    public Int2ObjectMap<Object> getEntityMap() { return entityMap; }

    /** Starts tracking the player and lets every player of the level see every other one. */
    void addEntity(ServerPlayer player) {
        entityMap.put(player.getId(), new TrackedEntity(player));
        for (Object o : entityMap.values()) {
            TrackedEntity entry = (TrackedEntity) o;
            for (ServerPlayer other : player.serverLevel().players()) entry.updatePlayer(other);
        }
    }

    void removeEntity(ServerPlayer player) {
        entityMap.remove(player.getId());
        for (Object o : entityMap.values()) ((TrackedEntity) o).removePlayer(player);
    }

    public static class TrackedEntity extends TrackedEntityMixin {
        public final Set<ServerPlayer> seenBy = new LinkedHashSet<>();

        TrackedEntity(ServerPlayer entity) { this.entity = entity; }

        @Override
        public void removePlayer(ServerPlayer player) { seenBy.remove(player); }

        /** The mod's injection at the head runs first and may cancel, as Mixin applies it. */
        @Override
        public void updatePlayer(ServerPlayer player) {
            CallbackInfo ci = new CallbackInfo("updatePlayer", true);
            jakesessentials$hideVanished(player, ci);
            if (ci.isCancelled()) return;
            // Only records who sees the entity, with no range check and no packets, unlike
            // Minecraft, which pairs only players within tracking range and sends them the entity.
            if (player != entity && player.level() == entity.level()) seenBy.add(player);
            else seenBy.remove(player);
        }
    }
}
