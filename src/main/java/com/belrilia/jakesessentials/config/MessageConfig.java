/*
 * Holds the mod's configurable message texts as string entries of one common config file and turns
 * them into chat components. A static initializer runs the nested Common constructor against a
 * ModConfigSpec builder. That constructor declares each entry with a key and default text inside a
 * named section and keeps the returned handle in a field. The built spec and the Common instance
 * are then held as shared constants. register hands the spec to the mod container under a fixed
 * file name. Callers pass one of the Common handles to format or formatWithComponent, which read
 * its current text, fill in %key% placeholders from caller-supplied pairs, turn '&' into section
 * signs and wrap the result in a literal component.
 */
package com.belrilia.jakesessentials.config;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Used only through its static members; the two constants below are assigned once, while the class
 * is being initialized, and being final they never change afterwards.
 */
public class MessageConfig {
    /**
     * The instance built by configure; its fields are the handles that callers pass to format and
     * formatWithComponent, one per message entry.
     */
    public static final Common COMMON;
    /**
     * Built in the same builder pass that filled COMMON, so every handle in COMMON belongs to this
     * spec; this is the object register hands to the mod container.
     */
    public static final ModConfigSpec COMMON_SPEC;

    static {
        // configure calls Common's constructor with the builder, letting it define and group every
        // entry. It then builds the spec and returns the Common instance as the left element and
        // the spec as the right.
        Pair<Common, ModConfigSpec> specPair = new ModConfigSpec.Builder()
            .configure(Common::new);
        
        // Both constants come from the same pair, so the spec and the handles cannot get out of
        // step; the order of these two assignments does not matter.
        COMMON_SPEC = specPair.getRight();
        COMMON = specPair.getLeft();
    }

    /**
     * The COMMON type makes this one file for the whole game instance, read from the config
     * directory rather than stored per world.
     */
    public static void register(ModContainer modContainer) {
        // The file name includes a folder part, so the file sits in its own subfolder of the
        // config directory. Changing this string points the spec at a different file, and edits
        // made to the old one are then no longer read.
        modContainer.registerConfig(ModConfig.Type.COMMON, COMMON_SPEC, "JakesEssentials/messages.toml");
    }

    /**
     * Parses and formats a configurable message string, replacing both color codes (formatted with '&')
     * and dynamic placeholders (formatted as %key%).
     *
     * @param message      The configuration value representing the message string.
     * @param replacements Optional key-value pairs to replace placeholders (e.g. "%target%" followed by its value).
     * @return A Component representing the formatted message.
     */
    public static Component format(ModConfigSpec.ConfigValue<String> message, String... replacements) {
        // Reads the handle on every call instead of caching the text, so each message reflects
        // whatever value the config holds at that moment.
        String raw = message.get();
        // Guards the replace calls below, which would throw if called on a null string; a null
        // value is formatted like a message with no text.
        if (raw == null) {
            raw = "";
        }

        // A null array only arrives when a caller passes null explicitly; calling with no extra
        // arguments gives an empty array, and the loop then simply does not run.
        if (replacements != null) {
            // Walks key/value pairs by stepping two at a time, and the bound length - 1 means a
            // trailing key with no value is ignored. With three arguments, i = 0 handles the first
            // pair and i = 2 fails 2 < 2, so the third is dropped. With zero arguments the bound
            // is -1 and nothing runs.
            for (int i = 0; i < replacements.length - 1; i += 2) {
                // A pair with a null key or value is skipped rather than ending the loop, because
                // String.replace throws on a null argument; the remaining pairs are still applied.
                if (replacements[i] != null && replacements[i + 1] != null) {
                    // Replaces every occurrence, so a key used twice in one template, such as
                    // %max% in homeMaxLimitReached, is filled by a single pair. Pairs run in order
                    // on the running result, so a value that contains a later key is substituted
                    // again. With %target% -> %state% followed by %state% -> on, a template
                    // holding %target% ends up holding on. A placeholder with no matching pair
                    // stays in the text unchanged.
                    raw = raw.replace(replacements[i], replacements[i + 1]);
                }
            }
        }

        // Convert '&' color codes to Minecraft section-sign codes (§)
        String formatted = raw.replace('&', '§');

        // The section-sign codes stay embedded in one literal text rather than being split into
        // styled parts. The conversion ran after the substitutions, so an '&' inside a substituted
        // value is converted along with those in the template.
        return Component.literal(formatted);
    }

