// Part of the stand-in for the Minecraft server.
package net.minecraft.network.protocol;

/** A packet for a listener of type T. */
public interface Packet<T> {
}
