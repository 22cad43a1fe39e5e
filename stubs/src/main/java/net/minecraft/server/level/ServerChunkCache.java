// Stand-in for Minecraft's ServerChunkCache: remembers which chunks were generated; generating is instant.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {
    public final ChunkMap chunkMap = new ChunkMap();
    private final ServerLevel level;
    private final Set<Long> loaded = new HashSet<>();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    public LevelChunk getChunkNow(int x, int z) {
        return loaded.contains(((long) x << 32) ^ (z & 0xffffffffL)) ? new LevelChunk(level) : null;
    }

    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean create) {
        if (create) loaded.add(((long) x << 32) ^ (z & 0xffffffffL));
        // Without create the result is always empty, even for a chunk generated earlier, unlike
        // Minecraft, which returns a chunk that is already loaded.
        return CompletableFuture.completedFuture(new ChunkResult<>(create ? new LevelChunk(level) : null));
    }
}
