// Stand-in for NeoForge's UnregisteredPermissionException: thrown when a node was never gathered.
package net.neoforged.neoforge.server.permission.exceptions;

import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public class UnregisteredPermissionException extends IllegalArgumentException {
    public UnregisteredPermissionException(PermissionNode<?> node) {
        super("Permission node " + node.getNodeName() + " was not registered through PermissionGatherEvent.Nodes");
    }
}
