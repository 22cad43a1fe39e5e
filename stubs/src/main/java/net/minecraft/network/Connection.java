// Stand-in for Minecraft's Connection: the network link of a player (nothing travels here).
package net.minecraft.network;

/**
 * Empty here, unlike the game's Connection, which carries packets.
 */
public class Connection {
}
