/*
 * Builds one NeoForge boolean permission node for each listed string in a static table, plus two
 * integer limit nodes, and hands them all to the gather event at start. Every player check funnels
 * into resolve. A registered node goes to the permission API, and any other string falls back to
 * the player's vanilla permission level. Command code calls the typed helpers (player, admin and
 * the named wrappers), so node strings stay in one place. The sequence checks also ask
 * SequenceManager at call time, so their answers follow whichever sequences are loaded.
 */
package com.belrilia.jakesessentials.permission;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.belrilia.jakesessentials.ModConstants;
import com.belrilia.jakesessentials.feature.sequence.SequenceDefinition;
import com.belrilia.jakesessentials.feature.sequence.SequenceManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * Permission checks for the whole mod. Nodes resolve through NeoForge's permission API, so a
 * permission mod plugged into it (LuckPerms) decides for players; without one, each node answers
 * with its default level. Sources that are not players (console, command blocks) are judged by
 * their own permission level.
 */
public final class Permissions {

    /**
     * Vanilla permission level 2. It is the default for every operator node, the level that earns
     * unlimited homes and warps, and the fallback for unregistered strings checked through
     * hasPermission.
     */
    private static final int OP_LEVEL = 2;
    /** Level of the server owner: the console, or an operator at level 4. */
    private static final int OWNER_LEVEL = 4;

    /**
     * The limits the two integer nodes below give to players under level 2 when nothing overrides
     * home.max or playerwarp.max.
     */
    private static final int DEFAULT_MAX_HOMES = 3;
    private static final int DEFAULT_MAX_PLAYER_WARPS = 3;

    /**
     * These are the strings the named helpers use. Each also appears in PLAYER_NODES or
     * ADMIN_NODES, and only that listing registers it; a string kept only here would be answered
     * by level in resolve.
     */
    private static final String HOME = "jakesessentials.home";
    private static final String SETHOME = "jakesessentials.sethome";
    private static final String PLAYERWARP = "jakesessentials.playerwarp";
    private static final String NICKNAME = "jakesessentials.nickname";
    private static final String NICKNAME_OTHERS = "jakesessentials.nickname.others";
    private static final String CHAT_COLOR = "jakesessentials.chat.color";
    private static final String ENDERCHEST = "jakesessentials.enderchest";
    private static final String BROADCAST = "jakesessentials.staffhelper.broadcast";
    private static final String SPECTATE = "jakesessentials.staffhelper.spectate";
    private static final String XRAY_TOGGLE = "jakesessentials.staffhelper.xray.toggle";
    private static final String XRAY_CHECK = "jakesessentials.staffhelper.xray.check";
    private static final String XRAY_ADMIN = "jakesessentials.staffhelper.xray.admin";
    private static final String SEQUENCE_RUN = "jakesessentials.sequence.run";
    private static final String SEQUENCE_STOP = "jakesessentials.sequence.stop";

    /** Nodes every player holds by default. */
    private static final List<String> PLAYER_NODES = List.of(
            HOME, SETHOME, PLAYERWARP, NICKNAME,
            "jakesessentials.msg", "jakesessentials.rules", "jakesessentials.spawn", "jakesessentials.rtp",
            "jakesessentials.tpa", "jakesessentials.tpahere", "jakesessentials.warp", "jakesessentials.warps",
            "jakesessentials.listwarps", "jakesessentials.partychat", "jakesessentials.marriage.use"
    );

