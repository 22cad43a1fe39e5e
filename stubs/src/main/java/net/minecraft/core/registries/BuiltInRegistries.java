// Stand-in for Minecraft's BuiltInRegistries: item, block and sound registries filled by Items, Blocks, SoundEvents.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>("item", ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Block> BLOCK = new Registry<>("block", ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>("sound_event", null);

    static {
        // The constant classes register themselves into the registries above when first loaded.
        for (String holder : new String[] {"net.minecraft.world.item.Items",
                "net.minecraft.world.level.block.Blocks", "net.minecraft.sounds.SoundEvents"}) {
            try {
                Class.forName(holder);
            } catch (ClassNotFoundException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    private BuiltInRegistries() {}
}
