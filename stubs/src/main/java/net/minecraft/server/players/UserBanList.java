// Stand-in for Minecraft's UserBanList: banned players by UUID, kept in banned-players.json of the run folder.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserBanList {
    /**
     * Dates are stored here as epoch milliseconds, and a missing expiry as null, whereas the
     * game's banned-players.json holds formatted date text and "forever", so the two file formats
     * don't match.
     */
    private record Stored(String uuid, String name, long created, String source, Long expires, String reason) {}

    private final Path file;
    private final Map<UUID, UserBanListEntry> entries = new LinkedHashMap<>();

    public UserBanList(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) {
                List<Stored> stored = new Gson().fromJson(Files.readString(file), new TypeToken<List<Stored>>() {}.getType());
                for (Stored s : stored) {
                    entries.put(UUID.fromString(s.uuid()), new UserBanListEntry(new GameProfile(UUID.fromString(s.uuid()), s.name()),
                            new Date(s.created()), s.source(), s.expires() == null ? null : new Date(s.expires()), s.reason()));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void add(UserBanListEntry entry) {
        entries.put(entry.getUser().getId(), entry);
        save();
    }

    public void remove(GameProfile profile) {
        if (entries.remove(profile.getId()) != null) save();
    }

    public UserBanListEntry get(GameProfile profile) {
        return entries.get(profile.getId());
    }

    public boolean isBanned(GameProfile profile) {
        if (entries.values().removeIf(UserBanListEntry::hasExpired)) save();
        return entries.containsKey(profile.getId());
    }

    private void save() {
        List<Stored> stored = new ArrayList<>();
        for (UserBanListEntry e : entries.values()) {
            stored.add(new Stored(e.getUser().getId().toString(), e.getUser().getName(), e.getCreated().getTime(), e.getSource(),
                    e.getExpires() == null ? null : e.getExpires().getTime(), e.getReason()));
        }
        try {
            Files.writeString(file, new Gson().toJson(stored));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
