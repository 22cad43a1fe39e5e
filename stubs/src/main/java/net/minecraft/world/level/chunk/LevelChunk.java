// Stand-in for Minecraft's LevelChunk: a fully loaded chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(Level level) { super(level); }
}
