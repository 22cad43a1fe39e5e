// Stand-in for Minecraft's Items: the item constants the mod names (plus a few common ones for the start program's give), registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    /**
     * AIR is a plain item here, not tied to Blocks.AIR as in Minecraft.
     */
    public static final Item AIR = register("air", 64);
    public static final Item ARROW = register("arrow", 64);
    public static final Item COMPASS = register("compass", 64);
    public static final Item ENDER_EYE = register("ender_eye", 64);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item FEATHER = register("feather", 64);
    public static final Item GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane", 64);
    public static final Item HOPPER = register("hopper", 64);
    public static final Item ITEM_FRAME = register("item_frame", 64);
    public static final Item LEVER = register("lever", 64);
    public static final Item MAP = register("map", 64);
    public static final Item NETHER_STAR = register("nether_star", 64);
    public static final Item PLAYER_HEAD = register("player_head", 64);
    public static final Item REDSTONE_BLOCK = register("redstone_block", 64);
    public static final Item REDSTONE_TORCH = register("redstone_torch", 64);
    // Common items for the start program's "give" line.
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item STONE = register("stone", 64);
    public static final Item DIRT = register("dirt", 64);
    public static final Item OAK_LOG = register("oak_log", 64);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item GOLD_INGOT = register("gold_ingot", 64);
    public static final Item BREAD = register("bread", 64);
    public static final Item POPPY = register("poppy", 64);
    public static final Item DIAMOND_SWORD = register("diamond_sword", 1);
    public static final Item DIAMOND_HELMET = register("diamond_helmet", 1);

    private Items() { }

    /** Loads this class, so every item above is in BuiltInRegistries.ITEM. */
    public static void bootstrap() { }

    /**
     * Each item gets only an id and a stack size, while Minecraft's items are built from an
     * Item.Properties object.
     */
    private static Item register(String name, int maxStackSize) {
        ResourceLocation id = ResourceLocation.tryParse("minecraft:" + name);
        Item item = new Item(id, maxStackSize);
        BuiltInRegistries.ITEM.register(id, item);
        return item;
    }
}
