// Stand-in for Minecraft's ChunkAccess: a 16x16 column of the flat world.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * getHeight ignores its type and x/z arguments and always gives Level.SURFACE_Y.
 */
public class ChunkAccess {
    private final Level level;

    public ChunkAccess(Level level) { this.level = level; }

    /** The Y of the top block of the column, as the game's heightmap gives it. */
    public int getHeight(Heightmap.Types type, int localX, int localZ) { return Level.SURFACE_Y; }

    public int getMinBuildHeight() { return level.getMinBuildHeight(); }
}
