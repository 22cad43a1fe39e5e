// Stand-in for Minecraft's FluidState: whether a block holds a fluid.
package net.minecraft.world.level.material;

/**
 * Holds no fluid type or amount, only emptiness.
 */
public record FluidState(boolean isEmpty) {
}
