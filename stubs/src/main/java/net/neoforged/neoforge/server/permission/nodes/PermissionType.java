// Stand-in for NeoForge's PermissionType: marks the value type a permission node answers with.
package net.neoforged.neoforge.server.permission.nodes;

/**
 * Holds nothing here, while NeoForge's type keeps a class token and a name.
 */
public final class PermissionType<T> {
    PermissionType() {
    }
}
