/*
 * Declares the mod's single common config spec and exposes each setting through a typed handle
 * that other code reads at runtime. The static initializer hands the Common constructor to
 * ModConfigSpec.Builder.configure, which runs that constructor against a fresh builder, builds the
 * spec, and returns the filled Common instance paired with the spec. register binds that spec to a
 * TOML file through the mod container, and from then on the handles report values from that file.
 * Inside the constructor, the order of push and pop calls decides which TOML section each entry
 * lands in, so moving a define call can change its path in the file.
 */
package com.belrilia.jakesessentials.config;

import com.belrilia.jakesessentials.ModConstants;

import java.util.List;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds the spec and its value handles as static singletons, so every caller shares the one Common
 * instance built when this class is first initialized.
 */
public class StaffHelperConfig {
    /**
     * COMMON and COMMON_SPEC come from the same configure call, so the handles in COMMON belong to
     * COMMON_SPEC and take their values from whatever file that spec is loaded from.
     */
    public static final Common COMMON;
    public static final ModConfigSpec COMMON_SPEC;

    static {
        // configure calls Common::new with the builder, so every define in the constructor runs
        // here. It then builds the spec from those definitions and returns the Common instance on
        // the left of the pair and the spec on the right.
        final Pair<Common, ModConfigSpec> specPair = new ModConfigSpec.Builder().configure(Common::new);
        COMMON_SPEC = specPair.getRight();
        COMMON = specPair.getLeft();
    }

    /**
     * Expects the container of this mod, normally passed in during mod construction, so the config
     * is registered before it is loaded.
     */
    public static void register(final ModContainer modContainer) {
        // The file name includes a subfolder, so the TOML is written inside a JakesEssentials
        // folder instead of at the top level of the common config location.
        modContainer.registerConfig(ModConfig.Type.COMMON, COMMON_SPEC, "JakesEssentials/jakesessentials.toml");
    }

    /**
     * Each field is final and assigned once in the constructor. Java rejects a constructor that
     * leaves a final field unassigned, so a new field needs its own define call, and where that
     * call sits among the push and pop calls fixes its section.
     */
    public static class Common {
        // Broadcasts
        public final ModConfigSpec.BooleanValue broadcastMutes;
        /**
         * Like broadcastMutes, this is a handle and not a plain boolean; callers read the current
         * value through get() each time they need it.
         */
        public final ModConfigSpec.BooleanValue broadcastWarnings;
        public final ModConfigSpec.BooleanValue broadcastFreezes;
        public final ModConfigSpec.BooleanValue broadcastKicks;
        public final ModConfigSpec.BooleanValue broadcastTempban;
        public final ModConfigSpec.BooleanValue broadcastBan;

        /**
         * Several Disabled fields are stored under shorter keys. For example, muteDisabled is
         * defined with the key mute inside the StaffHelper - DisabledCommands section, so the
         * field name does not appear in the file.
         */
        public final ModConfigSpec.BooleanValue muteDisabled;
        public final ModConfigSpec.BooleanValue warnDisabled;
        public final ModConfigSpec.BooleanValue nearDisabled;
        public final ModConfigSpec.BooleanValue vanishDisabled;
        public final ModConfigSpec.BooleanValue spectateDisabled;
        public final ModConfigSpec.BooleanValue sudoDisabled;
        public final ModConfigSpec.BooleanValue broadcastDisabled;
        public final ModConfigSpec.BooleanValue playBroadcastSound;
        /**
         * Defined with a String default, so the spec accepts any string here; the value is not
         * checked as a resource id at this point.
         */
        public final ModConfigSpec.ConfigValue<String> broadcastSoundResource;
        /**
         * Volume and pitch are bounded doubles; their ranges are set by the defineInRange calls in
         * the constructor.
         */
        public final ModConfigSpec.DoubleValue broadcastSoundVolume;
        public final ModConfigSpec.DoubleValue broadcastSoundPitch;

        public final ModConfigSpec.BooleanValue enderchestDisabled;

        /**
         * Bounded to whole days from 1 to 365, so retention can never be set to zero or a negative
         * number.
         */
        public final ModConfigSpec.IntValue logRetentionDays;

