/*
 * Records who invited whom to which named party, timestamped at construction. isExpired compares
 * elapsed milliseconds strictly with the timeout, so an invite at exactly the timeout is still
 * valid.
 */
package com.belrilia.jakesessentials.feature.party;

import java.util.UUID;

public class PartyInvite {
    public final UUID inviter;
    public final String partyName;
    public final UUID targetPlayer;
    public final long timestamp;
    
    public PartyInvite(UUID inviter, String partyName, UUID targetPlayer) {
        this.inviter = inviter;
        this.partyName = partyName;
        this.targetPlayer = targetPlayer;
        this.timestamp = System.currentTimeMillis();
    }
    
    public boolean isExpired(long timeoutMs) {
        return System.currentTimeMillis() - this.timestamp > timeoutMs;
    }
}