    /**
     * Parses and formats a configurable message string, replacing a target dynamic placeholder with a Component.
     *
     * @param message          The configuration value representing the message string.
     * @param target           The placeholder string (e.g. "%target%").
     * @param targetComponent  The Component to replace the target with.
     * @param otherReplacements Optional other key-value pairs for standard string replacements.
     * @return A Component representing the formatted message.
     */
    public static Component formatWithComponent(ModConfigSpec.ConfigValue<String> message, String target, Component targetComponent, String... otherReplacements) {
        // Same null guard, pair loop and '&' conversion as format; only the last step differs,
        // where a component built by the caller is spliced in place of one placeholder.
        String raw = message.get();
        if (raw == null) {
            raw = "";
        }

        // Pairs follow the same rules as in format: they are stepped two at a time, a dangling
        // last key is ignored and a pair with a null side is skipped. If a pair's key equals
        // target, that placeholder is replaced as text here, and the component is never inserted.
        if (otherReplacements != null) {
            for (int i = 0; i < otherReplacements.length - 1; i += 2) {
                if (otherReplacements[i] != null && otherReplacements[i + 1] != null) {
                    // Runs before the target search, so a substituted value that happens to
                    // contain the target text can become the match found below.
                    raw = raw.replace(otherReplacements[i], otherReplacements[i + 1]);
                }
            }
        }

        // Convert '&' color codes to Minecraft section-sign codes (§)
        String formatted = raw.replace('&', '§');

        // The search runs on the converted string, so a target containing '&' is never found, and
        // only the first occurrence counts. A null target makes indexOf throw.
        int idx = formatted.indexOf(target);
        // With no match the message comes back as plain text and targetComponent is dropped,
        // giving the same result as format called with the same message and pairs.
        if (idx < 0) {
            return Component.literal(formatted);
        }

        // Example: flyToggledOthers with target %target% and the pair %state% -> on becomes
        // '§aToggled flight mode for %target% to: on'. idx points at %target%, so before is
        // '§aToggled flight mode for '.
        String before = formatted.substring(0, idx);
        // Skips past the matched placeholder, so after is ' to: on' in the example. Any later copy
        // of the target stays inside after as literal text.
        String after = formatted.substring(idx + target.length());

        // Produces a parent literal with two siblings. targetComponent keeps the style and any
        // hover or click events it was built with, while the surrounding text stays as plain
        // literals with embedded section-sign codes.
        return Component.literal(before)
                .append(targetComponent)
                .append(Component.literal(after));
    }

    /**
     * One handle per message, each assigned in the constructor, which is where every entry's
     * section, key and default text are declared. The constructor needs the builder and is
     * package-private; the static initializer is where it runs.
     */
    public static class Common {
        // Flight messages
        public final ModConfigSpec.ConfigValue<String> flyEnabled;
        public final ModConfigSpec.ConfigValue<String> flyDisabled;
        public final ModConfigSpec.ConfigValue<String> flyEnabledStaff;
        public final ModConfigSpec.ConfigValue<String> flyDisabledStaff;
        public final ModConfigSpec.ConfigValue<String> flyToggledOthers;
        public final ModConfigSpec.ConfigValue<String> flyNoPermission;

        // Feed and Heal messages
        public final ModConfigSpec.ConfigValue<String> feedSelf;
        public final ModConfigSpec.ConfigValue<String> feedOthers;
        public final ModConfigSpec.ConfigValue<String> feedSuccess;
        public final ModConfigSpec.ConfigValue<String> healSelf;
        public final ModConfigSpec.ConfigValue<String> healOthers;
        public final ModConfigSpec.ConfigValue<String> healSuccess;

        // Spawn messages
        public final ModConfigSpec.ConfigValue<String> spawnTeleport;
        public final ModConfigSpec.ConfigValue<String> spawnTeleportOthers;
        public final ModConfigSpec.ConfigValue<String> spawnSuccessOthers;
        public final ModConfigSpec.ConfigValue<String> spawnNotSet;
        public final ModConfigSpec.ConfigValue<String> setSpawnSuccess;

        // Home messages
        public final ModConfigSpec.ConfigValue<String> homeDefaultSet;
        public final ModConfigSpec.ConfigValue<String> homeSet;
        public final ModConfigSpec.ConfigValue<String> homeTeleportDefault;
        public final ModConfigSpec.ConfigValue<String> homeTeleport;
        public final ModConfigSpec.ConfigValue<String> homeNotFound;
        public final ModConfigSpec.ConfigValue<String> homeNoDefaultSet;
        public final ModConfigSpec.ConfigValue<String> homeNoHomesSet;
        public final ModConfigSpec.ConfigValue<String> homeMaxLimitReached;
        public final ModConfigSpec.ConfigValue<String> homeDeleted;
        public final ModConfigSpec.ConfigValue<String> homeDefaultDeleted;

        // Warp messages
        public final ModConfigSpec.ConfigValue<String> warpTeleport;
        public final ModConfigSpec.ConfigValue<String> warpSet;
        public final ModConfigSpec.ConfigValue<String> warpDeleted;
        public final ModConfigSpec.ConfigValue<String> warpNotFound;

        // Player Warp messages
        public final ModConfigSpec.ConfigValue<String> pwSetSuccess;
        public final ModConfigSpec.ConfigValue<String> pwDelSuccess;
        public final ModConfigSpec.ConfigValue<String> pwTpSuccess;
        public final ModConfigSpec.ConfigValue<String> pwWarmupNotice;
        public final ModConfigSpec.ConfigValue<String> pwWarmupCancelled;
        public final ModConfigSpec.ConfigValue<String> pwCooldownNotice;
        public final ModConfigSpec.ConfigValue<String> pwMaxLimitReached;
        public final ModConfigSpec.ConfigValue<String> pwTrustAdded;
        public final ModConfigSpec.ConfigValue<String> pwTrustRemoved;

        // TPA messages
        public final ModConfigSpec.ConfigValue<String> tpaSent;
        public final ModConfigSpec.ConfigValue<String> tpaAccepted;
        public final ModConfigSpec.ConfigValue<String> tpaRejected;

        // Messaging / Mute messages
        public final ModConfigSpec.ConfigValue<String> msgMuted;

        // Nickname messages
        public final ModConfigSpec.ConfigValue<String> nicknameSetSelf;
        public final ModConfigSpec.ConfigValue<String> nicknameSetOthers;
        public final ModConfigSpec.ConfigValue<String> nicknameClearedSelf;
        public final ModConfigSpec.ConfigValue<String> nicknameClearedOthers;
        public final ModConfigSpec.ConfigValue<String> nicknameCurrentSelf;
        public final ModConfigSpec.ConfigValue<String> nicknameNoNickSelf;

