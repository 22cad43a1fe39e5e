/*
 * Removes top-level commands from a Brigadier dispatcher by editing private maps of CommandNode
 * through reflection. The three fields are looked up once and cached in static fields. Each given
 * name is then deleted from all three of the root node's maps. Reflection problems are logged as a
 * warning instead of being thrown, so callers continue either way.
 */
package com.belrilia.jakesessentials.util;

import com.belrilia.jakesessentials.JakesEssentials;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;

public final class CommandUtil {

    private CommandUtil() {}

    /**
     * The three fields are assigned together, so only childrenField is tested to decide whether
     * lookup is still needed.
     */
    private static Field childrenField;
    private static Field literalsField;
    private static Field argumentsField;

    /**
     * Safely unregisters commands from a Brigadier dispatcher using reflection.
     *
     * @param dispatcher The server's command dispatcher.
     * @param commandNames The literal names of the commands to remove.
     */
    public static void unregisterCommands(CommandDispatcher<CommandSourceStack> dispatcher, String... commandNames) {
        if (dispatcher == null || commandNames == null) return;
        
        try {
            // Cache fields on first use for performance
            if (childrenField == null) {
                childrenField = CommandNode.class.getDeclaredField("children");
                childrenField.setAccessible(true);
                literalsField = CommandNode.class.getDeclaredField("literals");
                literalsField.setAccessible(true);
                argumentsField = CommandNode.class.getDeclaredField("arguments");
                argumentsField.setAccessible(true);
            }

            RootCommandNode<CommandSourceStack> root = dispatcher.getRoot();
            
            // Only the root node's maps are edited, so names must match top-level literals; nodes
            // nested under other commands are untouched.
            @SuppressWarnings("unchecked")
            Map<String, ?> children = (Map<String, ?>) childrenField.get(root);
            @SuppressWarnings("unchecked")
            Map<String, ?> literals = (Map<String, ?>) literalsField.get(root);
            @SuppressWarnings("unchecked")
            Map<String, ?> arguments = (Map<String, ?>) argumentsField.get(root);

            // A name that isn't registered is harmless, since removing an absent key from a map
            // changes nothing.
            for (String cmd : commandNames) {
                children.remove(cmd);
                literals.remove(cmd);
                arguments.remove(cmd);
            }
            
        } catch (Exception e) {
            // Catches failures such as a missing field or denied access, leaving the dispatcher as
            // it was for any names not yet removed.
            JakesEssentials.LOGGER.warn("Failed to unregister commands via reflection", e);
        }
    }
}
