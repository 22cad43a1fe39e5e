// Stand-in for NeoForge's PlayLevelSoundEvent: a sound about to be played in a level, cancellable, at an entity or a position.
package net.neoforged.neoforge.event;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayLevelSoundEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final SoundEvent sound;

    /** Source, volume and pitch are taken as the game passes them; no listener reads them. */
    protected PlayLevelSoundEvent(Level level, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Source, volume and pitch are dropped, and there are no setters; NeoForge's event exposes
        // them and lets listeners change the sound, source, volume and pitch.
        this.level = level;
        this.sound = sound;
    }

    public Level getLevel() {
        return level;
    }

    public SoundEvent getSound() {
        return sound;
    }

    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;

        public AtEntity(Level level, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
            super(level, sound, source, volume, pitch);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }

    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, SoundEvent sound, SoundSource source, float volume, float pitch) {
            super(level, sound, source, volume, pitch);
            this.position = position;
        }

        public Vec3 getPosition() {
            return position;
        }
    }
}
