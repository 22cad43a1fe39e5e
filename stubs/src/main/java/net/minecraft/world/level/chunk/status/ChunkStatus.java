// Stand-in for Minecraft's ChunkStatus: the generation stage asked for.
package net.minecraft.world.level.chunk.status;

/**
 * Only two of Minecraft's many statuses.
 */
public enum ChunkStatus { SURFACE, FULL }
