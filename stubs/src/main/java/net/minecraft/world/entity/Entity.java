// Stand-in for Minecraft's Entity: position, rotation, level, id, fire and motion.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid;
    protected ServerLevel level;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    public int tickCount;
    public boolean hurtMarked;
    private int remainingFireTicks;
    private boolean removed;

    protected Entity(ServerLevel level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public MinecraftServer getServer() { return level.getServer(); }
    public abstract Component getName();
    public Component getDisplayName() { return getName(); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public Vec3 position() { return new Vec3(x, y, z); }

    /** Moves the entity within its level without any event, as walking does. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public double distanceToSqr(double x, double y, double z) { return position().distanceToSqr(new Vec3(x, y, z)); }
    public double distanceToSqr(Entity other) { return position().distanceToSqr(other.position()); }

    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }

    public enum RemovalReason { UNLOADED_WITH_PLAYER }

    /** The entity left its level (a player: logged out); it is not added back. */
    public void setRemoved(RemovalReason reason) { removed = true; }
    public boolean isRemoved() { return removed; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    /**
     * This sets the count to 0 even when it is negative, whereas the game's clearFire keeps a
     * negative count by taking min(0, current).
     */
    public void clearFire() { remainingFireTicks = 0; }
}
