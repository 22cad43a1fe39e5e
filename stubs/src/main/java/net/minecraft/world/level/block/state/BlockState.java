// Stand-in for Minecraft's BlockState: a block placed in the world (no properties).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    /**
     * Air means only Blocks.AIR in this stub; Minecraft also treats cave air and void air as air.
     */
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    public boolean isAir() { return block == Blocks.AIR; }

    public FluidState getFluidState() { return new FluidState(block != Blocks.WATER && block != Blocks.LAVA); }

    public VoxelShape getCollisionShape(Level level, BlockPos pos, CollisionContext context) {
        // Every block other than air, water and lava gets a full box in this stub, unlike
        // Minecraft's per-block shapes.
        return new VoxelShape(isAir() || !getFluidState().isEmpty());
    }
}
