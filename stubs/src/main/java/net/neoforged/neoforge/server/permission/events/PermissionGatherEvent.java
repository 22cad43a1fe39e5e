// Stand-in for NeoForge's PermissionGatherEvent: Nodes collects the permission nodes mods register.
package net.neoforged.neoforge.server.permission.events;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/**
 * NeoForge also has a Handler subclass for choosing the permission handler; this stub has only
 * Nodes.
 */
public abstract class PermissionGatherEvent extends Event {

    public static class Nodes extends PermissionGatherEvent {
        private final Map<String, PermissionNode<?>> nodes = new LinkedHashMap<>();

        public Nodes() {
        }

        /** A node name registered twice is refused, as NeoForge does. */
        public void addNodes(PermissionNode<?>... toAdd) {
            for (PermissionNode<?> node : toAdd) {
                if (nodes.putIfAbsent(node.getNodeName(), node) != null) {
                    throw new IllegalArgumentException("Tried to register duplicate permission node " + node.getNodeName());
                }
            }
        }

        public Collection<PermissionNode<?>> getNodes() {
            return Collections.unmodifiableCollection(nodes.values());
        }
    }
}
