// Stand-in for NeoForge's PermissionDynamicContext: extra context passed to a node's resolver (none is used here).
package net.neoforged.neoforge.server.permission.nodes;

/**
 * Empty in this stub; NeoForge's version carries a context key and its value.
 */
public final class PermissionDynamicContext<T> {
}