        // Party Chat messages
        public final ModConfigSpec.ConfigValue<String> partyChatEnabled;
        public final ModConfigSpec.ConfigValue<String> partyChatDisabled;
        public final ModConfigSpec.ConfigValue<String> partyNotInParty;
        public final ModConfigSpec.ConfigValue<String> partyAlreadyInParty;
        public final ModConfigSpec.ConfigValue<String> partyCreated;
        public final ModConfigSpec.ConfigValue<String> partyNameExists;
        public final ModConfigSpec.ConfigValue<String> partyNotLeader;
        public final ModConfigSpec.ConfigValue<String> partyAlreadyMember;
        public final ModConfigSpec.ConfigValue<String> partyTargetInParty;
        public final ModConfigSpec.ConfigValue<String> partyInviteSent;
        public final ModConfigSpec.ConfigValue<String> partyInviteReceived;
        public final ModConfigSpec.ConfigValue<String> partyNoInvites;
        public final ModConfigSpec.ConfigValue<String> partyJoined;
        public final ModConfigSpec.ConfigValue<String> partyMemberJoined;
        public final ModConfigSpec.ConfigValue<String> partyInviteDenied;
        public final ModConfigSpec.ConfigValue<String> partyLeft;
        public final ModConfigSpec.ConfigValue<String> partyLeadershipTransferred;
        public final ModConfigSpec.ConfigValue<String> partyMemberLeft;
        public final ModConfigSpec.ConfigValue<String> partyKickedNotice;
        public final ModConfigSpec.ConfigValue<String> partyKickedBroadcast;
        public final ModConfigSpec.ConfigValue<String> partyDisbandedNotice;
        public final ModConfigSpec.ConfigValue<String> partyChatMessageFormat;

        // Freeze messages
        public final ModConfigSpec.ConfigValue<String> freezeTitleBar;
        public final ModConfigSpec.ConfigValue<String> freezeBroadcast;
        public final ModConfigSpec.ConfigValue<String> freezeNotice;
        public final ModConfigSpec.ConfigValue<String> unfreezeBroadcast;
        public final ModConfigSpec.ConfigValue<String> unfreezeNotice;

        // Vanish messages
        public final ModConfigSpec.ConfigValue<String> vanishEnabled;
        public final ModConfigSpec.ConfigValue<String> vanishDisabled;
        public final ModConfigSpec.ConfigValue<String> vanishActionBar;

        // Staff moderation messages
        public final ModConfigSpec.ConfigValue<String> muteBroadcast;
        public final ModConfigSpec.ConfigValue<String> unmuteBroadcast;
        public final ModConfigSpec.ConfigValue<String> warnBroadcast;
        public final ModConfigSpec.ConfigValue<String> kickBroadcast;
        public final ModConfigSpec.ConfigValue<String> banBroadcast;
        public final ModConfigSpec.ConfigValue<String> tempbanBroadcast;
        public final ModConfigSpec.ConfigValue<String> unbanBroadcast;

        // Warmup and Cooldown messages
        public final ModConfigSpec.ConfigValue<String> warmupNotice;
        public final ModConfigSpec.ConfigValue<String> warmupCancelledMove;
        public final ModConfigSpec.ConfigValue<String> warmupCancelledDamage;
        public final ModConfigSpec.ConfigValue<String> cooldownNotice;

        // Enderchest messages
        public final ModConfigSpec.ConfigValue<String> enderchestOpen;
        public final ModConfigSpec.ConfigValue<String> enderchestOthers;

        // Spectate messages
        public final ModConfigSpec.ConfigValue<String> spectateEnabled;
        public final ModConfigSpec.ConfigValue<String> spectateDisabled;

        // Sudo messages
        public final ModConfigSpec.ConfigValue<String> sudoExecuted;

        // Broadcast messages
        public final ModConfigSpec.ConfigValue<String> broadcastFormat;

        // Sequence messages
        public final ModConfigSpec.ConfigValue<String> sequenceStarted;
        public final ModConfigSpec.ConfigValue<String> sequenceStopped;
        public final ModConfigSpec.ConfigValue<String> sequenceStoppedAll;
        public final ModConfigSpec.ConfigValue<String> sequenceDeleted;
        public final ModConfigSpec.ConfigValue<String> sequenceNotFound;
        public final ModConfigSpec.ConfigValue<String> sequenceAlreadyRunning;
        public final ModConfigSpec.ConfigValue<String> sequenceNotRunning;
        public final ModConfigSpec.ConfigValue<String> sequenceReloaded;
        public final ModConfigSpec.ConfigValue<String> scheduleCreated;
        public final ModConfigSpec.ConfigValue<String> schedulePaused;
        public final ModConfigSpec.ConfigValue<String> schedulePausedAll;
        public final ModConfigSpec.ConfigValue<String> scheduleResumed;
        public final ModConfigSpec.ConfigValue<String> scheduleResumedAll;
        public final ModConfigSpec.ConfigValue<String> scheduleRemoved;
        public final ModConfigSpec.ConfigValue<String> scheduleNotFound;

