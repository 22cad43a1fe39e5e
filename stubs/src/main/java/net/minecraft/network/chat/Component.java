// Stand-in for Minecraft's Component: a chat text node (contents + style) with child siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** Plain text of this node then all siblings in order; § codes in the text are kept. */
    default String getString() {
        StringBuilder out = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    /** Same contents, style and siblings, in a new mutable node. */
    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    /** Same contents only: no style, no siblings. */
    default MutableComponent plainCopy() {
        return new MutableComponent(getContents(), new ArrayList<>(), Style.EMPTY);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text), new ArrayList<>(), Style.EMPTY);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args), new ArrayList<>(), Style.EMPTY);
    }

    static MutableComponent empty() {
        return new MutableComponent(PlainTextContents.EMPTY, new ArrayList<>(), Style.EMPTY);
    }
}
