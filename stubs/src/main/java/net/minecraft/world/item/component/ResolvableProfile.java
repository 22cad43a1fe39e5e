// Stand-in for Minecraft's ResolvableProfile component: the game profile (UUID and name) a player head shows.
package net.minecraft.world.item.component;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public final class ResolvableProfile {
    private final GameProfile profile;

    public ResolvableProfile(GameProfile profile) { this.profile = profile; }

    public GameProfile gameProfile() { return profile; }
    public Optional<UUID> id() { return Optional.ofNullable(profile.getId()); }
    public Optional<String> name() { return Optional.ofNullable(profile.getName()); }

    @Override public boolean equals(Object o) {
        // Only id and name count here; Minecraft's record also compares the profile properties.
        return o instanceof ResolvableProfile p && Objects.equals(p.id(), id()) && Objects.equals(p.name(), name());
    }

    @Override public int hashCode() { return Objects.hash(id(), name()); }

    @Override public String toString() { return "ResolvableProfile[" + name().orElse("?") + " " + id().map(UUID::toString).orElse("-") + "]"; }
}
