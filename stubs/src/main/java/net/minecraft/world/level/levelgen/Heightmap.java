// Stand-in for Minecraft's Heightmap: only the kinds of height map asked for.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    /**
     * Only one of Minecraft's heightmap types.
     */
    public enum Types { MOTION_BLOCKING_NO_LEAVES }
}
