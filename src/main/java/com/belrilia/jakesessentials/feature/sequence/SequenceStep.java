/*
 * One step of a sequence as stored in JSON: either a command to run or a pause in seconds, with
 * the kind chosen by a type string.
 */
package com.belrilia.jakesessentials.feature.sequence;

public class SequenceStep {
    private String type; // "command", or "delay"/"wait"/"sleep"
    private String action; // command string
    private int seconds; // delay duration in seconds

    /**
     * Leaves every field unset; the getters below supply defaults for a missing type or action.
     */
    public SequenceStep() {
    }

    public SequenceStep(String type, String action, int seconds) {
        this.type = type;
        this.action = action;
        this.seconds = seconds;
    }

    public static SequenceStep command(String action) {
        return new SequenceStep("command", action, 0);
    }

    public static SequenceStep delay(int seconds) {
        return new SequenceStep("delay", null, seconds);
    }

    /**
     * A missing type reads as "command", and the type is lowercased, so "Delay" and "WAIT" both
     * count as delays in isDelay.
     */
    public String getType() {
        return type != null ? type.toLowerCase() : "command";
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAction() {
        return action != null ? action : "";
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public boolean isDelay() {
        String t = getType();
        return t.equals("delay") || t.equals("wait") || t.equals("sleep");
    }
}
