// Stand-in for Minecraft's LivingEntity: an entity with health.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public abstract class LivingEntity extends Entity {
    private float health = 20.0F;

    protected LivingEntity(ServerLevel level, UUID uuid) { super(level, uuid); }

    public float getHealth() { return health; }
    public float getMaxHealth() { return 20.0F; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }
    /**
     * A removed entity still counts as alive here, while the game's isAlive also requires
     * isRemoved() to be false.
     */
    public boolean isAlive() { return health > 0; }
}
