// Stand-in for Minecraft's Item: an item kind with its registry id and stack limit.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Item {
    private final ResourceLocation id;
    private final int maxStackSize;

    public Item(ResourceLocation id) { this(id, 64); }

    public Item(ResourceLocation id, int maxStackSize) {
        this.id = id;
        this.maxStackSize = maxStackSize;
    }

    public ResourceLocation getId() { return id; }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    /** e.g. "item.minecraft.diamond". */
    public String getDescriptionId() { return "item." + id.getNamespace() + "." + id.getPath(); }

    /** The English name, e.g. "Gray Stained Glass Pane" for minecraft:gray_stained_glass_pane. */
    public Component getName() {
        // Minecraft translates getDescriptionId; this stub spells out the id path instead, so
        // ender_eye gives Ender Eye, not Eye of Ender.
        StringBuilder sb = new StringBuilder();
        for (String word : id.getPath().split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(sb.toString());
    }

    /** The id path, e.g. "diamond". */
    @Override public String toString() { return id.getPath(); }
}
