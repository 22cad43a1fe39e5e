// Stand-in for Minecraft's TagParser: reads the SNBT text that the tags here print back into tags.
package net.minecraft.nbt;

public class TagParser {
    private final String s;
    private int pos;

    private TagParser(String s) { this.s = s; }

    /** Parses one compound, e.g. {id:"minecraft:diamond",count:3}; malformed text throws IllegalArgumentException. */
    public static CompoundTag parseTag(String text) {
        // Malformed text throws IllegalArgumentException here, whereas the game's parseTag throws
        // CommandSyntaxException.
        TagParser p = new TagParser(text);
        p.skip();
        if (!p.peek('{')) throw p.error("Expected '{'");
        CompoundTag tag = p.readCompound();
        p.skip();
        if (p.pos < p.s.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private Tag readValue() {
        skip();
        if (peek('{')) return readCompound();
        if (peek('[')) return readList();
        if (peek('"') || peek('\'')) return StringTag.valueOf(readQuoted());
        String token = readUnquoted();
        if (token.isEmpty()) throw error("Expected value");
        // Only plain integers become numbers, so 1b, 2.5 or true stay strings here, while the game
        // reads them as byte, double and byte tags.
        if (token.matches("-?\\d+")) {
            try { return IntTag.valueOf(Integer.parseInt(token)); } catch (NumberFormatException ignored) { }
        }
        return StringTag.valueOf(token);
    }

    private CompoundTag readCompound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skip();
        if (peek('}')) { pos++; return tag; }
        while (true) {
            skip();
            String key = peek('"') || peek('\'') ? readQuoted() : readUnquoted();
            if (key.isEmpty()) throw error("Expected key");
            skip();
            expect(':');
            tag.put(key, readValue());
            skip();
            if (peek(',')) { pos++; continue; }
            expect('}');
            return tag;
        }
    }

    private Tag readList() {
        expect('[');
        skip();
        // Only the I; int array form is recognised, whereas the game also reads B; and L; arrays.
        if (s.startsWith("I;", pos)) {
            pos += 2;
            java.util.List<Integer> ints = new java.util.ArrayList<>();
            skip();
            if (!peek(']')) {
                while (true) {
                    skip();
                    String n = readUnquoted();
                    try { ints.add(Integer.parseInt(n)); } catch (NumberFormatException e) { throw error("Expected int"); }
                    skip();
                    if (peek(',')) { pos++; continue; }
                    break;
                }
            }
            expect(']');
            return new IntArrayTag(ints.stream().mapToInt(Integer::intValue).toArray());
        }
        ListTag list = new ListTag();
        if (peek(']')) { pos++; return list; }
        while (true) {
            list.add(readValue());
            skip();
            if (peek(',')) { pos++; continue; }
            expect(']');
            return list;
        }
    }

    private String readQuoted() {
        char q = s.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == '\\' && pos < s.length()) sb.append(s.charAt(pos++));
            else if (c == q) return sb.toString();
            else sb.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        int start = pos;
        while (pos < s.length() && "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_-.+".indexOf(s.charAt(pos)) >= 0) pos++;
        return s.substring(start, pos);
    }

    private void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }
    private boolean peek(char c) { return pos < s.length() && s.charAt(pos) == c; }
    private void expect(char c) { if (!peek(c)) throw error("Expected '" + c + "'"); pos++; }
    private IllegalArgumentException error(String msg) { return new IllegalArgumentException(msg + " at position " + pos + ": " + s); }
}
