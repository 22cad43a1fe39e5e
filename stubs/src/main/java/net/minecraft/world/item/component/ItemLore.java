// Stand-in for Minecraft's ItemLore component: the lore lines shown under an item's name.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public final class ItemLore {
    private final List<Component> lines;

    public ItemLore(List<Component> lines) { this.lines = List.copyOf(lines); }

    public List<Component> lines() { return lines; }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ItemLore other) || other.lines.size() != lines.size()) return false;
        for (int i = 0; i < lines.size(); i++) {
            // Only the plain text is compared here, so styling is ignored; Minecraft compares the
            // whole components.
            if (!lines.get(i).getString().equals(other.lines.get(i).getString())) return false;
        }
        return true;
    }

    @Override public int hashCode() { return lines.stream().map(Component::getString).toList().hashCode(); }

    @Override public String toString() { return lines.stream().map(Component::getString).toList().toString(); }
}
