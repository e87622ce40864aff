// Part of the stand-in for the Minecraft server.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;

/** A player's connection: it keeps every packet sent to it, in order, in sent. */
public class ServerGamePacketListenerImpl {
    public final List<Packet<?>> sent = new ArrayList<>();

    public void send(Packet<?> packet) {
        // Only records the packet, unlike the server, which writes it to the client.
        sent.add(packet);
    }
}
