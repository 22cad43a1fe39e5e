// Stand-in for Minecraft's ParticleTypes: the particles the mod uses.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType HEART = new SimpleParticleType(ResourceLocation.withDefaultNamespace("heart"));

    private ParticleTypes() {}
}
