// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: removes entities from a client's world.
package net.minecraft.network.protocol.game;

import java.util.Arrays;

import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet {
    private final int[] entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) { this.entityIds = entityIds; }

    @Override
    public String toString() { return "ClientboundRemoveEntitiesPacket" + Arrays.toString(entityIds); }
}
