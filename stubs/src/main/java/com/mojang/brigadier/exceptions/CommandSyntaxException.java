// Stand-in for brigadier's CommandSyntaxException: a checked error with a plain message and the input position.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    /**
     * Kept as a plain String here, unlike brigadier, where the exception is made from an exception
     * type and a Message and getRawMessage returns that Message.
     */
    private final String rawMessage;
    private final String input;
    private final int cursor;

    /** An error without a place in the input (e.g. "You must be a player"). */
    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /** An error at {@code cursor} in {@code input}; getMessage() then shows where. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message followed by " at position N: ...input<--[HERE]" when the place is known. */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }

    /** The plain message without the position. */
    public String getRawMessage() { return rawMessage; }

    /** Up to ten characters of input before the error, then "<--[HERE]"; null without a place. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        return (at > CONTEXT_AMOUNT ? "..." : "") + input.substring(Math.max(0, at - CONTEXT_AMOUNT), at) + "<--[HERE]";
    }

    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
