package com.belrilia.jakesessentials.util;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * Static factories for chat components that use '&' colour codes.
 */
public final class TextHelper {

    private TextHelper() {}

    /**
     * Translates Minecraft-style color/format codes prefixed with '&' into the
     * section-sign ('§') equivalents understood by the renderer.
     */
    public static String translateColors(String text) {
        // Every '&' is replaced, including ones not followed by a format code, so "A & B" becomes
        // "A § B". Null becomes "".
        return text == null ? "" : text.replace('&', '§');
    }

    /**
     * Creates a literal text component with '&' color codes translated.
     */
    public static MutableComponent literal(String text) {
        return Component.literal(translateColors(text));
    }

    /**
     * Creates a clickable text button that runs a command and shows a hover tooltip.
     *
     * @param label   the visible button text (e.g. "Ranks")
     * @param hover   the tooltip text shown on mouse hover (e.g. "Open ranks menu")
     * @param command the command to execute on click (e.g. "/ranks")
     */
    public static MutableComponent clickableButton(String label, String hover, String command) {
        // The label and hover text go through colour translation; the command string is passed
        // unchanged.
        return literal(label).withStyle(style -> style
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, literal(hover))));
    }

    /**
     * Creates a clickable text button that suggests a command in the chat bar.
     *
     * @param label   the visible button text
     * @param hover   the tooltip text
     * @param command the command to suggest on click
     */
    public static MutableComponent suggestButton(String label, String hover, String command) {
        // SUGGEST_COMMAND places the text in the chat bar without sending it.
        return literal(label).withStyle(style -> style
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, literal(hover))));
    }

    /**
     * Creates a clickable text button that opens a URL.
     *
     * @param label the visible button text
     * @param hover the tooltip text
     * @param url   the URL to open on click
     */
    public static MutableComponent urlButton(String label, String hover, String url) {
        // The URL is passed as given. Only the label and tooltip are colour-translated.
        return literal(label).withStyle(style -> style
                .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, literal(hover))));
    }
}
