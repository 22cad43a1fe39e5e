// Stand-in for Minecraft's Packet: something sent to a client; described in the output.
package net.minecraft.network.protocol;

public interface Packet {
}