    /** Nodes operators (level 2) hold by default. */
    private static final List<String> ADMIN_NODES = List.of(
            NICKNAME_OTHERS, CHAT_COLOR, ENDERCHEST, BROADCAST, SPECTATE, XRAY_TOGGLE, XRAY_CHECK, XRAY_ADMIN,
            "jakesessentials.reload", "jakesessentials.debug", "jakesessentials.others",
            "jakesessentials.fly", "jakesessentials.fly.others", "jakesessentials.fly.others.offline",
            "jakesessentials.feed", "jakesessentials.feed.others", "jakesessentials.heal", "jakesessentials.heal.others",
            "jakesessentials.spawn.others", "jakesessentials.setspawn", "jakesessentials.rtp.others", "jakesessentials.rtp.into",
            "jakesessentials.setwarp", "jakesessentials.delwarp",
            "jakesessentials.playerwarp.admin", "jakesessentials.playerwarp.del.others", "jakesessentials.playerwarp.tp.others",
            "jakesessentials.home.bypasscooldown", "jakesessentials.home.bypasswarmup",
            "jakesessentials.spawn.bypasscooldown", "jakesessentials.spawn.bypasswarmup",
            "jakesessentials.rtp.bypasscooldown", "jakesessentials.rtp.bypasswarmup",
            "jakesessentials.tpa.bypasscooldown", "jakesessentials.tpa.bypasswarmup",
            "jakesessentials.warp.bypasscooldown", "jakesessentials.warp.bypasswarmup",
            "jakesessentials.playerwarp.bypasscooldown", "jakesessentials.playerwarp.bypasswarmup",
            "jakesessentials.feed.bypasscooldown", "jakesessentials.heal.bypasscooldown",
            "jakesessentials.enderchest.bypasscooldown",
            "jakesessentials.marriage.priest", "jakesessentials.marriage.admin",
            "jakesessentials.marriage.chest.bypasscooldown", "jakesessentials.marriage.home.bypasscooldown",
            "jakesessentials.marriage.home.bypasswarmup", "jakesessentials.marriage.tp.bypasscooldown",
            "jakesessentials.marriage.tp.bypasswarmup",
            "jakesessentials.staffhelper.near", "jakesessentials.staffhelper.vanish", "jakesessentials.staffhelper.vanish.cansee",
            "jakesessentials.staffhelper.freeze", "jakesessentials.staffhelper.mute", "jakesessentials.staffhelper.unmute",
            "jakesessentials.staffhelper.warn", "jakesessentials.staffhelper.kick", "jakesessentials.staffhelper.tempban",
            "jakesessentials.staffhelper.ban", "jakesessentials.staffhelper.unban", "jakesessentials.staffhelper.sudo",
            "jakesessentials.staffhelper.invsee", "jakesessentials.staffhelper.invsee.edit",
            "jakesessentials.staffhelper.endersee", "jakesessentials.staffhelper.endersee.edit",
            "jakesessentials.staffhelper.player-info", "jakesessentials.staffhelper.punishment-history",
            "jakesessentials.staffhelper.punishment-history.clear", "jakesessentials.staffhelper.messagespy",
            SEQUENCE_RUN, SEQUENCE_STOP, "jakesessentials.sequence.setup", "jakesessentials.sequence.delete",
            "jakesessentials.sequence.list", "jakesessentials.sequence.reload", "jakesessentials.sequence.schedule"
    );

    /**
     * Keyed by the full dotted string, and resolve treats a missing key as an unregistered node.
     * LinkedHashMap keeps insertion order, so nodes are registered in list order.
     */
    private static final Map<String, PermissionNode<Boolean>> NODES = new LinkedHashMap<>();
    static {
        // Admin nodes are put second, so a string listed in both lists ends up with the operator
        // default.
        for (String node : PLAYER_NODES) NODES.put(node, booleanNode(node, 0));
        for (String node : ADMIN_NODES) NODES.put(node, booleanNode(node, OP_LEVEL));
    }

    // Integer.MAX_VALUE means unlimited, which is what operators get.
    private static final PermissionNode<Integer> MAX_HOMES = new PermissionNode<>(ModConstants.MODID, "home.max",
            PermissionTypes.INTEGER, (player, uuid, context) ->
                    player != null && player.hasPermissions(OP_LEVEL) ? Integer.MAX_VALUE : DEFAULT_MAX_HOMES);
    /**
     * When the resolver gets no player it answers the default of 3, never the unlimited value.
     */
    private static final PermissionNode<Integer> MAX_PLAYER_WARPS = new PermissionNode<>(ModConstants.MODID, "playerwarp.max",
            PermissionTypes.INTEGER, (player, uuid, context) ->
                    player != null && player.hasPermissions(OP_LEVEL) ? Integer.MAX_VALUE : DEFAULT_MAX_PLAYER_WARPS);

    private Permissions() {
    }

    /**
     * Registers every boolean node in the table and the two integer limits. A string missing from
     * NODES is never registered, so a check on it takes the level fallback in resolve.
     */
    public static void registerNodes(PermissionGatherEvent.Nodes event) {
        for (PermissionNode<Boolean> node : NODES.values()) event.addNodes(node);
        event.addNodes(MAX_HOMES, MAX_PLAYER_WARPS);
    }

    // ── Core checks ──────────────────────────────────────────────────────────

    /**
     * A player is answered by the permission API; any other source by fallbackLevel. A node that
     * is not registered answers with fallbackLevel, without the API.
     */
    public static boolean check(CommandSourceStack src, String node, int fallbackLevel) {
        ServerPlayer player = src.getPlayer();
        // Example: a non-player source at level 2 passes an admin check (fallback 2), one at level
        // 0 fails it, and no node is looked up either way.
        if (player == null) return src.hasPermission(fallbackLevel);
        return resolve(player, node, fallbackLevel);
    }

