package com.belrilia.jakesessentials.gui;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Fluent builder for display items in server-side menus.
 */
public class GuiItemBuilder {
    private final ItemStack stack;
    private final List<Component> loreLines = new ArrayList<>();

    public GuiItemBuilder(Item item) {
        this.stack = new ItemStack(item);
    }

    public GuiItemBuilder(ItemStack existing) {
        // Copied so that building never changes the caller's stack.
        this.stack = existing.copy();
    }

    /** Create a builder from a base {@link Item}. */
    public static GuiItemBuilder of(Item item) {
        return new GuiItemBuilder(item);
    }

    /** Create a builder that sets a player head with the given UUID and name. */
    public static GuiItemBuilder playerHead(UUID uuid, String name) {
        GuiItemBuilder builder = new GuiItemBuilder(Items.PLAYER_HEAD);
        if (uuid != null && name != null) {
            builder.stack.set(
                DataComponents.PROFILE,
                new ResolvableProfile(new GameProfile(uuid, name))
            );
        }
        return builder;
    }

    /** Set the custom display name using a plain string. */
    public GuiItemBuilder name(String text) {
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(text));
        return this;
    }

    /** Set the custom display name using a pre-built {@link Component} (e.g. with formatting/colours). */
    public GuiItemBuilder name(Component component) {
        stack.set(DataComponents.CUSTOM_NAME, component);
        return this;
    }

    /** Append lore lines from plain strings. */
    public GuiItemBuilder lore(String... lines) {
        for (String line : lines) {
            loreLines.add(Component.literal(line));
        }
        return this;
    }

    /** Append multiple lore lines from plain strings. */
    public GuiItemBuilder lore(List<String> lines) {
        for (String line : lines) {
            loreLines.add(Component.literal(line));
        }
        return this;
    }

    /** Append lore lines from pre-built {@link Component}s (e.g. with formatting/colours). */
    public GuiItemBuilder loreComponents(List<Component> components) {
        loreLines.addAll(components);
        return this;
    }

    /** Finalise and return the completed {@link ItemStack}. */
    public ItemStack build() {
        if (!loreLines.isEmpty()) {
            // List.copyOf snapshots the lines, so later lore calls do not affect this build.
            stack.set(DataComponents.LORE, new ItemLore(List.copyOf(loreLines)));
        }
        // A copy, so a later build from the same builder does not change this item.
        return stack.copy();
    }
}
