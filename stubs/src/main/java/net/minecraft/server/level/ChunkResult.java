// Stand-in for Minecraft's ChunkResult: a chunk load that may have failed.
package net.minecraft.server.level;

public record ChunkResult<T>(T value) {
    public T orElse(T other) { return value != null ? value : other; }
}