        public final ModConfigSpec.BooleanValue freezeDisabled;
        public final ModConfigSpec.BooleanValue tempbanDisabled;
        public final ModConfigSpec.BooleanValue unbanDisabled;
        public final ModConfigSpec.BooleanValue banDisabled;
        public final ModConfigSpec.BooleanValue kickDisabled;
        /**
         * Both hour values are IntValue handles bounded in the constructor.
         * defaultFreezeDurationHours is the only one whose range reaches below zero.
         */
        public final ModConfigSpec.IntValue warningDurationHours;
        public final ModConfigSpec.IntValue defaultFreezeDurationHours;

        public final ModConfigSpec.IntValue spawnWarmupSeconds;
        public final ModConfigSpec.IntValue spawnCooldownSeconds;
        public final ModConfigSpec.IntValue defaultWarpWarmupSeconds;
        public final ModConfigSpec.IntValue homeWarmupSeconds;
        public final ModConfigSpec.IntValue homeCooldownSeconds;
        public final ModConfigSpec.IntValue tpaWarmupSeconds;
        public final ModConfigSpec.IntValue tpaCooldownSeconds;
        public final ModConfigSpec.IntValue rtpWarmupSeconds;
        public final ModConfigSpec.IntValue feedCooldownSeconds;
        public final ModConfigSpec.IntValue healCooldownSeconds;
        public final ModConfigSpec.IntValue enderchestCooldownSeconds;

        public final ModConfigSpec.BooleanValue rulesDisabled;
        public final ModConfigSpec.BooleanValue spawnDisabled;
        public final ModConfigSpec.BooleanValue feedDisabled;
        public final ModConfigSpec.BooleanValue healDisabled;
        public final ModConfigSpec.BooleanValue flyDisabled;
        public final ModConfigSpec.BooleanValue tpaDisabled;
        public final ModConfigSpec.BooleanValue tpahereDisabled;
        public final ModConfigSpec.BooleanValue rtpDisabled;
        public final ModConfigSpec.BooleanValue disableFlyOnJoinWithoutPermission;
        public final ModConfigSpec.BooleanValue spawnNewPlayersAtSpawn;
        public final ModConfigSpec.BooleanValue enableFirstJoinMessage;
        public final ModConfigSpec.ConfigValue<String> firstJoinMessage;
        public final ModConfigSpec.BooleanValue enableJoinMessage;
        public final ModConfigSpec.ConfigValue<String> joinMessage;
        public final ModConfigSpec.BooleanValue enableLeaveMessage;
        public final ModConfigSpec.ConfigValue<String> leaveMessage;
        /**
         * Typed with a wildcard because defineList returns that shape; the element check in the
         * constructor lets only String entries through.
         */
        public final ModConfigSpec.ConfigValue<List<? extends String>> rtpAllowedDimensions;
        public final ModConfigSpec.BooleanValue rtpUseSpawnRange;
        public final ModConfigSpec.IntValue rtpSpawnRange;
        public final ModConfigSpec.IntValue rtpCooldownSeconds;
        public final ModConfigSpec.BooleanValue msgDisabled;
        public final ModConfigSpec.BooleanValue partyChatDisabled;
        public final ModConfigSpec.BooleanValue chatFormatDisabled;
        public final ModConfigSpec.BooleanValue nicknameDisabled;
        public final ModConfigSpec.ConfigValue<String> chatFormat;
        public final ModConfigSpec.BooleanValue enableTimestamp;
        public final ModConfigSpec.ConfigValue<String> timestampFormat;
        public final ModConfigSpec.BooleanValue allowReplyWhileMuted;
        public final ModConfigSpec.BooleanValue warpDisabled;
        public final ModConfigSpec.BooleanValue setwarpDisabled;
        public final ModConfigSpec.BooleanValue delwarpDisabled;
        public final ModConfigSpec.BooleanValue warpsDisabled;
        public final ModConfigSpec.BooleanValue listwarpsDisabled;
        public final ModConfigSpec.IntValue defaultWarpCooldownSeconds;
        
        public final ModConfigSpec.BooleanValue homeDisabled;
        public final ModConfigSpec.BooleanValue sethomeDisabled;
        public final ModConfigSpec.BooleanValue delhomeDisabled;
        public final ModConfigSpec.BooleanValue homesDisabled;
        public final ModConfigSpec.BooleanValue listhomesDisabled;

