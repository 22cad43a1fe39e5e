/*
 * Records two engaged players by UUID and name together with the creation time in epoch
 * milliseconds, and answers lookups keyed by one player's UUID: whether that UUID belongs to the
 * pair, and who the other member is.
 */
package com.belrilia.jakesessentials.feature.marriage;

import java.util.UUID;

public class Engagement {
    private UUID player1Uuid;
    private String player1Name;
    private UUID player2Uuid;
    private String player2Name;
    private long engagedAtTimestamp;

    /**
     * Leaves every field null and the timestamp at 0, so isEngaged and the partner lookups return
     * false or null for any UUID on such an instance.
     */
    public Engagement() {
    }

    public Engagement(UUID player1Uuid, String player1Name, UUID player2Uuid, String player2Name) {
        this.player1Uuid = player1Uuid;
        this.player1Name = player1Name;
        this.player2Uuid = player2Uuid;
        this.player2Name = player2Name;
        this.engagedAtTimestamp = System.currentTimeMillis();
    }

    public UUID getPlayer1Uuid() { return player1Uuid; }
    public String getPlayer1Name() { return player1Name; }
    public UUID getPlayer2Uuid() { return player2Uuid; }
    public String getPlayer2Name() { return player2Name; }
    public long getEngagedAtTimestamp() { return engagedAtTimestamp; }

    public boolean isEngaged(UUID playerUuid) {
        if (playerUuid == null) return false;
        return playerUuid.equals(player1Uuid) || playerUuid.equals(player2Uuid);
    }

    /**
     * Matches the player1 slot first, so if both slots hold the same UUID the result is
     * player2Uuid; a null or unmatched UUID yields null.
     */
    public UUID getPartnerUuid(UUID playerUuid) {
        if (playerUuid == null) return null;
        if (playerUuid.equals(player1Uuid)) {
            return player2Uuid;
        } else if (playerUuid.equals(player2Uuid)) {
            return player1Uuid;
        }
        return null;
    }

    /**
     * Uses the same slot order as getPartnerUuid, so the name returned always pairs with the UUID
     * that method would give.
     */
    public String getPartnerName(UUID playerUuid) {
        if (playerUuid == null) return null;
        if (playerUuid.equals(player1Uuid)) {
            return player2Name;
        } else if (playerUuid.equals(player2Uuid)) {
            return player1Name;
        }
        return null;
    }
}
