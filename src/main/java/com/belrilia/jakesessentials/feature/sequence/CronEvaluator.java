/*
 * Decides whether a given minute fits a five-field cron expression, and how long it is until the
 * next minute that does. parse splits the text into five fields and turns each into a boolean
 * table indexed by value, so matching a time is a handful of array lookups. Parsed holds those
 * tables and the two flags that choose how the day fields combine. Both public methods parse
 * afresh on every call and keep no state between calls.
 */
package com.belrilia.jakesessentials.feature.sequence;

import com.belrilia.jakesessentials.util.TimeHelper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Evaluates five-field cron expressions: minute hour day-of-month month day-of-week. Each field
 * takes "*", a number, a range "a-b", or a comma list of these; any of them may end in "/n" to
 * take every n-th value ("a/n" runs from a to the end of the field). Day-of-week runs 0-7, with
 * both 0 and 7 meaning Sunday. As in the usual cron, when both day fields are restricted (neither
 * starts with "*"), a day matches if either of them matches. An expression that cannot be parsed
 * never matches.
 */
public final class CronEvaluator {
    /**
     * Lower and upper bounds for each field, in the expression's order: minute, hour, day of
     * month, month, day of week.
     */
    private static final int[] MIN = {0, 0, 1, 1, 0};
    private static final int[] MAX = {59, 23, 31, 12, 7};
    /**
     * Eight years covers the longest gap a valid expression can have, such as 29 February across
     * a century year that is not a leap year.
     */
    private static final int SEARCH_YEARS = 8;

    private CronEvaluator() {
    }

    /**
     * True if the minute that {@code now} falls in matches the expression. Seconds are ignored.
     * A null or malformed expression returns false rather than throwing.
     */
    public static boolean matches(String cron, LocalDateTime now) {
        Parsed parsed = parse(cron);
        if (parsed == null || now == null) return false;
        // The day check goes last because it is the only one that may combine two fields with
        // "or".
        return parsed.minutes[now.getMinute()]
                && parsed.hours[now.getHour()]
                && parsed.months[now.getMonthValue()]
                && parsed.dayMatches(now);
    }

