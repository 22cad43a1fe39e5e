// Stand-in for Minecraft's Block: a block type named by its id, with one default state.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final ResourceLocation id;
    private BlockState defaultState;

    public Block(ResourceLocation id) { this.id = id; }

    public synchronized BlockState defaultBlockState() {
        if (defaultState == null) defaultState = new BlockState(this);
        return defaultState;
    }

    @Override public String toString() { return "Block{" + id + "}"; }
}
