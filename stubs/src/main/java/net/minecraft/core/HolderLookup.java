// Stand-in for Minecraft's HolderLookup: the registry access handed to item saving/parsing (nothing to look up here).
package net.minecraft.core;

public interface HolderLookup {
    /**
     * Declares no lookup methods, unlike the game's Provider.
     */
    interface Provider {
        /** The one provider the stand-in server returns from MinecraftServer.registryAccess(). */
        Provider EMPTY = new Provider() {
            @Override public String toString() { return "HolderLookup.Provider.EMPTY"; }
        };
    }
}
