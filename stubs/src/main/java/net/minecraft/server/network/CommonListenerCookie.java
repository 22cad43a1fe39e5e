// Stand-in for Minecraft's CommonListenerCookie: the login details handed to a new player (none here).
package net.minecraft.server.network;

public class CommonListenerCookie {
}
