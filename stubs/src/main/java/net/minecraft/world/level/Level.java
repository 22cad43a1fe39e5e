// Stand-in for Minecraft's Level: one flat dimension (stone below, grass on top at SURFACE_Y, air above).
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    /** Y of the grass block that tops every column. */
    public static final int SURFACE_Y = 64;

    public final boolean isClientSide = false;
    private final ResourceKey<Level> dimension;
    private final MinecraftServer server;
    private final WorldBorder worldBorder = new WorldBorder(0, 0, 2000);

    protected Level(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return isClientSide; }

    public MinecraftServer getServer() { return server; }

    public abstract List<? extends Player> players();

    /**
     * Fixed for every dimension here; Minecraft takes it from the dimension type, 0 in the nether
     * and the end.
     */
    public int getMinBuildHeight() { return -64; }

    public BlockState getBlockState(BlockPos pos) {
        // x and z are ignored, so every column in every dimension is the same.
        if (pos.getY() > SURFACE_Y || pos.getY() < getMinBuildHeight()) return Blocks.AIR.defaultBlockState();
        return (pos.getY() == SURFACE_Y ? Blocks.GRASS_BLOCK : Blocks.STONE).defaultBlockState();
    }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public BlockPos getSharedSpawnPos() { return new BlockPos(0, SURFACE_Y + 1, 0); }
}
