// Stand-in for Minecraft's CollisionContext: the entity context of a collision query (none here).
package net.minecraft.world.phys.shapes;

public final class CollisionContext {
    private static final CollisionContext EMPTY = new CollisionContext();

    public static CollisionContext empty() { return EMPTY; }
}