    /** A node every player holds by default. */
    public static boolean player(CommandSourceStack src, String node) {
        // Fallback 0 means every non-player source passes, and a string that is not registered is
        // granted to every player, except cooldown strings, which resolve turns off.
        return check(src, node, 0);
    }

    /** A node operators (level 2) hold by default. */
    public static boolean admin(CommandSourceStack src, String node) {
        // A non-player source, or a player checked on an unregistered string, needs level 2.
        return check(src, node, OP_LEVEL);
    }

    /** The console and other non-player sources pass. */
    public static boolean hasPermission(CommandSourceStack src, String node) {
        ServerPlayer player = src.getPlayer();
        // Unlike player() and admin(), this grants every non-player source whatever its level.
        return player == null || hasPermission(player, node);
    }

    /** Unregistered nodes default to operators. */
    public static boolean hasPermission(ServerPlayer player, String node) {
        // For a player this is exactly admin(); the two differ only in how they treat sources that
        // are not players.
        return resolve(player, node, OP_LEVEL);
    }

    public static boolean isDeveloperOrOwner(CommandSourceStack src) {
        ServerPlayer player = src.getPlayer();
        if (player == null) return src.hasPermission(OWNER_LEVEL);
        // Owner level 4, or the identity ModConstants recognises by UUID and name. No node is
        // consulted, so a permission mod can neither grant nor revoke this.
        return player.hasPermissions(OWNER_LEVEL) || ModConstants.isDeveloperIdentity(player.getUUID(), player.getName().getString());
    }

    public static PermissionNode<Boolean> getOrCreateDynamicNode(String node, boolean defaultAllowed) {
        PermissionNode<Boolean> registered = NODES.get(node);
        // For strings named at run time. It returns the registered node when the string is in the
        // table; otherwise it builds a new, unregistered node on every call, with level 0 or 2 as
        // its default.
        return registered != null ? registered : booleanNode(node, defaultAllowed ? 0 : OP_LEVEL);
    }

    public static int getMaxHomes(ServerPlayer player) {
        // Integer.MAX_VALUE stands for no cap. Callers should compare a count against the result
        // rather than add to it, since MAX_VALUE + 1 overflows to a negative number.
        return PermissionAPI.getPermission(player, MAX_HOMES);
    }

    public static int getMaxPlayerWarps(ServerPlayer player) {
        // Same rules as getMaxHomes, read from the player-warp limit node.
        return PermissionAPI.getPermission(player, MAX_PLAYER_WARPS);
    }

    // ── Named permissions ────────────────────────────────────────────────────

    public static boolean hasHomePermission(CommandSourceStack src) {
        // Each named helper uses player() or admin() to match the list its node sits in, so the
        // fallback for non-player sources agrees with the node's registered default.
        return player(src, HOME);
    }

    public static boolean hasSetHomePermission(CommandSourceStack src) {
        return player(src, SETHOME);
    }

    public static boolean hasPlayerWarpPermission(CommandSourceStack src) {
        return player(src, PLAYERWARP);
    }

    public static boolean hasNicknamePermission(CommandSourceStack src) {
        // Any player holds this by default; a non-player source always passes.
        return player(src, NICKNAME);
    }

    public static boolean hasNicknameOthersPermission(CommandSourceStack src) {
        // Changing another player's nickname needs level 2 by default, and so does a non-player
        // source.
        return admin(src, NICKNAME_OTHERS);
    }

    public static boolean hasChatColorPermission(ServerPlayer player) {
        // Takes a player rather than a source and skips check(); for a player the outcome is the
        // same as admin().
        return resolve(player, CHAT_COLOR, OP_LEVEL);
    }

    public static boolean hasBroadcastPermission(CommandSourceStack src) {
        return admin(src, BROADCAST);
    }

    public static boolean hasEnderchestPermission(CommandSourceStack src) {
        return admin(src, ENDERCHEST);
    }

    public static boolean hasSpectatePermission(CommandSourceStack src) {
        return admin(src, SPECTATE);
    }

    /** The /xray root is open to anyone holding one of its sub-permissions. */
    public static boolean hasXRayPermission(CommandSourceStack src) {
        // Each sub-check is an admin() call, so a non-player source at level 2 passes, and a
        // player needs at least one of the three nodes.
        return hasXRayTogglePermission(src) || hasXRayCheckPermission(src) || hasXRayAdminPermission(src);
    }

    public static boolean hasXRayTogglePermission(CommandSourceStack src) {
        return admin(src, XRAY_TOGGLE);
    }

    public static boolean hasXRayCheckPermission(CommandSourceStack src) {
        return admin(src, XRAY_CHECK);
    }