        // Marriage messages
        public final ModConfigSpec.ConfigValue<String> marriageDisabled;
        public final ModConfigSpec.ConfigValue<String> marriageProposeSent;
        public final ModConfigSpec.ConfigValue<String> marriageProposeReceived;
        public final ModConfigSpec.ConfigValue<String> marriageAlreadyEngaged;
        public final ModConfigSpec.ConfigValue<String> marriageAlreadyMarried;
        public final ModConfigSpec.ConfigValue<String> marriageTargetEngaged;
        public final ModConfigSpec.ConfigValue<String> marriageTargetMarried;
        public final ModConfigSpec.ConfigValue<String> marriageProposalAccepted;
        public final ModConfigSpec.ConfigValue<String> marriageProposalRejected;
        public final ModConfigSpec.ConfigValue<String> marriageProposalsDisabled;
        public final ModConfigSpec.ConfigValue<String> marriageProposalsToggled;
        public final ModConfigSpec.ConfigValue<String> marriageEngagementCancelled;
        public final ModConfigSpec.ConfigValue<String> marriageCeremonyStarted;
        public final ModConfigSpec.ConfigValue<String> marriageCeremonyVowsPrompt;
        public final ModConfigSpec.ConfigValue<String> marriageCeremonyVowAccepted;
        public final ModConfigSpec.ConfigValue<String> marriageCeremonyVowRejected;
        public final ModConfigSpec.ConfigValue<String> marriageCeremonyCompleted;
        public final ModConfigSpec.ConfigValue<String> marriageNotNearCouple;
        public final ModConfigSpec.ConfigValue<String> marriageKissSelf;
        public final ModConfigSpec.ConfigValue<String> marriageKissPartner;
        public final ModConfigSpec.ConfigValue<String> marriageHugSelf;
        public final ModConfigSpec.ConfigValue<String> marriageHugPartner;
        public final ModConfigSpec.ConfigValue<String> marriageNotNearPartner;
        public final ModConfigSpec.ConfigValue<String> marriageGiftSent;
        public final ModConfigSpec.ConfigValue<String> marriageGiftReceived;
        public final ModConfigSpec.ConfigValue<String> marriageGiftNoItem;
        public final ModConfigSpec.ConfigValue<String> marriageGiftInventoryFull;
        public final ModConfigSpec.ConfigValue<String> marriageChestOpened;
        public final ModConfigSpec.ConfigValue<String> marriageChestCooldown;
        public final ModConfigSpec.ConfigValue<String> marriageChestNotEmptyDivorce;
        public final ModConfigSpec.ConfigValue<String> marriageHomeSet;
        public final ModConfigSpec.ConfigValue<String> marriageHomeTeleport;
        public final ModConfigSpec.ConfigValue<String> marriageHomeNotSet;
        public final ModConfigSpec.ConfigValue<String> marriageTpRequested;
        public final ModConfigSpec.ConfigValue<String> marriageTpReceived;
        public final ModConfigSpec.ConfigValue<String> marriageChatFormat;
        public final ModConfigSpec.ConfigValue<String> marriageDivorcedNotice;
        public final ModConfigSpec.ConfigValue<String> marriageDivorcedBroadcast;
        public final ModConfigSpec.ConfigValue<String> marriageDivorceOfflineNotice;
        public final ModConfigSpec.ConfigValue<String> marriageDivorceConfirmPrompt;
        public final ModConfigSpec.ConfigValue<String> marriageAdminForceMarried;
        public final ModConfigSpec.ConfigValue<String> marriageAdminForceDivorced;
        public final ModConfigSpec.ConfigValue<String> marriageAdminCheckFormat;
        /**
         * Every field here is final, so each one needs exactly one assignment in the constructor
         * below; adding a field without its define leaves it unassigned and the class will not
         * compile.
         */
        public final ModConfigSpec.ConfigValue<String> marriageAdminChestseeOpened;

