// Stand-in for Minecraft's ParticleOptions: what sendParticles is given (toString names the particle).
package net.minecraft.core.particles;

/**
 * Declares no methods, unlike the game's ParticleOptions.
 */
public interface ParticleOptions {
}
