/*
 * Holds who proposed to whom and when the offer lapses. The object never changes after
 * construction, and callers ask isExpired whether it still counts.
 */
package com.belrilia.jakesessentials.feature.marriage;

import java.util.UUID;

/**
 * A pending marriage proposal. Proposals exist only in memory, keyed by the target's UUID, and
 * lapse EXPIRY_MS after they are made, the same two minutes a /tpa request lasts.
 */
public class Proposal {
    private static final long EXPIRY_MS = 120000L; // 2 minutes

    private final UUID senderUuid;
    private final String senderName;
    private final UUID targetUuid;
    private final String targetName;
    private final long expiryTime;

    public Proposal(UUID senderUuid, String senderName, UUID targetUuid, String targetName) {
        this.senderUuid = senderUuid;
        this.senderName = senderName;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        // The expiry instant is fixed at creation. Proposing again replaces the entry and so
        // restarts the timer.
        this.expiryTime = System.currentTimeMillis() + EXPIRY_MS;
    }

    public UUID getSenderUuid() { return senderUuid; }
    public String getSenderName() { return senderName; }
    public UUID getTargetUuid() { return targetUuid; }
    public String getTargetName() { return targetName; }

    /**
     * Strictly after expiry, so a proposal is still valid at exactly its expiry millisecond.
     */
    public boolean isExpired() {
        // Example: a proposal made at 1000 ms gets expiryTime 121000; isExpired is false at 121000
        // and true from 121001 on.
        return System.currentTimeMillis() > expiryTime;
    }
}