    /**
     * Time from {@code now} until the start of the next matching minute after the current one,
     * written like "1 hour 5 minutes 30 seconds". A malformed expression, or one that never
     * matches (such as 31 February), gets a short notice instead.
     */
    public static String formatDurationUntilNextRun(String cron, LocalDateTime now) {
        Parsed parsed = parse(cron);
        if (parsed == null || now == null) return "Invalid cron expression";

        LocalDateTime limit = now.plusYears(SEARCH_YEARS);
        // The search starts at the next whole minute, so the current minute is never returned, and
        // seconds are dropped: 10:30:45 starts the search at 10:31:00.
        LocalDateTime t = now.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
        // Whole months, days and hours that cannot match are skipped at once, so the search
        // stays short even for rare expressions.
        while (t.isBefore(limit)) {
            if (!parsed.months[t.getMonthValue()]) {
                // Jumps to midnight on the first of the next month; the day is set to 1 before
                // adding the month, so 31 January does not first land on 28 February.
                t = t.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS).plusMonths(1);
            } else if (!parsed.dayMatches(t)) {
                t = t.truncatedTo(ChronoUnit.DAYS).plusDays(1);
            } else if (!parsed.hours[t.getHour()]) {
                t = t.truncatedTo(ChronoUnit.HOURS).plusHours(1);
            } else if (!parsed.minutes[t.getMinute()]) {
                // Only the minute moves by single steps, and an hour that passed the hour test has
                // at most 60 of them.
                t = t.plusMinutes(1);
            } else {
                // Example: "0 9 * * 1" asked on a Sunday at 10:30. t starts at 10:31, Sunday fails
                // the day test so t jumps to Monday 00:00, hours 0 to 8 are skipped one at a time,
                // and 09:00 matches, giving 22 hours 30 minutes.
                return TimeHelper.formatRemainingTime(Duration.between(now, t).toMillis());
            }
        }
        // Reached when no match exists within eight years, as for a day that never occurs in the
        // allowed months.
        return "Never";
    }

    /**
     * Returns null if the expression is malformed.
     */
    private static Parsed parse(String cron) {
        if (cron == null) return null;
        // Any run of whitespace separates fields, and trimming first stops leading spaces from
        // making an empty first field.
        String[] parts = cron.trim().split("\\s+");
        if (parts.length != 5) return null;
        boolean[][] fields = new boolean[5][];
        for (int i = 0; i < 5; i++) {
            fields[i] = parseField(parts[i], MIN[i], MAX[i]);
            if (fields[i] == null) return null;
        }
        // Sunday may be written 0 or 7; java.time numbers it 7.
        if (fields[4][0]) fields[4][7] = true;
        return new Parsed(fields, !parts[2].startsWith("*"), !parts[4].startsWith("*"));
    }

    /**
     * One table per field, indexed by value.
     */
    private static boolean[] parseField(String field, int min, int max) {
        // Sized max + 1 so each value indexes its own slot; for month and day of month, slot 0
        // stays false.
        boolean[] allowed = new boolean[max + 1];
        // The -1 limit keeps empty items, so "1,,2" or a trailing comma yields an empty item,
        // which parseNumber turns into -1 and the range test rejects.
        for (String item : field.split(",", -1)) {
            int step = 1;
            String range = item;
            int slash = item.indexOf('/');
            if (slash >= 0) {
                step = parseNumber(item.substring(slash + 1));
                range = item.substring(0, slash);
                // A step of zero, or step text that is not a number, gives 0 or -1 and rejects the
                // field, so the loop below always advances.
                if (step <= 0) return null;
            }

            int from;
            int to;
            if (range.equals("*")) {
                from = min;
                to = max;
            } else if (range.contains("-")) {
                // Splits at the first dash; extra dashes or a missing number become -1 and fail
                // the range test, as "1-2-3" and "5-" both do.
                int dash = range.indexOf('-');
                from = parseNumber(range.substring(0, dash));
                to = parseNumber(range.substring(dash + 1));
            } else {
                from = parseNumber(range);
                // A single number with a step runs to the field's end: "5/20" in the minute field
                // sets 5, 25 and 45.
                to = slash >= 0 ? max : from;
            }
            // This one test also catches bad numbers, since -1 is below every minimum or fails
            // from > to; a wrapping range such as "10-5" is rejected too.
            if (from < min || to > max || from > to) return null;

            for (int v = from; v <= to; v += step) {
                allowed[v] = true;
            }
        }
        return allowed;
    }

    /**
     * Returns -1 for anything but plain ASCII digits, which the range checks then reject.
     */
    private static int parseNumber(String s) {
        // At most four digits, so Integer.parseInt never overflows and never throws here.
        if (s.isEmpty() || s.length() > 4) return -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return -1;
        }
        return Integer.parseInt(s);
    }

    private static final class Parsed {
        final boolean[] minutes;
        final boolean[] hours;
        final boolean[] daysOfMonth;
        final boolean[] months;
        final boolean[] daysOfWeek;
        final boolean domRestricted;
        final boolean dowRestricted;

        Parsed(boolean[][] fields, boolean domRestricted, boolean dowRestricted) {
            this.minutes = fields[0];
            this.hours = fields[1];
            this.daysOfMonth = fields[2];
            this.months = fields[3];
            this.daysOfWeek = fields[4];
            this.domRestricted = domRestricted;
            this.dowRestricted = dowRestricted;
        }

        boolean dayMatches(LocalDateTime t) {
            boolean dom = daysOfMonth[t.getDayOfMonth()];
            // DayOfWeek values run from 1 for Monday to 7 for Sunday, so slot 0 is never read
            // here; parse copies it into slot 7.
            boolean dow = daysOfWeek[t.getDayOfWeek().getValue()];
            if (domRestricted && dowRestricted) return dom || dow;
            // When either field starts with "*", its table is all true, so the result is decided
            // by the other field alone.
            return dom && dow;
        }
    }
}
