// Stand-in for Minecraft's Blocks: the block types the world and the mod use, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block AIR = register("air");
    // The flat world.
    public static final Block STONE = register("stone");
    public static final Block DIRT = register("dirt");
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block BEDROCK = register("bedrock");
    public static final Block DEEPSLATE = register("deepslate");
    public static final Block NETHERRACK = register("netherrack");
    public static final Block END_STONE = register("end_stone");
    public static final Block WATER = register("water");
    // Hazards the random teleport avoids.
    public static final Block LAVA = register("lava");
    public static final Block FIRE = register("fire");
    public static final Block SOUL_FIRE = register("soul_fire");
    public static final Block CAMPFIRE = register("campfire");
    public static final Block SOUL_CAMPFIRE = register("soul_campfire");
    public static final Block MAGMA_BLOCK = register("magma_block");
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush");
    public static final Block WITHER_ROSE = register("wither_rose");
    public static final Block CACTUS = register("cactus");
    public static final Block POWDER_SNOW = register("powder_snow");
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone");
    // Ores watched by the x-ray monitor by default, and a few it does not watch.
    public static final Block DIAMOND_ORE = register("diamond_ore");
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore");
    public static final Block ANCIENT_DEBRIS = register("ancient_debris");
    public static final Block EMERALD_ORE = register("emerald_ore");
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore");
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore");
    public static final Block COAL_ORE = register("coal_ore");
    public static final Block IRON_ORE = register("iron_ore");
    public static final Block GOLD_ORE = register("gold_ore");

    private Blocks() {}

    /**
     * Each block gets only its id, with no properties or state definition, so every block here has
     * one default state, unlike Minecraft's Blocks.
     */
    private static Block register(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        return BuiltInRegistries.BLOCK.register(id, new Block(id));
    }
}