    public static boolean hasXRayAdminPermission(CommandSourceStack src) {
        return admin(src, XRAY_ADMIN);
    }

    /** Any sequence subcommand at all. */
    public static boolean hasAnySequencePermission(CommandSourceStack src) {
        // The run checks come first and may loop over every loaded sequence. Each admin subcommand
        // node follows, and the first one that passes wins.
        return hasAnySequenceRunPermission(src)
                || admin(src, SEQUENCE_STOP)
                || admin(src, "jakesessentials.sequence.setup")
                || admin(src, "jakesessentials.sequence.delete")
                || admin(src, "jakesessentials.sequence.list")
                || admin(src, "jakesessentials.sequence.reload")
                || admin(src, "jakesessentials.sequence.schedule");
    }

    public static boolean hasAnySequenceRunPermission(CommandSourceStack src) {
        // The general run node covers everything, so the loop over sequences is reached only
        // without it.
        if (admin(src, SEQUENCE_RUN)) return true;
        // Example: with sequences a and b loaded, a player holding only
        // jakesessentials.sequence.run.b fails the general node, fails for a and passes for b.
        // With no sequences loaded and no general node, the answer is false.
        for (String id : SequenceManager.getLoadedSequenceIds()) {
            if (hasSequenceRunPermission(src, id)) return true;
        }
        return false;
    }

    /**
     * The sequence's own permission (jakesessentials.sequence.run unless its file names another)
     * or the per-sequence node jakesessentials.sequence.run.<id>.
     */
    public static boolean hasSequenceRunPermission(CommandSourceStack src, String id) {
        SequenceDefinition def = SequenceManager.getSequence(id);
        // An unknown id (null definition) or a null or blank permission string falls back to the
        // general run node.
        String required = def != null && def.getPermission() != null && !def.getPermission().isBlank()
                ? def.getPermission() : SEQUENCE_RUN;
        // The id is lower-cased, so ids that differ only in case share one per-sequence node. A
        // string built here, like a custom permission named in a sequence file, is not in NODES,
        // so for players it is decided by level 2 in resolve.
        return admin(src, required) || admin(src, SEQUENCE_RUN + "." + id.toLowerCase());
    }

    /** The stop node, the per-sequence stop node, or the right to run that sequence. */
    public static boolean hasSequenceStopPermission(CommandSourceStack src, String id) {
        // Any right to run a sequence also grants stopping it, so holders of the general run node
        // can stop every sequence.
        return admin(src, SEQUENCE_STOP)
                || admin(src, SEQUENCE_STOP + "." + id.toLowerCase())
                || hasSequenceRunPermission(src, id);
    }

    // ── Internals ────────────────────────────────────────────────────────────

    private static boolean resolve(ServerPlayer player, String node, int fallbackLevel) {
        // The lookup uses the exact string, so a difference in case or spacing misses the table
        // and takes the level fallback below.
        PermissionNode<Boolean> permissionNode = NODES.get(node);
        // A registered node ignores fallbackLevel; its answer comes from the permission mod or
        // else from the node's own default resolver.
        if (permissionNode != null) return PermissionAPI.getPermission(player, permissionNode);
        // The permission API refuses nodes it was not given at start, so a node named at run time
        // (per dimension, per warp, per sequence) answers with its default level. Cooldown nodes
        // (jakesessentials.warp[.<name>].cooldown.<n>) are off, otherwise every player would get the
        // shortest listed cooldown.
        return !node.contains(".cooldown.") && player.hasPermissions(fallbackLevel);
    }

    /**
     * Builds the node object only. Nothing is registered here, and only nodes placed in NODES
     * reach the gather event.
     */
    private static PermissionNode<Boolean> booleanNode(String node, int level) {
        // "jakesessentials.home" is registered as mod id "jakesessentials", node "home".
        int dot = node.indexOf('.');
        // Only the first dot splits, so "jakesessentials.staffhelper.vanish" becomes node
        // "staffhelper.vanish". A string with no dot, or one starting with a dot, keeps the whole
        // string as the name under the mod's id.
        String modId = dot > 0 ? node.substring(0, dot) : ModConstants.MODID;
        String name = dot > 0 ? node.substring(dot + 1) : node;
        PermissionNode.PermissionResolver<Boolean> resolver;
        // Level 0 or below grants everyone, even when no player is given. Higher levels need a
        // player at that vanilla level, and a null player is refused.
        if (level <= 0) resolver = (player, uuid, context) -> true;
        else resolver = (player, uuid, context) -> player != null && player.hasPermissions(level);
        return new PermissionNode<>(modId, name, PermissionTypes.BOOLEAN, resolver);
    }
}
