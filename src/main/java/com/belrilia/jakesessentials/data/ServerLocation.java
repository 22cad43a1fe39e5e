/*
 * A plain holder of public, mutable fields with no logic; yaw and pitch are floats, like the
 * game's own entity rotation.
 */
package com.belrilia.jakesessentials.data;

/**
 * A stored position in a named dimension, as read by TeleportHelper. The dimension is a string
 * id such as "minecraft:overworld"; a null dimension makes the teleport fail rather than default
 * to the player's current level.
 */
public class ServerLocation {
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;
    public String dimension;
}
