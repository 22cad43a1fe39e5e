// Stand-in for Minecraft's GameType: the game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }

    public static GameType byName(String name) {
        // Unknown names throw here; Minecraft returns SURVIVAL.
        return valueOf(name.toUpperCase(java.util.Locale.ROOT));
    }
}
