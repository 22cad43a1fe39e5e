// Stand-in for Minecraft's ItemStack: a plain in-memory item stack (item, count, components such as custom name, lore, profile), saved as SNBT.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ItemStack {
    /** The shared empty stack; it never changes. */
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean is(Item other) { return getItem() == other; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    /**
     * The limit here comes only from the item; Minecraft reads it from the stack's max-stack-size
     * component, which a stack can override.
     */
    public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }

    public boolean isStackable() { return getMaxStackSize() > 1; }

    public ItemStack copy() { return copyWithCount(count); }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, newCount);
        copy.components.putAll(components); // component values are immutable
        return copy;
    }

    /** Takes up to amount items off this stack and returns them as a new stack. */
    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        if (n <= 0) return EMPTY;
        ItemStack part = copyWithCount(n);
        shrink(n);
        return part;
    }

    /** Sets a component (null removes it) and returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    /** The custom name if one is set, otherwise the item's English name. */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName();
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    /** Same item and equal components (compared through their saved form). */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.componentsTag().equals(b.componentsTag());
    }

    /** e.g. {id:"minecraft:diamond",count:3,components:{"minecraft:custom_name":"Shiny"}}. Not for empty stacks. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag comps = componentsTag();
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    /** Reads what save wrote; an unknown item, a bad tag or a count below 1 gives EMPTY. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return EMPTY;
        int count = tag.contains("count") ? tag.getInt("count") : 1;
        if (count <= 0) return EMPTY;
        ItemStack stack = new ItemStack(item, count);
        CompoundTag comps = tag.getCompound("components");
        for (String key : comps.getAllKeys()) {
            DataComponentType<?> type = DataComponents.BY_ID.get(key);
            if (type == null) continue;
            try {
                stack.components.put(type, type.read(comps.get(key)));
            } catch (RuntimeException ignored) {
                // a malformed component is dropped, the item itself is kept
            }
        }
        return stack;
    }

    private CompoundTag componentsTag() {
        CompoundTag comps = new CompoundTag();
        components.forEach((type, value) -> comps.put(type.id(), type.write(value)));
        return comps;
    }

    /** e.g. 3 diamond, or 1 arrow "§aNext Page" when a custom name is set. */
    @Override public String toString() {
        if (isEmpty()) return "0 air";
        Component name = get(DataComponents.CUSTOM_NAME);
        return count + " " + item + (name != null ? " \"" + name.getString() + "\"" : "");
    }
}
