package com.belrilia.jakesessentials.util;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeHelper {
    /**
     * Exactly one number and one unit letter are accepted, so "1d12h" and "5 h" are rejected. Here
     * "m" means minutes, not months.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("^(\\d+)([shdmy])$");

    /**
     * Parses a user-friendly duration string into milliseconds
     * @param timeStr e.g. "30s", "5h", "1d", "2m", "1y"
     * @return milliseconds representing duration, or -1 if the format is invalid
     */
    public static long parseTimeToMs(String timeStr) {
        if (timeStr == null || timeStr.trim().isEmpty()) {
            return -1;
        }
        
        // Input is lowercased first, so "5H" is accepted.
        Matcher matcher = TIME_PATTERN.matcher(timeStr.trim().toLowerCase());
        if (!matcher.matches()) {
            return -1;
        }

        // Digits beyond long range are refused like any other invalid input.
        long amount;
        try {
            amount = Long.parseLong(matcher.group(1));
        } catch (NumberFormatException e) {
            return -1;
        }
        // "0s" matches the pattern but is rejected here.
        if (amount <= 0) {
            return -1;
        }

        String unit = matcher.group(2);
        return switch (unit) {
            case "s" -> TimeUnit.SECONDS.toMillis(amount);
            case "m" -> TimeUnit.MINUTES.toMillis(amount);
            case "h" -> TimeUnit.HOURS.toMillis(amount);
            case "d" -> TimeUnit.DAYS.toMillis(amount);
            // A year is 365 days: "1y" is 31,536,000,000 ms.
            case "y" -> TimeUnit.DAYS.toMillis(amount * 365);
            default -> -1;
        };
    }

    /**
     * Formats a duration in milliseconds into a readable string
     */
    public static String formatRemainingTime(long millis) {
        // Zero and negative durations both read "0 seconds".
        if (millis <= 0) return "0 seconds";

        // Each unit is counted before the remainders are taken. For example, 90,061,000 ms gives
        // "1 day 1 hour 1 minute 1 second". Sub-second remainders are dropped.
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        long years = days / 365;

        // Simple approximation for presentation
        seconds %= 60;
        minutes %= 60;
        hours %= 24;
        days %= 365;

        StringBuilder sb = new StringBuilder();
        if (years > 0) sb.append(years).append(years == 1 ? " year " : " years ");
        if (days > 0) sb.append(days).append(days == 1 ? " day " : " days ");
        if (hours > 0) sb.append(hours).append(hours == 1 ? " hour " : " hours ");
        if (minutes > 0) sb.append(minutes).append(minutes == 1 ? " minute " : " minutes ");
        // Seconds are also written when nothing else was, so 999 ms gives "0 seconds" and the
        // result is never empty.
        if (seconds > 0 || sb.isEmpty()) sb.append(seconds).append(seconds == 1 ? " second" : " seconds");

        // trim drops the trailing space after the last unit word.
        return sb.toString().trim();
    }
}
