// Stand-in for Minecraft's ComponentContents: what a chat component itself holds (without its siblings).
package net.minecraft.network.chat;

/**
 * Declares text(), which the game's interface lacks.
 */
public interface ComponentContents {
    /** This node's own plain text (translations resolved), without siblings; § codes kept. */
    String text();
}
