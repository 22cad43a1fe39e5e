/*
 * Holds the marriage feature's state for a Minecraft server. Four collections are loaded lazily
 * from JSON and cached: marriages, engagements, queued offline messages, and the players who
 * turned proposals off. Each getter reads its file the first time it is called and then returns
 * the same mutable object, so callers change it in place and must call the matching save method to
 * persist it. In-memory maps track live proposals, ceremonies, teleport requests, divorce
 * confirmations, cooldowns (stored as end times in epoch milliseconds) and open shared chests. A
 * shared chest turns a marriage's stored items into a live container that writes itself back and
 * saves on every change.
 */
package com.belrilia.jakesessentials.feature.marriage;

import com.google.gson.reflect.TypeToken;
import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.JsonStorage;
import com.belrilia.jakesessentials.permission.Permissions;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class MarriageManager {
    /**
     * File names, each resolved inside the server data directory by getFilePath.
     */
    private static final String MARRIAGES_FILE = "marriages.json";
    private static final String ENGAGEMENTS_FILE = "engagements.json";
    private static final String NOTIFICATIONS_FILE = "pending_notifications.json";
    private static final String PREFERENCES_FILE = "proposal_preferences.json";

    /**
     * Null means not yet loaded. The first getter call fills each field, and nothing in this class
     * sets it back to null, so every later read comes from memory.
     */
    private static List<Marriage> cachedMarriages = null;
    private static List<Engagement> cachedEngagements = null;
    private static Map<UUID, List<PendingNotification>> cachedNotifications = null;
    /**
     * Players in this set have turned proposals off; a player who is absent has them enabled.
     */
    private static Set<UUID> proposalsDisabledPlayers = null;

    /**
     * These maps live only in memory, so their contents are gone after a restart. Concurrent maps
     * allow access without outside locking.
     */
    private static final Map<UUID, Proposal> ACTIVE_PROPOSALS = new ConcurrentHashMap<>();
    private static final Map<UUID, CeremonySession> ACTIVE_CEREMONIES = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> ACTIVE_TP_REQUESTS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> ACTIVE_DIVORCE_CONFIRMATIONS = new ConcurrentHashMap<>();
    /**
     * Values are absolute end times in epoch milliseconds, as written by setCooldown.
     */
    private static final Map<UUID, Long> HOME_COOLDOWNS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> TP_COOLDOWNS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> CHEST_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Keyed by the marriage key, so both partners who open the chest get the same container
     * instance.
     */
    private static final Map<String, SimpleContainer> ACTIVE_SHARED_CHESTS = new ConcurrentHashMap<>();

    /**
     * Holds the three players of a ceremony and whether each partner has accepted. Both flags
     * start false and change only through the setters.
     */
    public static class CeremonySession {
        private final ServerPlayer priest;
        private final ServerPlayer player1;
        private final ServerPlayer player2;
        private boolean p1Accepted = false;
        private boolean p2Accepted = false;

        public CeremonySession(ServerPlayer priest, ServerPlayer player1, ServerPlayer player2) {
            this.priest = priest;
            this.player1 = player1;
            this.player2 = player2;
        }

        public ServerPlayer getPriest() { return priest; }
        public ServerPlayer getPlayer1() { return player1; }
        public ServerPlayer getPlayer2() { return player2; }
        public boolean isP1Accepted() { return p1Accepted; }
        public boolean isP2Accepted() { return p2Accepted; }
        public void setP1Accepted(boolean accepted) { this.p1Accepted = accepted; }
        public void setP2Accepted(boolean accepted) { this.p2Accepted = accepted; }
    }

    private static Path getFilePath(MinecraftServer server, String fileName) {
        return JsonStorage.getServerDataDir(server).resolve(fileName);
    }

    /**
     * A null server, a missing file, or a read that falls back to null all cache a new empty list.
     * That empty list then sticks, so a later call with a server does not retry the file. Copying
     * into an ArrayList keeps the cached list mutable whatever the reader returned.
     */
    public static List<Marriage> getMarriages(MinecraftServer server) {
        if (cachedMarriages != null) return cachedMarriages;
        if (server != null) {
            Path file = getFilePath(server, MARRIAGES_FILE);
            if (Files.exists(file)) {
                Type type = new TypeToken<List<Marriage>>(){}.getType();
                List<Marriage> loaded = JsonStorage.read(file, type, () -> null);
                if (loaded != null) {
                    cachedMarriages = new ArrayList<>(loaded);
                    return cachedMarriages;
                }
            }
        }
        cachedMarriages = new ArrayList<>();
        return cachedMarriages;
    }

    /**
     * Does nothing before the first load or without a server; otherwise writes the whole cached
     * list.
     */
    public static void saveMarriages(MinecraftServer server) {
        if (cachedMarriages == null || server == null) return;
        JsonStorage.writeAtomic(getFilePath(server, MARRIAGES_FILE), cachedMarriages);
    }

    /**
     * Same load-once pattern as getMarriages: any failure to load leaves a cached empty list.
     */
    public static List<Engagement> getEngagements(MinecraftServer server) {
        if (cachedEngagements != null) return cachedEngagements;
        if (server != null) {
            Path file = getFilePath(server, ENGAGEMENTS_FILE);
            if (Files.exists(file)) {
                Type type = new TypeToken<List<Engagement>>(){}.getType();
                List<Engagement> loaded = JsonStorage.read(file, type, () -> null);
                if (loaded != null) {
                    cachedEngagements = new ArrayList<>(loaded);
                    return cachedEngagements;
                }
            }
        }
        cachedEngagements = new ArrayList<>();
        return cachedEngagements;
    }

    public static void saveEngagements(MinecraftServer server) {
        if (cachedEngagements == null || server == null) return;
        JsonStorage.writeAtomic(getFilePath(server, ENGAGEMENTS_FILE), cachedEngagements);
    }

    /**
     * Same load-once pattern. The HashMap copy makes the outer map mutable; the inner lists are
     * whatever the reader built.
     */
    public static Map<UUID, List<PendingNotification>> getNotifications(MinecraftServer server) {
        if (cachedNotifications != null) return cachedNotifications;
        if (server != null) {
            Path file = getFilePath(server, NOTIFICATIONS_FILE);
            if (Files.exists(file)) {
                Type type = new TypeToken<Map<UUID, List<PendingNotification>>>(){}.getType();
                Map<UUID, List<PendingNotification>> loaded = JsonStorage.read(file, type, () -> null);
                if (loaded != null) {
                    cachedNotifications = new HashMap<>(loaded);
                    return cachedNotifications;
                }
            }
        }
        cachedNotifications = new HashMap<>();
        return cachedNotifications;
    }

    public static void saveNotifications(MinecraftServer server) {
        if (cachedNotifications == null || server == null) return;
        JsonStorage.writeAtomic(getFilePath(server, NOTIFICATIONS_FILE), cachedNotifications);
    }

    /**
     * Creates the target's list on their first message, then saves the whole map at once so the
     * notification survives a restart before the target logs in.
     */
    public static void queueOfflineNotification(MinecraftServer server, UUID targetUuid, String message) {
        Map<UUID, List<PendingNotification>> notifs = getNotifications(server);
        notifs.computeIfAbsent(targetUuid, k -> new ArrayList<>()).add(new PendingNotification(targetUuid, message));
        saveNotifications(server);
    }

    /**
     * Removes the player's whole list before sending, so each message is delivered only once. The
     * save runs only when something was actually removed. Ampersand codes become section-sign
     * formatting, for example "&aHi" becomes "§aHi".
     */
    public static void processOfflineNotifications(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        MinecraftServer server = player.getServer();
        Map<UUID, List<PendingNotification>> notifs = getNotifications(server);
        // Returns null when nothing is queued for this player.
        List<PendingNotification> playerNotifs = notifs.remove(player.getUUID());

        if (playerNotifs != null && !playerNotifs.isEmpty()) {
            saveNotifications(server);
            for (PendingNotification notif : playerNotifs) {
                player.sendSystemMessage(Component.literal(notif.getMessage().replace('&', '§')));
            }
        }
    }

    public static Set<UUID> getPreferences(MinecraftServer server) {
        if (proposalsDisabledPlayers != null) return proposalsDisabledPlayers;
        if (server != null) {
            Path file = getFilePath(server, PREFERENCES_FILE);
            if (Files.exists(file)) {
                Type type = new TypeToken<Set<UUID>>(){}.getType();
                Set<UUID> loaded = JsonStorage.read(file, type, () -> null);
                if (loaded != null) {
                    proposalsDisabledPlayers = new HashSet<>(loaded);
                    return proposalsDisabledPlayers;
                }
            }
        }
        proposalsDisabledPlayers = new HashSet<>();
        return proposalsDisabledPlayers;
    }

    public static void savePreferences(MinecraftServer server) {
        if (proposalsDisabledPlayers == null || server == null) return;
        JsonStorage.writeAtomic(getFilePath(server, PREFERENCES_FILE), proposalsDisabledPlayers);
    }

    /**
     * Flips the player's membership in the opt-out set and saves. Returns true when proposals are
     * now enabled; for example, a player not yet in the set is added and gets false. The player
     * must not be null.
     */
    public static boolean toggleProposals(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        Set<UUID> prefs = getPreferences(server);
        boolean disabled;
        if (prefs.contains(player.getUUID())) {
            prefs.remove(player.getUUID());
            disabled = false;
        } else {
            prefs.add(player.getUUID());
            disabled = true;
        }
        savePreferences(server);
        return !disabled;
    }

    /**
     * A null player or server counts as proposals enabled.
     */
    public static boolean hasProposalsDisabled(ServerPlayer player) {
        if (player == null || player.getServer() == null) return false;
        return getPreferences(player.getServer()).contains(player.getUUID());
    }

    /**
     * Linear scan that returns the first marriage listing the player as a partner, or null.
     */
    public static Marriage getMarriage(MinecraftServer server, UUID playerUuid) {
        if (playerUuid == null) return null;
        for (Marriage marriage : getMarriages(server)) {
            if (marriage.isPartner(playerUuid)) return marriage;
        }
        return null;
    }

    /**
     * Linear scan that returns the first engagement including the player, or null.
     */
    public static Engagement getEngagement(MinecraftServer server, UUID playerUuid) {
        if (playerUuid == null) return null;
        for (Engagement engagement : getEngagements(server)) {
            if (engagement.isEngaged(playerUuid)) return engagement;
        }
        return null;
    }

    public static boolean isMarried(MinecraftServer server, UUID playerUuid) {
        return getMarriage(server, playerUuid) != null;
    }

    public static boolean isEngaged(MinecraftServer server, UUID playerUuid) {
        return getEngagement(server, playerUuid) != null;
    }

    /**
     * Returns the live maps rather than copies; callers add and remove entries directly.
     */
    public static Map<UUID, Proposal> getActiveProposals() {
        return ACTIVE_PROPOSALS;
    }

    public static Map<UUID, CeremonySession> getActiveCeremonies() {
        return ACTIVE_CEREMONIES;
    }

    public static Map<UUID, UUID> getActiveTpRequests() {
        return ACTIVE_TP_REQUESTS;
    }

    public static Map<UUID, Long> getActiveDivorceConfirmations() {
        return ACTIVE_DIVORCE_CONFIRMATIONS;
    }

    public static boolean isPriest(ServerPlayer player) {
        if (player == null) return false;

        return Permissions.hasPermission(player, "jakesessentials.marriage.priest");
    }

    /**
     * Turns the stored end time into whole seconds left, truncating. For example, 2500 ms left
     * gives 2, and an end time already passed gives 0 instead of a negative number. Expired
     * entries are not removed here.
     */
    public static long getRemainingCooldown(UUID uuid, Map<UUID, Long> cooldownMap) {
        Long endTime = cooldownMap.get(uuid);
        if (endTime == null) return 0;
        long remaining = (endTime - System.currentTimeMillis()) / 1000;
        return Math.max(0, remaining);
    }

    /**
     * Zero or negative seconds leave any existing entry untouched. The 1000L keeps the math in
     * long, so a large seconds value cannot overflow int.
     */
    public static void setCooldown(UUID uuid, int seconds, Map<UUID, Long> cooldownMap) {
        if (seconds <= 0) return;
        cooldownMap.put(uuid, System.currentTimeMillis() + (seconds * 1000L));
    }

    public static Map<UUID, Long> getHomeCooldowns() { return HOME_COOLDOWNS; }
    public static Map<UUID, Long> getTpCooldowns() { return TP_COOLDOWNS; }
    public static Map<UUID, Long> getChestCooldowns() { return CHEST_COOLDOWNS; }
    /**
     * Dropping the cached container makes the next open rebuild it from the marriage's serialized
     * items.
     */
    public static void removeCachedChest(Marriage marriage) {
        if (marriage != null) ACTIVE_SHARED_CHESTS.remove(marriage.getMarriageKey());
    }

    public static void openSharedChestGUI(ServerPlayer player, Marriage marriage, boolean isAdminOverride) {
        MinecraftServer server = player.getServer();
        if (server == null) return;

        int chestSize = StaffHelperConfig.COMMON.marriageChestSize.get();
        // Only 27 (three rows) or 54 (six rows) is accepted; any other configured value falls back
        // to 27.
        if (chestSize != 27 && chestSize != 54) chestSize = 27;
        final int finalChestSize = chestSize;

        String marriageKey = marriage.getMarriageKey();
        SimpleContainer container = ACTIVE_SHARED_CHESTS.get(marriageKey);

        // Builds a new container when none is cached or the configured size has changed, reloading
        // the items from the marriage's stored data.
        if (container == null || container.getContainerSize() != finalChestSize) {
            container = new SimpleContainer(finalChestSize);
            NonNullList<ItemStack> items = marriage.deserializeChestItems(server.registryAccess(), finalChestSize);
            for (int i = 0; i < finalChestSize; i++) {
                container.setItem(i, items.get(i));
            }

            // On every container change, all slots are serialized back into the marriage and the
            // whole marriages file is saved.
            container.addListener(inv -> {
                NonNullList<ItemStack> updatedItems = NonNullList.withSize(finalChestSize, ItemStack.EMPTY);
                for (int slot = 0; slot < finalChestSize; slot++) {
                    updatedItems.set(slot, inv.getItem(slot));
                }
                marriage.serializeChestItems(server.registryAccess(), updatedItems);
                MarriageManager.saveMarriages(server);
            });

            // Caching here is what lets both partners see the same live items.
            ACTIVE_SHARED_CHESTS.put(marriageKey, container);
        }

        final SimpleContainer finalContainer = container;
        Component title = Component.literal("§dMarriage Chest: " + marriage.getPlayer1Name() + " & " + marriage.getPlayer2Name());
        MenuType<?> menuType = finalChestSize == 54 ? MenuType.GENERIC_9x6 : MenuType.GENERIC_9x3;

        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return title;
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player targetPlayer) {
                // The row count is size divided by 9: 27 gives 3 and 54 gives 6, matching the menu
                // type chosen above.
                return new ChestMenu(menuType, containerId, playerInventory, finalContainer, finalChestSize / 9);
            }
        });

        // The cooldown starts only after the menu opens. It is skipped for an admin override or a
        // holder of the bypass permission.
        if (!isAdminOverride && !Permissions.hasPermission(player, "jakesessentials.marriage.chest.bypasscooldown")) {
            setCooldown(player.getUUID(), StaffHelperConfig.COMMON.marryChestCooldownSeconds.get(), CHEST_COOLDOWNS);
        }

        player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageChestOpened));
    }
}
