// Stand-in for NeoForge's PermissionTypes: the boolean and integer node types.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionTypes {
    /**
     * NeoForge also defines STRING and COMPONENT types; only these two are here.
     */
    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>();
    public static final PermissionType<Integer> INTEGER = new PermissionType<>();

    private PermissionTypes() {
    }
}
