/*
 * An immutable snapshot of a position, rotation and dimension, all set in the constructor. The
 * dimension is held as a typed level key rather than a string, so it can name a level directly.
 */
package com.belrilia.jakesessentials.feature.freeze;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The anchor a frozen player is held at. It is captured once and never changes; FreezeManager
 * drops it when the player is thawed.
 */
public class FrozenLocation {
    public final double x;
    public final double y;
    public final double z;
    public final float yaw;
    public final float pitch;
    public final ResourceKey<Level> dimension;

    public FrozenLocation(double x, double y, double z, float yaw, float pitch, ResourceKey<Level> dimension) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.dimension = dimension;
    }
}
