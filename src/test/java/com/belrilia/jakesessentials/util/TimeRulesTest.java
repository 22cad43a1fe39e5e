/*
 * Calls TimeHelper and PlayerData directly, without a server, to pin down duration parsing,
 * duration formatting and mute expiry.
 */
package com.belrilia.jakesessentials.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.belrilia.jakesessentials.data.PlayerData;

/** The duration rules behind mute, freeze, tempban and punishment-history, and mute expiry. */
class TimeRulesTest {
    @Test
    void parsesOneNumberAndOneUnitAndRefusesTheRest() {
        // Units s, m, h, d and y are accepted in either case and surrounding spaces are trimmed; a
        // year is 365 days, 365 × 86,400,000 = 31,536,000,000 ms.
        assertEquals(30_000L, TimeHelper.parseTimeToMs("30s"));
        assertEquals(120_000L, TimeHelper.parseTimeToMs("2m"));
        assertEquals(18_000_000L, TimeHelper.parseTimeToMs("5H"));
        assertEquals(86_400_000L, TimeHelper.parseTimeToMs(" 1d "));
        assertEquals(31_536_000_000L, TimeHelper.parseTimeToMs("1y"));
        // Each refusal gives -1: missing input, an unknown unit, zero or negative amounts, a bare
        // number or unit, two units, an inner space, and a number too large to parse.
        for (String bad : new String[] {null, "", "5x", "0s", "-1s", "5", "h", "1d12h", "5 h", "99999999999999999999s"}) {
            assertEquals(-1L, TimeHelper.parseTimeToMs(bad), bad);
        }
    }

    @Test
    void formatsCompositeDurationsDroppingEmptyUnitsAndMilliseconds() {
        assertEquals("1 day 1 hour 1 minute 1 second", TimeHelper.formatRemainingTime(90_061_000L));
        // A year counts as 365 days, and the trailing 5,999 ms drops to 5 seconds because leftover
        // milliseconds are cut off, not rounded.
        assertEquals("2 years 3 days 5 seconds", TimeHelper.formatRemainingTime((2 * 365 + 3) * 86_400_000L + 5_999L));
        assertEquals("2 hours", TimeHelper.formatRemainingTime(7_200_000L));
        assertEquals("0 seconds", TimeHelper.formatRemainingTime(999L));
        assertEquals("0 seconds", TimeHelper.formatRemainingTime(0L));
        assertEquals("0 seconds", TimeHelper.formatRemainingTime(-5_000L));
    }

    @Test
    void muteLastsUntilItsDeadline() {
        PlayerData data = new PlayerData();
        assertFalse(data.isMuted());
        data.mutedUntil = System.currentTimeMillis() + 90_000L;
        assertTrue(data.isMuted());
        long left = data.getMuteTimeRemaining();
        assertTrue(left > 89_000L && left <= 90_000L, String.valueOf(left));
        // A deadline one millisecond past ends the mute, and the remaining time is clamped to 0
        // rather than going negative.
        data.mutedUntil = System.currentTimeMillis() - 1L;
        assertFalse(data.isMuted());
        assertEquals(0L, data.getMuteTimeRemaining());
    }
}
