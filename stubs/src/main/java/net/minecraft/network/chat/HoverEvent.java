// Stand-in for Minecraft's HoverEvent: what hovering over a piece of chat text shows (text or an item).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.world.item.ItemStack;

public class HoverEvent {
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");
        public static final Action<ItemStackInfo> SHOW_ITEM = new Action<>("show_item");

        private final String name;

        private Action(String name) { this.name = name; }

        public String getName() { return name; }
        @Override public String toString() { return name; }
    }

    /** The item shown by SHOW_ITEM. */
    public static class ItemStackInfo {
        private final ItemStack stack;

        public ItemStackInfo(ItemStack stack) { this.stack = stack; }

        public ItemStack getItemStack() { return stack; }

        @Override public String toString() { return stack.getCount() + "x " + stack.getHoverName().getString(); }
    }

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    /** The value when this event is of the given action, else null. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> action) { return this.action == action ? (T) value : null; }

    @Override public boolean equals(Object o) {
        return o instanceof HoverEvent e && e.action == action && Objects.equals(e.value, value);
    }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() {
        return "HoverEvent{action=" + action + ", value=" + (value instanceof Component c ? c.getString() : value) + "}";
    }
}