        public final ModConfigSpec.BooleanValue playerWarpDisabled;
        public final ModConfigSpec.BooleanValue sequenceDisabled;
        public final ModConfigSpec.IntValue playerWarpWarmupSeconds;
        public final ModConfigSpec.IntValue playerWarpCooldownSeconds;

        public final ModConfigSpec.BooleanValue marriageDisabled;
        public final ModConfigSpec.BooleanValue marriageChestDisabled;
        public final ModConfigSpec.BooleanValue marriageHomeDisabled;
        public final ModConfigSpec.BooleanValue marriageTpDisabled;
        public final ModConfigSpec.BooleanValue marriageTpRequireAcceptance;
        public final ModConfigSpec.IntValue marryHomeWarmupSeconds;
        public final ModConfigSpec.IntValue marryHomeCooldownSeconds;
        public final ModConfigSpec.IntValue marryTpWarmupSeconds;
        public final ModConfigSpec.IntValue marryTpCooldownSeconds;
        public final ModConfigSpec.IntValue marryChestCooldownSeconds;
        /**
         * Bounded from 9 to 54 by the range check. Any integer in that span passes, not only the
         * default of 27.
         */
        public final ModConfigSpec.IntValue marriageChestSize;
        public final ModConfigSpec.DoubleValue interactionDistance;
        public final ModConfigSpec.DoubleValue priestCeremonyDistance;
        public final ModConfigSpec.ConfigValue<String> kissSound;
        public final ModConfigSpec.ConfigValue<String> hugSound;
        
        public final ModConfigSpec.BooleanValue enableUpdateChecker;
        /**
         * Holds a string whose default comes from ModConstants.UPDATES_URL and not from a literal
         * in this file.
         */
        public final ModConfigSpec.ConfigValue<String> updateCheckerUrl;

