// Stand-in for Minecraft's UserBanListEntry: one banned player, with an optional expiry.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Date;

public class UserBanListEntry {
    private final GameProfile user;
    private final Date created;
    private final String source;
    private final Date expires;
    private final String reason;

    public UserBanListEntry(GameProfile user, Date created, String source, Date expires, String reason) {
        this.user = user;
        this.created = created;
        this.source = source;
        this.expires = expires;
        this.reason = reason;
    }

    public GameProfile getUser() { return user; }
    public Date getCreated() { return created; }
    public String getSource() { return source; }
    public Date getExpires() { return expires; }
    public String getReason() { return reason; }

    /**
     * An expiry equal to now counts as expired here; Minecraft's expires.before(now) does not.
     */
    boolean hasExpired() { return expires != null && expires.getTime() <= System.currentTimeMillis(); }
}