        /**
         * Each push opens a named section and each pop closes it, so every entry defined between
         * them lands under that section in the file. A missing pop would nest all later sections
         * inside the one still open.
         */
        Common(ModConfigSpec.Builder builder) {
            // A comment set on the builder attaches to the next thing defined or pushed, which
            // here is the Flight Messages section.
            builder.comment("=======================================================",
                            "  Jakes Essentials Messages Config",
                            "  Supports color codes using '&' (e.g. &a, &c, &6, &l)",
                            "=======================================================");

            // Section names become table names in the TOML file. Renaming a section or a key moves
            // the entry, and a value already edited under the old name is then no longer read; the
            // default is used instead.
            builder.push("Flight Messages");
            // define takes a key and a default string. The default is written when the entry is
            // missing, and its type, String, is what the stored value is checked against.
            flyEnabled = builder.define("flyEnabled", "&aFlight mode: &aEnabled");
            flyDisabled = builder.define("flyDisabled", "&aFlight mode: &cDisabled");
            flyEnabledStaff = builder.define("flyEnabledStaff", "&aFlight mode: &aEnabled &aby staff member!");
            flyDisabledStaff = builder.define("flyDisabledStaff", "&aFlight mode: &cDisabled &aby staff member!");
            // %target% and %state% are filled as plain text. A caller wanting a styled player name
            // can pass %target% as the target of formatWithComponent and %state% as a pair.
            flyToggledOthers = builder.define("flyToggledOthers", "&aToggled flight mode for %target% to: %state%");
            flyNoPermission = builder.define("flyNoPermission", "&cYour flight has been disabled as you no longer have permission!");
            // Returns to the top level before the next push, so the sections are siblings rather
            // than nested inside each other.
            builder.pop();

            builder.push("Feed and Heal Messages");
            feedSelf = builder.define("feedSelf", "&aYou have been fed!");
            feedOthers = builder.define("feedOthers", "&aYou have been fed by a staff member!");
            // %count% comes from a pair such as %count% -> 3, giving '§aFed 3 players.';
            // healSuccess and spawnSuccessOthers take the same key.
            feedSuccess = builder.define("feedSuccess", "&aFed %count% players.");
            healSelf = builder.define("healSelf", "&aYou have been healed!");
            healOthers = builder.define("healOthers", "&aYou have been healed by a staff member!");
            healSuccess = builder.define("healSuccess", "&aHealed %count% players.");
            builder.pop();

            builder.push("Spawn Messages");
            spawnTeleport = builder.define("spawnTeleport", "&aTeleported to spawn!");
            spawnTeleportOthers = builder.define("spawnTeleportOthers", "&aYou have been teleported to spawn by a staff member!");
            spawnSuccessOthers = builder.define("spawnSuccessOthers", "&aTeleported %count% players to spawn!");
            // The command path in this text is only text; nothing here ties it to a registered
            // command.
            spawnNotSet = builder.define("spawnNotSet", "&cNo spawn point has been set yet! Use /jakesessentials general setspawn to set one.");
            setSpawnSuccess = builder.define("setSpawnSuccess", "&aSpawn point set at your current location!");
            builder.pop();

            builder.push("Home Messages");
            homeDefaultSet = builder.define("homeDefaultSet", "&aDefault home set at your current location!");
            // %home% appears once: the pair %home% -> base gives '§aHome 'base' set at your
            // current location!'.
            homeSet = builder.define("homeSet", "&aHome '%home%' set at your current location!");
            homeTeleportDefault = builder.define("homeTeleportDefault", "&aTeleported to your default home!");
            homeTeleport = builder.define("homeTeleport", "&aTeleported to home '%home%'!");
            homeNotFound = builder.define("homeNotFound", "&cHome '%home%' not found! Use /homes to view your homes.");
            homeNoDefaultSet = builder.define("homeNoDefaultSet", "&cNo default home set! Specify a home name: /home <name>.");
            homeNoHomesSet = builder.define("homeNoHomesSet", "&cYou have not set any homes yet! Use /sethome to set your default home.");
            // %max% occurs twice and one pair fills both: %max% -> 3 and %count% -> 3 give '§cYou
            // have reached your maximum home limit of 3! (3/3)'. pwMaxLimitReached uses the same
            // two keys.
            homeMaxLimitReached = builder.define("homeMaxLimitReached", "&cYou have reached your maximum home limit of %max%! (%count%/%max%)");
            homeDeleted = builder.define("homeDeleted", "&aHome '%home%' has been deleted.");
            homeDefaultDeleted = builder.define("homeDefaultDeleted", "&aDefault home has been deleted.");
            builder.pop();

            builder.push("Warp Messages");
            warpTeleport = builder.define("warpTeleport", "&aTeleported to warp '%warp%'!");
            warpSet = builder.define("warpSet", "&aWarp '%warp%' created at your current location.");
            warpDeleted = builder.define("warpDeleted", "&aWarp '%warp%' deleted successfully.");
            warpNotFound = builder.define("warpNotFound", "&cWarp '%warp%' does not exist.");
            builder.pop();

            builder.push("Player Warp Messages");
            // Several codes in one line switch color partway through: after conversion, §e colors
            // the warp name yellow and §a switches back to green for the rest.
            pwSetSuccess = builder.define("pwSetSuccess", "&aPlayer warp &e%warp% &ahas been set at your location!");
            pwDelSuccess = builder.define("pwDelSuccess", "&aPlayer warp &e%warp% &ahas been deleted.");
            pwTpSuccess = builder.define("pwTpSuccess", "&aTeleported to player warp: &e%warp%");
            // %seconds% is followed directly by a literal 's', so callers pass a bare number. With
            // %warp% -> mine and %seconds% -> 5 the text reads '...warp §emine §ain §e5s§a. Don't
            // move!'.
            pwWarmupNotice = builder.define("pwWarmupNotice", "&aTeleporting to warp &e%warp% &ain &e%seconds%s&a. Don't move!");
            pwWarmupCancelled = builder.define("pwWarmupCancelled", "&cTeleportation cancelled due to movement or damage!");
            pwCooldownNotice = builder.define("pwCooldownNotice", "&cYou must wait &e%seconds%s &cbefore using player warps again!");
            pwMaxLimitReached = builder.define("pwMaxLimitReached", "&cYou have reached your maximum player warp limit of %max%! (%count%/%max%)");
            pwTrustAdded = builder.define("pwTrustAdded", "&aGranted &e%target% &atrust access to warp &e%warp%");
            pwTrustRemoved = builder.define("pwTrustRemoved", "&aRemoved &e%target% &afrom trust list for warp &e%warp%");
            builder.pop();

            // The TPA entries and msgMuted share this one section, so msgMuted's key sits here in
            // the file even though its field is listed under its own heading above.
            builder.push("TPA and Messaging Messages");
            tpaSent = builder.define("tpaSent", "&aTeleport request sent to %target%.");
            tpaAccepted = builder.define("tpaAccepted", "&aTeleport request accepted.");
            tpaRejected = builder.define("tpaRejected", "&cTeleport request rejected.");
            // %time% is inserted exactly as the caller formats it; this template adds no unit of
            // its own.
            msgMuted = builder.define("msgMuted", "&cYou are muted! Time remaining: %time%");
            builder.pop();

            builder.push("Nickname Messages");
            // %nickname% is inserted before the '&' conversion, so color codes typed into a
            // nickname come out as section signs in this message.
            nicknameSetSelf = builder.define("nicknameSetSelf", "&aYour nickname has been set to: %nickname%");
            nicknameSetOthers = builder.define("nicknameSetOthers", "&aSet nickname for &e%target% &ato: %nickname%");
            nicknameClearedSelf = builder.define("nicknameClearedSelf", "&aYour nickname has been cleared.");
            nicknameClearedOthers = builder.define("nicknameClearedOthers", "&aCleared nickname for &e%target%&a.");
            nicknameCurrentSelf = builder.define("nicknameCurrentSelf", "&aYour nickname is currently: %nickname%");
            nicknameNoNickSelf = builder.define("nicknameNoNickSelf", "&cYou do not have a nickname set. Use &e/nickname <name>&c to set one.");
            builder.pop();

            builder.push("Party Chat Messages");
            partyChatEnabled = builder.define("partyChatEnabled", "&aParty chat mode: &aEnabled. Messages sent will now be sent to your party.");
            partyChatDisabled = builder.define("partyChatDisabled", "&cParty chat mode: &cDisabled. Messages sent will now be sent to public chat.");
            partyNotInParty = builder.define("partyNotInParty", "&cYou are not currently in a party.");
            partyAlreadyInParty = builder.define("partyAlreadyInParty", "&cYou are already in a party! Leave or disband your current party first.");
            partyCreated = builder.define("partyCreated", "&aParty &e%name% &acreated successfully!");
            partyNameExists = builder.define("partyNameExists", "&cA party with the name '%name%' already exists.");
            partyNotLeader = builder.define("partyNotLeader", "&cOnly the party leader can perform this action.");
            partyAlreadyMember = builder.define("partyAlreadyMember", "&e%player% &cis already in your party.");
            partyTargetInParty = builder.define("partyTargetInParty", "&e%player% &cis already in another party.");
            partyInviteSent = builder.define("partyInviteSent", "&aInvited &e%player% &ato your party.");
            // Needs both %inviter% and %party% pairs; if either is left out, its placeholder shows
            // up verbatim in the message.
            partyInviteReceived = builder.define("partyInviteReceived", "&e%inviter% &ainvited you to join party &e%party%&a!");
            partyNoInvites = builder.define("partyNoInvites", "&cYou have no pending party invitations.");
            partyJoined = builder.define("partyJoined", "&aJoined party &e%party%&a!");
            partyMemberJoined = builder.define("partyMemberJoined", "&e%player% &ajoined the party!");
            partyInviteDenied = builder.define("partyInviteDenied", "&cDenied party invitation for &e%party%&c.");
            partyLeft = builder.define("partyLeft", "&aYou left the party &e%party%&a.");
            // Takes two names of different roles, %oldleader% and %newleader%, which are separate
            // keys and each need their own pair.
            partyLeadershipTransferred = builder.define("partyLeadershipTransferred", "&e%oldleader% &7left the party. &e%newleader% &7is now the party leader.");
            partyMemberLeft = builder.define("partyMemberLeft", "&e%player% &7left the party.");
            partyKickedNotice = builder.define("partyKickedNotice", "&cYou were kicked from the party by &e%staff%&c.");
            partyKickedBroadcast = builder.define("partyKickedBroadcast", "&e%player% &7was kicked from the party by &e%staff%&7.");
            partyDisbandedNotice = builder.define("partyDisbandedNotice", "&cThe party &e%party% &cwas disbanded by &e%leader%&c.");
            // The codes ahead of each placeholder set the color of the inserted text: §e for the
            // player name, then §f for the colon and the message.
            partyChatMessageFormat = builder.define("partyChatMessageFormat", "&b[Party: %party%] &e%player%&f: %message%");
            builder.pop();

            builder.push("Freeze Messages");
            // Has no placeholders, so it can be passed to format with no pairs.
            freezeTitleBar = builder.define("freezeTitleBar", "&cYou are currently frozen by a staff member!");
            // %time% and %reason% each appear once; %target% can instead be the target of
            // formatWithComponent, with the other two passed as pairs.
            freezeBroadcast = builder.define("freezeBroadcast", "&c[StaffHelper] &e%target% &chas been frozen for &e%time% &cfor: &e%reason%");
            freezeNotice = builder.define("freezeNotice", "&cYou have been frozen for %time% for: &e%reason%");
            unfreezeBroadcast = builder.define("unfreezeBroadcast", "&a[StaffHelper] &e%target% &ahas been unfrozen");
            unfreezeNotice = builder.define("unfreezeNotice", "&aYou have been unfrozen!");
            builder.pop();

            builder.push("Vanish Messages");
            vanishEnabled = builder.define("vanishEnabled", "&aVanish enabled. You are now invisible.");
            vanishDisabled = builder.define("vanishDisabled", "&cVanish disabled. You are now visible.");
            vanishActionBar = builder.define("vanishActionBar", "&aYou are currently vanished.");
            builder.pop();

            builder.push("Staff Moderation Messages");
            // Uses %duration% where msgMuted uses %time%. The key has to match what each call
            // passes, since an unmatched key stays in the text unchanged.
            muteBroadcast = builder.define("muteBroadcast", "&c%target% has been muted by %staff% for %duration%! Reason: %reason%");
            unmuteBroadcast = builder.define("unmuteBroadcast", "&a%target% has been unmuted by %staff%.");
            warnBroadcast = builder.define("warnBroadcast", "&e%target% has been warned by %staff%! Reason: %reason%");
            kickBroadcast = builder.define("kickBroadcast", "&c%target% was kicked by %staff%! Reason: %reason%");
            banBroadcast = builder.define("banBroadcast", "&c%target% was permanently banned by %staff%! Reason: %reason%");
            tempbanBroadcast = builder.define("tempbanBroadcast", "&c%target% was tempbanned by %staff% for %duration%! Reason: %reason%");
            unbanBroadcast = builder.define("unbanBroadcast", "&a%target% was unbanned by %staff%.");
            builder.pop();

            builder.push("Warmup and Cooldown Messages");
            // %seconds% also appears in cooldownNotice; each message is formatted on its own, so
            // the same key can carry a different value in each.
            warmupNotice = builder.define("warmupNotice", "&eTeleporting in %seconds% seconds... Don't move!");
            warmupCancelledMove = builder.define("warmupCancelledMove", "&cTeleportation cancelled! You moved.");
            warmupCancelledDamage = builder.define("warmupCancelledDamage", "&cTeleportation cancelled! You took damage.");
            cooldownNotice = builder.define("cooldownNotice", "&cYou must wait %seconds%s before using this command again!");
            builder.pop();

            builder.push("Enderchest Messages");
            enderchestOpen = builder.define("enderchestOpen", "&aOpened Ender Chest.");
            enderchestOthers = builder.define("enderchestOthers", "&aOpened Ender Chest of &e%target%&a.");
            builder.pop();

            builder.push("Spectate Messages");
            spectateEnabled = builder.define("spectateEnabled", "&aEntered spectator mode.");
            // %mode% is filled by the caller as text, and the trailing &a makes the closing period
            // green again.
            spectateDisabled = builder.define("spectateDisabled", "&aRestored previous gamemode: &e%mode%&a.");
            builder.pop();

            builder.push("Sudo Messages");
            // &f before %command% makes the inserted command white, after the yellow target name.
            sudoExecuted = builder.define("sudoExecuted", "&aExecuted action as &e%target%&a: &f%command%");
            builder.pop();

            builder.push("Broadcast Messages");
            // The whole body of the broadcast goes in through %message%; the tag before it keeps
            // its own color.
            broadcastFormat = builder.define("broadcastFormat", "&d[Broadcast] &f%message%");
            builder.pop();

            builder.push("Sequence Messages");
            // Every sequence and schedule message identifies its subject through %id%;
            // scheduleCreated also needs %sequence% and %cron% pairs.
            sequenceStarted = builder.define("sequenceStarted", "&a[Sequence] Started sequence: &e%id%");
            sequenceStopped = builder.define("sequenceStopped", "&c[Sequence] Stopped sequence: &e%id%");
            sequenceStoppedAll = builder.define("sequenceStoppedAll", "&c[Sequence] Stopped ALL running sequences (%count% stopped).");
            sequenceDeleted = builder.define("sequenceDeleted", "&a[Sequence] Deleted sequence definition: &e%id%");
            sequenceNotFound = builder.define("sequenceNotFound", "&c[Sequence] Sequence not found: &e%id%");
            sequenceAlreadyRunning = builder.define("sequenceAlreadyRunning", "&c[Sequence] Sequence &e%id% &cis already running!");
            sequenceNotRunning = builder.define("sequenceNotRunning", "&c[Sequence] Sequence &e%id% &cis not running!");
            sequenceReloaded = builder.define("sequenceReloaded", "&a[Sequence] Sequence definitions reloaded. Loaded &e%count% &asequences.");
            // %cron% is inserted as text, so the expression appears exactly as the caller passes
            // it, inside the parentheses.
            scheduleCreated = builder.define("scheduleCreated", "&a[Sequence] Created schedule &e%id% &afor sequence &e%sequence% &a(&f%cron%&a)");
            schedulePaused = builder.define("schedulePaused", "&e[Sequence] Paused schedule: &e%id%");
            schedulePausedAll = builder.define("schedulePausedAll", "&e[Sequence] Paused ALL schedules (%count% updated).");
            scheduleResumed = builder.define("scheduleResumed", "&a[Sequence] Resumed schedule: &e%id%");
            scheduleResumedAll = builder.define("scheduleResumedAll", "&a[Sequence] Resumed ALL schedules (%count% updated).");
            scheduleRemoved = builder.define("scheduleRemoved", "&c[Sequence] Removed schedule: &e%id%");
            scheduleNotFound = builder.define("scheduleNotFound", "&c[Sequence] Schedule not found: &e%id%");
            builder.pop();

            builder.push("Marriage Messages");
            marriageDisabled = builder.define("marriageDisabled", "&cMarriage features are currently disabled on this server.");
            marriageProposeSent = builder.define("marriageProposeSent", "&aMarriage proposal sent to &e%target%&a!");
            marriageProposeReceived = builder.define("marriageProposeReceived", "&e%player% &ahas sent you a marriage proposal!");
            marriageAlreadyEngaged = builder.define("marriageAlreadyEngaged", "&cYou are already engaged! Cancel your engagement first.");
            marriageAlreadyMarried = builder.define("marriageAlreadyMarried", "&cYou are already married!");
            marriageTargetEngaged = builder.define("marriageTargetEngaged", "&e%target% &cis already engaged to someone else.");
            marriageTargetMarried = builder.define("marriageTargetMarried", "&e%target% &cis already married.");
            marriageProposalAccepted = builder.define("marriageProposalAccepted", "&aCongratulations! &e%player% &aaccepted your proposal. You are now engaged!");
            marriageProposalRejected = builder.define("marriageProposalRejected", "&c%player% &crejected your marriage proposal.");
            marriageProposalsDisabled = builder.define("marriageProposalsDisabled", "&e%target% &chas marriage proposals disabled.");
            marriageProposalsToggled = builder.define("marriageProposalsToggled", "&aMarriage proposals toggled to: &e%state%");
            marriageEngagementCancelled = builder.define("marriageEngagementCancelled", "&cEngagement with &e%partner% &chas been cancelled.");
            // %p1% and %p2% are the two names of the couple; the same pair of keys is used by the
            // ceremony, divorce and admin messages below.
            marriageCeremonyStarted = builder.define("marriageCeremonyStarted", "&d[Wedding] &aA wedding ceremony has begun between &e%p1% &aand &e%p2%&a!");
            marriageCeremonyVowsPrompt = builder.define("marriageCeremonyVowsPrompt", "&d[Wedding] &eDo you take %partner% to be your lawfully wedded partner?");
            marriageCeremonyVowAccepted = builder.define("marriageCeremonyVowAccepted", "&d[Wedding] &e%player% &asaid &lI DO&a!");
            marriageCeremonyVowRejected = builder.define("marriageCeremonyVowRejected", "&d[Wedding] &e%player% &csaid &lI DO NOT&c.");
            marriageCeremonyCompleted = builder.define("marriageCeremonyCompleted", "&d[Wedding] &a%p1% and %p2% are now officially MARRIED!");
            marriageNotNearCouple = builder.define("marriageNotNearCouple", "&cYou must be near both players to perform the wedding ceremony.");
            // The default ends in a non-ASCII emoji, stored as UTF-8 in the TOML file; format only
            // changes '&' and placeholders, so it passes through untouched.
            marriageKissSelf = builder.define("marriageKissSelf", "&dYou kissed &e%partner%&d! 💕");
            marriageKissPartner = builder.define("marriageKissPartner", "&d%partner% kissed you! 💕");
            marriageHugSelf = builder.define("marriageHugSelf", "&dYou gave &e%partner% &da warm hug! 💕");
            marriageHugPartner = builder.define("marriageHugPartner", "&d%partner% gave you a warm hug! 💕");
            marriageNotNearPartner = builder.define("marriageNotNearPartner", "&cYou must be close to your partner to do that!");
            marriageGiftSent = builder.define("marriageGiftSent", "&aSent &e%item% &ato %partner%!");
            marriageGiftReceived = builder.define("marriageGiftReceived", "&aReceived &e%item% &afrom %partner%!");
            marriageGiftNoItem = builder.define("marriageGiftNoItem", "&cYou must be holding an item in your hand to gift!");
            // The apostrophe after %partner% is literal text: %partner% -> PlayerTwo gives
            // '§cPlayerTwo's inventory is full!'.
            marriageGiftInventoryFull = builder.define("marriageGiftInventoryFull", "&c%partner%'s inventory is full!");
            marriageChestOpened = builder.define("marriageChestOpened", "&aOpened shared marriage chest.");
            // Like pwCooldownNotice, this adds a literal 's' after %seconds%, so the value passed
            // should be a bare number.
            marriageChestCooldown = builder.define("marriageChestCooldown", "&cYou must wait %seconds%s before opening the shared chest again!");
            marriageChestNotEmptyDivorce = builder.define("marriageChestNotEmptyDivorce", "&cYour shared marriage chest must be completely empty before divorcing!");
            marriageHomeSet = builder.define("marriageHomeSet", "&aShared marriage home set at your current location!");
            marriageHomeTeleport = builder.define("marriageHomeTeleport", "&aTeleported to your shared marriage home!");
            marriageHomeNotSet = builder.define("marriageHomeNotSet", "&cNo shared marriage home set! Use /marriage sethome to set one.");
            marriageTpRequested = builder.define("marriageTpRequested", "&aTeleport request sent to %partner%.");
            marriageTpReceived = builder.define("marriageTpReceived", "&e%partner% &awants to teleport to you!");
            // Same shape as partyChatMessageFormat, with a fixed tag in place of the party name
            // and §f for the chat text.
            marriageChatFormat = builder.define("marriageChatFormat", "&d[Marriage] &e%player%&f: %message%");
            marriageDivorcedNotice = builder.define("marriageDivorcedNotice", "&cYou have divorced &e%partner%&c.");
            marriageDivorcedBroadcast = builder.define("marriageDivorcedBroadcast", "&e%p1% &cand &e%p2% &chave ended their marriage.");
            marriageDivorceOfflineNotice = builder.define("marriageDivorceOfflineNotice", "&c[Notice] While you were offline, your marriage with &e%partner% &cwas ended.");
            marriageDivorceConfirmPrompt = builder.define("marriageDivorceConfirmPrompt", "&cAre you sure you want to divorce &e%partner%&c? This action cannot be undone.");
            marriageAdminForceMarried = builder.define("marriageAdminForceMarried", "&a[Admin] Force-married &e%p1% &aand &e%p2%&a.");
            marriageAdminForceDivorced = builder.define("marriageAdminForceDivorced", "&a[Admin] Force-divorced &e%p1% &aand &e%p2%&a.");
            // The default holds newline escapes, so the stored text spans five lines within one
            // component, and each line starts with its own color code. It needs five pairs:
            // %player%, %status%, %partner%, %priest% and %date%.
            marriageAdminCheckFormat = builder.define("marriageAdminCheckFormat", "&6=== Relationship Status for %player% ===\n&aStatus: &e%status%\n&aPartner: &e%partner%\n&aPriest: &e%priest%\n&aMarried Date: &e%date%");
            // format converts every '&' whatever character follows it, so the names are joined by "and".
            marriageAdminChestseeOpened = builder.define("marriageAdminChestseeOpened", "&a[Admin] Opened shared chest for couple &e%p1% &aand &e%p2%&a.");
            // Closes Marriage Messages, the last section; an entry defined after this pop would
            // sit at the top level of the file.
            builder.pop();
        }
    }
}