        /**
         * Runs once, inside configure. Every define here registers a key under the sections
         * currently pushed and returns the handle stored in the matching field.
         */
        Common(ModConfigSpec.Builder builder) {
            // A comment given before a push applies to what is defined next, so this header
            // belongs to the first section opened below.
            builder.comment(
                    "=======================================================",
                    "  Jakes Essentials Config",
                    "Wiki: https://docs.example/wiki",
                    "=======================================================");
            // Section names with spaces and hyphens are valid TOML table names; in the file they
            // appear quoted.
            builder.push("StaffHelper - Broadcasts");
            
            // The key matches the field name here, so the entry's path is the section name
            // followed by broadcastMutes.
            broadcastMutes = builder.comment("If true, muting a player will broadcast a message to the entire server. Default: true")
                    .define("broadcastMutes", true);
                    
            broadcastWarnings = builder.comment("If true, warning a player will broadcast a message to the entire server. Default: false")
                    .define("broadcastWarnings", true);
                    
            broadcastFreezes = builder.comment("If true, freezing/unfreezing a player will broadcast a message to the entire server. Default: true")
                    .define("broadcastFreezes", false);
                    
            broadcastKicks = builder.comment("If true, kicking a player will broadcast a message to the entire server. Default: true")
                    .define("broadcastKicks", true);
                    
            // This broadcast sound entry and the three after it sit in the Broadcasts section,
            // even though they are declared lower down among the general fields.
            playBroadcastSound = builder.comment("If true, broadcasting a message via /broadcast will play a notification sound to all online players. Default: true")
                    .define("playBroadcastSound", true);

            broadcastSoundResource = builder.comment("The sound resource ID to play on broadcast. Default: minecraft:block.note_block.pling")
                    .define("broadcastSoundResource", "minecraft:block.note_block.pling");

            // defineInRange marks any value outside the bounds as invalid on load. For example, a
            // volume of 12.0 falls above the upper bound of 10.0 and is corrected by the spec.
            broadcastSoundVolume = builder.comment("Sound volume for broadcast notification. Default: 1.0")
                    .defineInRange("broadcastSoundVolume", 1.0, 0.0, 10.0);

            // Pitch is limited to 0.0 through 2.0, so a file value of 2.5 fails the range check.
            broadcastSoundPitch = builder.comment("Sound pitch for broadcast notification. Default: 1.0")
                    .defineInRange("broadcastSoundPitch", 1.0, 0.0, 2.0);

            // Closes Broadcasts. Without this pop, the next push would nest Bans inside Broadcasts
            // rather than placing it beside it.
            builder.pop();
            builder.push("StaffHelper - Bans");

            // The two ban broadcast flags are kept in their own Bans section, apart from the mute
            // and kick broadcast flags.
            broadcastTempban = builder.comment("If true, tempbanning a player will broadcast a message to the entire server. Default: true")
                    .define("broadcastTempban", true);

            broadcastBan = builder.comment("If true, permanently banning a player will broadcast a message to the entire server. Default: true")
                    .define("broadcastBan", true);

            builder.pop();
            builder.push("StaffHelper - General");

            // The upper bound of 87600 hours equals 3650 days. The lower bound of 1 means a
            // warning can never be set to expire at once.
            warningDurationHours = builder.comment("How long warning records are considered active/recent in hours. Default: 24")
                    .defineInRange("warningDurationHours", 24, 1, 87600);

            // The lower bound is -1 rather than 0, so the -1 default passes the range check. Any
            // value from -1 through 87600 is accepted, including 0.
            defaultFreezeDurationHours = builder.comment("The default duration for freezes in hours if no duration is specified. Use -1 for infinite. Default: -1")
                    .defineInRange("defaultFreezeDurationHours", -1, -1, 87600);

            logRetentionDays = builder.comment("Number of days audit logs are kept in serverconfig/JakesEssentials/Logs/. Default: 2")
                    .defineInRange("logRetentionDays", 2, 1, 365);

            // The upper bound of 86400 seconds is 24 hours. The same bound is used for every
            // warmup and cooldown in this section.
            spawnWarmupSeconds = builder.comment("Warmup duration in seconds before /spawn teleportation. Default: 5")
                    .defineInRange("spawnWarmupSeconds", 5, 0, 86400);

            // A lower bound of 0 lets cooldowns be switched off, and 0 is also the default here.
            spawnCooldownSeconds = builder.comment("Cooldown duration in seconds after successful /spawn teleportation. Default: 0")
                    .defineInRange("spawnCooldownSeconds", 0, 0, 86400);

            defaultWarpWarmupSeconds = builder.comment("Warmup duration in seconds before /warp teleportation. Default: 5")
                    .defineInRange("defaultWarpWarmupSeconds", 5, 0, 86400);

            homeWarmupSeconds = builder.comment("Warmup duration in seconds before /home teleportation. Default: 5")
                    .defineInRange("homeWarmupSeconds", 5, 0, 86400);

            homeCooldownSeconds = builder.comment("Cooldown duration in seconds after successful /home teleportation. Default: 0")
                    .defineInRange("homeCooldownSeconds", 0, 0, 86400);

            tpaWarmupSeconds = builder.comment("Warmup duration in seconds before /tpa teleportation. Default: 5")
                    .defineInRange("tpaWarmupSeconds", 5, 0, 86400);

            tpaCooldownSeconds = builder.comment("Cooldown duration in seconds after successful /tpa teleportation. Default: 0")
                    .defineInRange("tpaCooldownSeconds", 0, 0, 86400);

            rtpWarmupSeconds = builder.comment("Warmup duration in seconds before /rtp teleportation. Default: 5")
                    .defineInRange("rtpWarmupSeconds", 5, 0, 86400);

            feedCooldownSeconds = builder.comment("Cooldown duration in seconds after using /feed. Default: 0")
                    .defineInRange("feedCooldownSeconds", 0, 0, 86400);

            healCooldownSeconds = builder.comment("Cooldown duration in seconds after using /heal. Default: 0")
                    .defineInRange("healCooldownSeconds", 0, 0, 86400);

            enderchestCooldownSeconds = builder.comment("Cooldown duration in seconds after using /enderchest. Default: 0")
                    .defineInRange("enderchestCooldownSeconds", 0, 0, 86400);

            // Closes StaffHelper - General, so the command toggles that follow sit in their own
            // section.
            builder.pop();
            builder.push("StaffHelper - DisabledCommands");
            
            // The note is issued just before the first toggle of this section, the mute entry,
            // which also sets a comment of its own.
            builder.comment("=========================================================================================================",
                            " NOTE: Disabling a command here only disables its standalone root command (e.g. /mute, /kick).",
                            " The command can still be accessed via /staffhelper or /jakesessentials staffhelper if the player has permission.",
                            " Setting the permission node to false (or revoking it) is required to fully remove access.",
                            "=========================================================================================================");

            // The key is the bare command name mute. Renaming it changes the TOML path, and a
            // value already saved under the old key would no longer be read.
            muteDisabled = builder.comment("If true, the root /mute command will be disabled. Default: false")
                    .define("mute", false);

            warnDisabled = builder.comment("If true, the root /warn command will be disabled. Default: false")
                    .define("warn", false);

            nearDisabled = builder.comment("If true, the root /near command will be disabled. Default: false")
                    .define("near", false);

            vanishDisabled = builder.comment("If true, the root /vanish command will be disabled. Default: false")
                    .define("vanish", false);

            spectateDisabled = builder.comment("If true, the root /spectate command will be disabled. Default: false")
                    .define("spectate", false);

            sudoDisabled = builder.comment("If true, the root /sudo command will be disabled. Default: false")
                    .define("sudo", false);
                    
            enderchestDisabled = builder.comment("If true, the root /enderchest command will be disabled. Default: false")
                    .define("enderchest", false);

            // One flag covers both /broadcast and /bc, as its comment states, so the two names
            // cannot be toggled separately.
            broadcastDisabled = builder.comment("If true, the root /broadcast and /bc commands will be disabled. Default: false")
                    .define("broadcast", false);
                    
            freezeDisabled = builder.comment("If true, the root /freeze and /unfreeze commands will be disabled. Default: false")
                    .define("freeze", false);
                    
            tempbanDisabled = builder.comment("If true, the root /tempban command will be disabled. Default: false")
                    .define("tempban", false);
                    
            unbanDisabled = builder.comment("If true, the root /unban command will be disabled. Default: false")
                    .define("unban", false);
                    
            banDisabled = builder.comment("If true, the root /ban command will be disabled. Default: false")
                    .define("ban", false);
                    
            kickDisabled = builder.comment("If true, the root /kick command will be disabled. Default: false")
                    .define("kick", false);

            // Closes the StaffHelper command toggles before the General section opens.
            builder.pop();
            // General is a separate section from StaffHelper - General because the names differ;
            // entries with the same key in each would not clash.
            builder.push("General");

            spawnNewPlayersAtSpawn = builder.comment("If true, new players will spawn at the setspawn point. Default: true")
                    .define("spawnNewPlayersAtSpawn", true);

            // The third argument validates each list element. Only String objects pass, so a
            // number written into the list fails validation.
            rtpAllowedDimensions = builder.comment("List of dimensions allowed for RTP by default. Default: minecraft:overworld, minecraft:the_nether, minecraft:the_end")
                    .defineList("rtpAllowedDimensions", List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"), obj -> obj instanceof String);

            rtpUseSpawnRange = builder.comment("If true, RTP will search for a safe location within a specified range from spawn instead of the world border. Default: true")
                    .define("rtpUseSpawnRange", true);

            // Bounded from 10 to 10000000 blocks. The default of 50000 lies well inside that span.
            rtpSpawnRange = builder.comment("The maximum distance in blocks from the spawn point for RTP. Default: 50000")
                    .defineInRange("rtpSpawnRange", 50000, 10, 10000000);

            // A value of 0 is in range and switches the cooldown off. The default is 30 seconds.
            rtpCooldownSeconds = builder.comment("RTP cooldown in seconds. Use 0 to disable. Default: 30")
                    .defineInRange("rtpCooldownSeconds", 30, 0, 86400);

            // A plain flag with a false default, so nothing changes on join unless an operator
            // turns it on.
            disableFlyOnJoinWithoutPermission = builder.comment("If true, players with fly enabled who rejoin without permission will have their flight disabled. Default: false")
                    .define("disableFlyOnJoinWithoutPermission", false);


            enableFirstJoinMessage = builder.comment("If true, a message will be broadcast when a player joins the server for the first time. Default: true")
                    .define("enableFirstJoinMessage", true);

            // The message is stored as a raw string with the %player% token and & codes left in
            // place; this entry does no substitution itself.
            firstJoinMessage = builder.comment("The message to broadcast when a player joins for the first time. Use %player% for the player's name. Color codes supported via &. Default: &aWelcome &e%player% &ato the server!")
                    .define("firstJoinMessage", "&aWelcome &e%player% &ato the server!");

            enableJoinMessage = builder.comment("If true, a custom message will be broadcast when a player joins the server. Default: true")
                    .define("enableJoinMessage", true);

            joinMessage = builder.comment("The message to broadcast when a player joins. Use %player% for the player's name. Color codes supported via &. Default: &e%player% &ajoined the game")
                    .define("joinMessage", "&e%player% &ajoined the game");

            enableLeaveMessage = builder.comment("If true, a custom message will be broadcast when a player leaves the server. Default: true")
                    .define("enableLeaveMessage", true);

            leaveMessage = builder.comment("The message to broadcast when a player leaves. Use %player% for the player's name. Color codes supported via &. Default: &e%player% &cleft the game")
                    .define("leaveMessage", "&e%player% &cleft the game");

            // Stored in the General section, even though it concerns muting and not the
            // StaffHelper sections.
            allowReplyWhileMuted = builder.comment("If true, muted players will still be allowed to use /reply or /r. Default: true")
                    .define("allowReplyWhileMuted", true);

            // The default warp cooldown is 0 seconds, with the same 0 to 86400 range used
            // elsewhere; the warp warmup is set higher up in StaffHelper - General.
            defaultWarpCooldownSeconds = builder.comment("Default warp cooldown in seconds. Use 0 to disable. Default: 0")
                    .defineInRange("defaultWarpCooldownSeconds", 0, 0, 86400);

            builder.pop();
            // This section stays open until the final pop at the end of the constructor, so the
            // Marriage and Update Checker sections pushed later are nested inside it.
            builder.push("General - DisabledCommands");
            
            // Like the earlier note, this comment is issued just before the first toggle that
            // follows, here the rules entry.
            builder.comment("=========================================================================================================",
                            " NOTE: Disabling a command here only disables its standalone root command (e.g. /spawn, /home, /pw).",
                            " The command can still be accessed via /jakesessentials general if the player has permission.",
                            " Setting the permission node to false (or revoking it) is required to fully remove access.",
                            "=========================================================================================================");

            // The toggles from here on have no builder comment, so the file shows only the key and
            // its false default.
            rulesDisabled = builder.define("rules", false);
            spawnDisabled = builder.define("spawn", false);
            feedDisabled = builder.define("feed", false);
            healDisabled = builder.define("heal", false);
            flyDisabled = builder.define("fly", false);
            tpaDisabled = builder.define("tpa", false);
            tpahereDisabled = builder.define("tpahere", false);
            rtpDisabled = builder.define("rtp", false);
            msgDisabled = builder.define("msg", false);
            partyChatDisabled = builder.define("partychat", false);
            // Unlike its neighbours, this key keeps the Disabled suffix, so its TOML key is
            // chatFormatDisabled rather than a command name.
            chatFormatDisabled = builder.comment("If true, JakesEssentials custom chat formatting system will be disabled, allowing third-party chat mods to handle formatting. Default: false")
                    .define("chatFormatDisabled", false);
            // Stored under the key nickname, although the field is named nicknameDisabled.
            nicknameDisabled = builder.comment("If true, the root /nickname and /nick commands and custom nickname functionality will be fully disabled. Default: false")
                    .define("nickname", false);
                    
            // Stored as a template string; the placeholders in braces are kept as plain text in
            // the config.
            chatFormat = builder.comment("The format used for chat messages. Placeholders: {Time}, {Prefix}, {Name}, {Suffix}, {Message}. Default: \"{Time}{Prefix}{Name}{Suffix}: {Message}\"")
                    .define("chatFormat", "{Time}{Prefix}{Name}{Suffix}: {Message}");

            // The flag and the format pattern below are separate entries, so changing the pattern
            // has no visible effect while this flag is false.
            enableTimestamp = builder.comment("If true, the {Time} placeholder in chat format will be populated with the current time. Default: false")
                    .define("enableTimestamp", false);

            timestampFormat = builder.comment("The format for the {Time} placeholder in chat; text in single quotes is shown as is (e.g. \"'['HH:mm:ss'] '\" or \"'['HH:mm'] '\"). Default: \"'['HH:mm:ss'] '\"")
                    .define("timestampFormat", "'['HH:mm:ss'] '");

            // The five warp toggles each have their own key, so /warps and /listwarps can be
            // disabled on their own.
            warpDisabled = builder.define("warp", false);
            setwarpDisabled = builder.define("setwarp", false);
            delwarpDisabled = builder.define("delwarp", false);
            warpsDisabled = builder.define("warps", false);
            listwarpsDisabled = builder.define("listwarps", false);
            
            // The home toggles mirror the warp toggles one for one, with keys named after each
            // command.
            homeDisabled = builder.define("home", false);
            sethomeDisabled = builder.define("sethome", false);
            delhomeDisabled = builder.define("delhome", false);
            homesDisabled = builder.define("homes", false);
            listhomesDisabled = builder.define("listhomes", false);

            // These two keys keep the field names, playerWarpDisabled and sequenceDisabled, rather
            // than short command names.
            playerWarpDisabled = builder.define("playerWarpDisabled", false);
            sequenceDisabled = builder.define("sequenceDisabled", false);

            // Player warp timings are capped at 3600 seconds, which is one hour, a tighter bound
            // than the 86400 used for the other teleports.
            playerWarpWarmupSeconds = builder.comment("Default teleport warmup time in seconds for /pw tp. Default: 5")
                    .defineInRange("playerWarpWarmupSeconds", 5, 0, 3600);

            playerWarpCooldownSeconds = builder.comment("Default teleport cooldown time in seconds for /pw tp. Default: 0")
                    .defineInRange("playerWarpCooldownSeconds", 0, 0, 3600);

            // Opened while General - DisabledCommands is still open, so the full path of the first
            // entry is General - DisabledCommands, then Marriage, then marriageDisabled.
            builder.push("Marriage");
            marriageDisabled = builder.define("marriageDisabled", false);
            marriageChestDisabled = builder.define("marriageChestDisabled", false);
            marriageHomeDisabled = builder.define("marriageHomeDisabled", false);
            marriageTpDisabled = builder.define("marriageTpDisabled", false);
            // Defaults to false, as do the other four marriage flags.
            marriageTpRequireAcceptance = builder.define("marriageTpRequireAcceptance", false);
            // The warmups default to 3 seconds and the matching cooldowns to 60, all bounded from
            // 0 to 86400 seconds.
            marryHomeWarmupSeconds = builder.defineInRange("marryHomeWarmupSeconds", 3, 0, 86400);
            marryHomeCooldownSeconds = builder.defineInRange("marryHomeCooldownSeconds", 60, 0, 86400);
            marryTpWarmupSeconds = builder.defineInRange("marryTpWarmupSeconds", 3, 0, 86400);
            marryTpCooldownSeconds = builder.defineInRange("marryTpCooldownSeconds", 60, 0, 86400);
            marryChestCooldownSeconds = builder.defineInRange("marryChestCooldownSeconds", 10, 0, 86400);
            // Accepts any integer from 9 through 54, with 27 as the default.
            marriageChestSize = builder.defineInRange("marriageChestSize", 27, 9, 54);

            // Bounded from 1.0 to 64.0, so an interaction distance of 0 is rejected, while the
            // ceremony distance below may be 0.0.
            interactionDistance = builder.defineInRange("interactionDistance", 5.0, 1.0, 64.0);
            priestCeremonyDistance = builder.defineInRange("priestCeremonyDistance", 15.0, 0.0, 128.0);

            // Both sounds are kept as plain strings with resource-style defaults; they are not
            // checked as resource ids here.
            kissSound = builder.define("kissSound", "minecraft:entity.villager.yes");
            hugSound = builder.define("hugSound", "minecraft:entity.cat.purr");
            // Closes Marriage only; the enclosing General - DisabledCommands section is still
            // open.
            builder.pop();

            // Also nested inside General - DisabledCommands, because the final pop has not yet
            // run.
            builder.push("Update Checker");
            enableUpdateChecker = builder.define("enableUpdateChecker", true);
            // The default is taken from ModConstants when the spec is built, so changing that
            // constant changes the default written into new files.
            updateCheckerUrl = builder.define("updateCheckerUrl", ModConstants.UPDATES_URL);
            builder.pop();

            // Closes General - DisabledCommands, the last section still open. Keeping the pushes
            // and pops balanced ensures each section ends up at the intended depth.
            builder.pop();
        }
    }
}
