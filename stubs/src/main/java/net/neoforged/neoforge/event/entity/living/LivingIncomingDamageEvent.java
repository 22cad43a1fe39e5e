// Stand-in for NeoForge's LivingIncomingDamageEvent: an entity about to take damage, cancellable.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingIncomingDamageEvent extends Event implements ICancellableEvent {
    private final Entity entity;
    /**
     * No damage source or setAmount, unlike NeoForge's event.
     */
    private final float amount;

    public LivingIncomingDamageEvent(Entity entity, float amount) {
        this.entity = entity;
        this.amount = amount;
    }

    public Entity getEntity() {
        return entity;
    }

    public float getAmount() {
        return amount;
    }
}
