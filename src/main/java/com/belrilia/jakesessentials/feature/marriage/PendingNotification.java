/*
 * Stores one queued message for an offline player. The two-argument constructor stamps the current
 * time, while the no-argument constructor leaves every field at its default.
 */
package com.belrilia.jakesessentials.feature.marriage;

import java.util.UUID;

public class PendingNotification {
    private UUID targetUuid;
    private String message;
    private long timestamp;

    public PendingNotification() {
    }

    public PendingNotification(UUID targetUuid, String message) {
        this.targetUuid = targetUuid;
        this.message = message;
        this.timestamp = System.currentTimeMillis();
    }

    public UUID getTargetUuid() { return targetUuid; }
    public String getMessage() { return message; }
    public long getTimestamp() { return timestamp; }
}
