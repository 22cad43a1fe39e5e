/*
 * Drives party and marriage commands through scripted sessions and checks the chat lines,
 * clickable actions and JSON data files each step produces. Each SERVER.text call runs a list of
 * script steps and returns their output, with every line prefixed by the receiving player's name.
 * Later calls in a test continue from the state the earlier ones left. Timeouts are tested without
 * waiting: age reaches into PartyManager or MarriageManager for the live invite or proposal and
 * pushes its time field back.
 */
package com.belrilia.jakesessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.feature.marriage.MarriageManager;
import com.belrilia.jakesessentials.feature.party.PartyInvite;
import com.belrilia.jakesessentials.feature.party.PartyManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Jobs 40 (party) and 43 (marriage). */
class PartyMarriageTest {
    private static final TestServer SERVER = TestServer.boot();

    /**
     * Yields an empty string when the data file does not exist, so contains checks fail instead of
     * the read throwing, and assertFalse on contains passes once a file is gone.
     */
    private static String file(String name) throws Exception {
        return Files.exists(SERVER.data(name)) ? Files.readString(SERVER.data(name)) : "";
    }

    /** Moves a field holding a creation time or an expiry back, as if that much time had passed. */
    private static void age(Object target, String field, long millis) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the named field must be
        // declared there and hold a long; setAccessible lets a private field be read and written.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        // Subtracting makes the stored instant earlier. A timestamp aged by 180_001 ms reads as
        // set just over three minutes ago, and an expiry aged that way falls due that much sooner.
        f.setLong(target, f.getLong(target) - millis);
    }

    @Test
    void partyCreateInviteAcceptChatKickLeaveDisband() throws Exception {
        // pa1 runs a bare /pc before having a party to get the refusal, then creates Gamma and
        // invites pa2 in one command. Next come a self-invite, an invite by non-leader pa2 and a
        // deny by pa3. After a second bare /pc, pa1's plain chat line must reach pa2 as party chat
        // but not pa3.
        String out = SERVER.text("join pa1", "join pa2", "join pa3", "pa1: /pc",
                "pa1: /pc create Gamma pa2", "pa2: /pc accept", "pa1: /pc invite pa1", "pa2: /pc invite pa3",
                "pa1: /pc invite pa3", "pa3: /pc deny", "pa1: /pc", "pa1: hello team", "pa1: /pc list");
        assertTrue(out.contains("[pa1] §cYou are not currently in a party."), out);
        assertTrue(out.contains("[pa2] §epa1 §ainvited you to join party §eGamma§a! [§a[Accept]§r] {run: /pc accept Gamma}"), out);
        assertTrue(out.contains("[pa1] §epa2 §ajoined the party!"), out);
        assertTrue(out.contains("[pa1] §cYou cannot invite yourself to a party!"), out);
        assertTrue(out.contains("[pa2] §cOnly the party leader can perform this action."), out);
        assertTrue(out.contains("[pa3] §cDenied party invitation for §eGamma§c."), out);
        assertTrue(out.contains("[pa2] §b[Party: Gamma] §epa1§f: hello team"), out);
        assertFalse(out.contains("[pa3] §b[Party: Gamma]"), out);
        assertTrue(out.contains("[pa1] §6=== Party: §eGamma §6(§e2 members§6) ===\n[pa1]  §7- §c[Leader] §epa1 §aOnline\n"
                + "[pa1]  §7- §b[Member] §epa2 §aOnline"), out);
        // Membership is stored by UUID, so the file is searched for the UUID that uuidOf gives for
        // pa2 rather than for the name.
        assertTrue(file("parties.json").contains(MinecraftServer.uuidOf("pa2").toString()));

        // The /partychat alias, given the leader's name, accepts the re-invite. When leader pa1
        // leaves, leadership passes to the remaining member pa2, who alone can disband afterwards.
        out = SERVER.text("pa1: /pc kick pa2", "pa1: /pc invite pa2", "pa2: /partychat accept pa1", "pa1: /pc leave");
        assertTrue(out.contains("[pa2] §cYou were kicked from the party by §epa1§c."), out);
        assertTrue(out.contains("[pa2] §aJoined party §eGamma§a!"), out);
        assertTrue(out.contains("[pa2] §epa1 §7left the party. §epa2 §7is now the party leader."), out);

        out = SERVER.text("pa2: /pc disband", "pa2: /pc list");
        assertTrue(out.contains("[pa2] §cThe party §eGamma §cwas disbanded by §epa2§c."), out);
        assertTrue(out.contains("[pa2] §cYou are not currently in a party."), out);
        assertFalse(file("parties.json").contains("Gamma"));
    }

    @Test
    void partyInviteLapsesAfterThreeMinutesAndAbsentInviteIsRefused() throws Exception {
        String out = SERVER.text("join pb1", "join pb2", "join pb3", "join pb4", "pb1: /pc create Delta",
                "pb1: /pc invite pb2", "pb1: /pc invite pb3", "pb4: /pc accept");
        assertTrue(out.contains("[pb4] §cYou have no pending party invitations."), out);
        // get(0) takes pb2's only pending invite. Aged by 180_001 ms it is past three minutes,
        // while pb3's invite, aged 170_000 ms, stays inside, so the next script refuses pb2 and
        // admits pb3.
        age(PartyManager.getPendingInvitesForPlayer(MinecraftServer.uuidOf("pb2")).get(0), "timestamp", 180_001);
        PartyInvite fresh = PartyManager.getPendingInvitesForPlayer(MinecraftServer.uuidOf("pb3")).get(0);
        age(fresh, "timestamp", 170_000);
        out = SERVER.text("pb2: /pc accept Delta", "pb3: /pc accept Delta", "pb1: /pc list");
        assertTrue(out.contains("[pb2] §cYou have no pending party invitations."), out);
        assertTrue(out.contains("[pb3] §aJoined party §eDelta§a!"), out);
        // Two members means pb1 plus pb3; pb2 never joined, so no Online row names it.
        assertTrue(out.contains("(§e2 members§6)"), out);
        assertFalse(out.contains("§epb2 §aOnline"), out);
    }

    @Test
    void partyListShowsAnOfflineMembersStoredNameAndLeavesTheirDataAlone() throws Exception {
        // pc2 joins and then goes offline before the listing, so both the party list and the
        // console's player-info have to work from stored data.
        SERVER.run("join pc1", "join pc2", "pc1: /pc create Epsilon pc2", "pc2: /pc accept", "leave pc2");
        String out = SERVER.text("pc1: /pc list", "/staffhelper player-info pc2");
        assertTrue(out.contains("[pc1]  §7- §b[Member] §epc2 §7Offline"), out);
        assertTrue(out.contains("[console] §6IGN: §epc2"), out);
        String stored = file("playerdata/" + MinecraftServer.uuidOf("pc2") + ".json");
        // The stored record keeps the real name and does not contain Unknown, so neither lookup
        // rewrote the offline player's file.
        assertTrue(stored.contains("\"pc2\"") && !stored.contains("Unknown"), stored);
    }

    @Test
    void marriageProposalEngagementCeremonyAndCoupleCommands() throws Exception {
        String out = SERVER.text("join mpriest op", "join ma1", "join ma2", "ma1: /marriage propose ma2",
                "ma2: /marriage respond proposal yes", "ma2: /marriage");
        assertTrue(out.contains("[ma2] ==================================================\n§ema1 §ahas sent you a marriage proposal!"), out);
        assertTrue(out.contains("{run: /marriage respond proposal yes}"), out);
        assertTrue(out.contains("[ma1] §aCongratulations! §ema2 §aaccepted your proposal. You are now engaged!"), out);
        assertTrue(out.contains("[ma2] §aStatus: §eEngaged to ma1"), out);
        assertTrue(file("engagements.json").contains("\"player2Name\": \"ma2\""), file("engagements.json"));

        // The ceremony needs a yes from both partners. The kiss comes before ma2 is moved to 40 65
        // 40, and the hug after the move is refused for distance.
        out = SERVER.text("mpriest: /marriage priest perform ma1 ma2", "ma1: /marriage respond ceremony yes",
                "ma2: /marriage respond ceremony yes", "ma1: /marriage status", "ma1: /marriage chat hi dear",
                "ma1: /marriage kiss", "move ma2 40 65 40", "ma1: /marriage hug", "ma2: /marriage seen");
        assertTrue(out.contains("[ma2] §d[Wedding] §aA wedding ceremony has begun between §ema1 §aand §ema2§a!"), out);
        assertTrue(out.contains("[ma1] §d[Wedding] §ama1 and ma2 are now officially MARRIED!"), out);
        assertTrue(out.contains("[ma1] §aPartner: §ema2\n[ma1] §aMarried Since: "), out);
        assertTrue(out.contains("[ma1] §aPriest: §empriest"), out);
        assertTrue(out.contains("[ma2] §d[Marriage] §ema1§f: hi dear"), out);
        assertTrue(out.contains("[ma2] §dma1 kissed you! 💕"), out);
        assertTrue(out.contains("[ma1] §cYou must be close to your partner to do that!"), out);
        assertTrue(out.contains("[ma2] §aPartner §ema1 §ais currently ONLINE!"), out);
        assertTrue(file("marriages.json").contains("\"priestName\": \"mpriest\""));
        assertFalse(file("engagements.json").contains("ma2"));

        // Zero warm-ups make home and tp finish within one script, and the acceptance switch makes
        // the tp wait for ma2's yes. These static settings are not reset after the test.
        StaffHelperConfig.COMMON.marryHomeWarmupSeconds.set(0);
        StaffHelperConfig.COMMON.marryTpWarmupSeconds.set(0);
        StaffHelperConfig.COMMON.marriageTpRequireAcceptance.set(true);
        // ma2 is still at 40 65 40 from the earlier move, so sethome stores that spot. ma1 is then
        // moved to the origin, and home must bring it back to 40 65 40. After ma2 moves, the
        // accepted tp must land ma1 at 7 65 7.
        out = SERVER.text("give ma1 diamond 3", "ma1: /marriage gift", "ma2: /marriage sethome", "move ma1 0 65 0",
                "ma1: /marriage home", "show ma1", "move ma2 7 65 7", "ma1: /marriage tp", "ma2: /marriage respond tp yes",
                "show ma1", "ma2: /marriage anniversary", "mpriest: /marriage priest list");
        assertTrue(out.contains("[ma2] §aReceived §e[3x Diamond] §afrom ma1!"), out);
        assertTrue(out.contains("[ma1] §aTeleported to your shared marriage home!"), out);
        assertTrue(out.contains("[ma1 show] pos=40.0 65.0 40.0"), out);
        assertTrue(out.contains("[ma2] ==================================================\n§ema1 §awants to teleport to you!"), out);
        assertTrue(out.contains("[ma1 show] pos=7.0 65.0 7.0"), out);
        assertTrue(out.contains("[ma2] §d=== Marriage Anniversary ===\n[ma2] §aMarried On: "), out);
        assertTrue(out.contains("[mpriest] §a- mpriest §7(Online)"), out);

        // What does not fit into the partner's inventory stays in hand.
        var inventory = SERVER.host.server.getPlayerList().getPlayerByName("ma2").getInventory();
        // Fills all 36 main inventory slots: slot 0 with 60 diamonds and the rest with full dirt
        // stacks, leaving room for exactly 4 more diamonds.
        for (int i = 0; i < 36; i++) inventory.items.set(i, new ItemStack(i == 0 ? Items.DIAMOND : Items.DIRT, i == 0 ? 60 : 64));
        // Gifting 10 diamonds: 4 top slot 0 up to 64, and the other 6 stay in ma1's hand.
        assertTrue(SERVER.text("give ma1 diamond 10", "ma1: /marriage gift", "show ma1").contains("hand=diamond x6"));
        assertEquals(64, inventory.items.get(0).getCount());
    }

    @Test
    void marriageChestBlocksDivorceAndOfflinePartnerGetsTheNoteAtLogin() throws Exception {
        // The console force-marries md1 and md2. md2's shift-click on menu slot 54 moves its two
        // diamonds into the shared chest, where the menu line shows them in slot 0. The first
        // divorce is refused, so the confirm that follows finds nothing pending.
        String out = SERVER.text("join md1", "join md2", "/marriage admin force-marry md1 md2", "give md2 diamond 2",
                "md2: /marriage chest", "slot md2 54 shift", "close md2", "md1: /marriage divorce",
                "md1: /marriage divorce confirm");
        assertTrue(out.contains("[md2 menu] §dMarriage Chest: md1 & md2: 0=diamond x2 \"Diamond\""), out);
        assertTrue(out.contains("[md1] §cYour shared marriage chest must be completely empty before divorcing!"), out);
        assertTrue(out.contains("[md1] §cNo active divorce confirmation found or it has expired."), out);

        // md1 empties the chest with a shift-click on slot 0, names the wrong partner, then starts
        // a valid divorce. md2 logs off before the confirm, so its notice waits for the next
        // login.
        out = SERVER.text("md1: /marriage chest", "slot md1 0 shift", "close md1", "md1: /marriage divorce bob",
                "md1: /marriage divorce", "leave md2", "md1: /marriage divorce confirm", "join md2", "md2: /marriage");
        assertTrue(out.contains("[md1] §cYou are not married to 'bob'! Your partner is md2."), out);
        assertTrue(out.contains("{run: /marriage divorce confirm}"), out);
        assertTrue(out.contains("[md1] §cYou have divorced §emd2§c."), out);
        assertTrue(out.contains("[md2] §c[Notice] While you were offline, your marriage with §emd1 §cwas ended."), out);
        assertTrue(out.contains("[md2] §aStatus: §eSingle"), out);
        assertFalse(file("marriages.json").contains("md2"));
    }

    @Test
    void marriageAdminForceMarryCheckAndForceDivorce() throws Exception {
        // A self force-marry is refused, and mxop views mx2's chest as an admin. The first
        // force-divorce tells mx1 at once and offline mx2 on rejoin; the second reports mx1 as
        // unmarried.
        String out = SERVER.text("join mx1", "join mx2", "/marriage admin force-marry mx1 mx1",
                "/marriage admin force-marry mx1 mx2", "/marriage admin check mx2", "join mxop op",
                "mxop: /marriage admin chestsee mx2", "leave mx2",
                "/marriage admin force-divorce mx1", "/marriage admin force-divorce mx1", "join mx2");
        assertTrue(out.contains("[console] §cCannot force marry a player to themselves!"), out);
        assertTrue(out.contains("[console] §a[Admin] Force-married §emx1 §aand §emx2§a."), out);
        assertTrue(out.contains("[console] §6=== Relationship Status for mx2 ===\n§aStatus: §eMarried\n§aPartner: §emx1"), out);
        assertTrue(out.contains("[mxop menu] §dMarriage Chest: mx1 & mx2: "), out);
        assertTrue(out.contains("[mx1] §c[Admin Notice] Your marriage with mx2 was ended by a staff member."), out);
        assertTrue(out.contains("[console] §cPlayer mx1 is not currently married."), out);
        assertTrue(out.contains("[mx2] §c[Admin Notice] Your marriage was ended by a staff member."), out);
    }

    @Test
    void proposalRulesAbsentLapsedSelfAndDisabled() throws Exception {
        // Taken before the script, because proposals are keyed by the receiver's UUID, as the
        // getActiveProposals lookup below shows.
        UUID target = MinecraftServer.uuidOf("mr2");
        // mr2 answers before anyone has proposed, mr1 proposes to itself, and mr3 turns proposals
        // off before mr1 asks, so only the proposal to mr2 goes through.
        String out = SERVER.text("join mr1", "join mr2", "join mr3", "mr2: /marriage respond proposal yes",
                "mr1: /marriage propose mr1", "mr3: /marriage toggleproposals", "mr1: /marriage propose mr3",
                "mr1: /marriage propose mr2");
        assertTrue(out.contains("[mr2] §cYou have no active marriage proposal."), out);
        assertTrue(out.contains("[mr1] §cYou cannot propose to yourself!"), out);
        assertTrue(out.contains("[mr3] §aMarriage proposals toggled to: §eDISABLED"), out);
        assertTrue(out.contains("[mr1] §emr3 §chas marriage proposals disabled."), out);
        assertTrue(out.contains("[mr1] §aMarriage proposal sent to §emr2§a!"), out);

        // Moving the expiry 120_001 ms earlier makes the proposal lapse, so mr2's answer is
        // refused and engagements.json gains no entry.
        age(MarriageManager.getActiveProposals().get(target), "expiryTime", 120_001);
        out = SERVER.text("mr2: /marriage respond proposal yes", "mr2: /marriage");
        // The refusal must be the very first output line, so nothing is printed before the lapsed
        // proposal is turned down.
        assertEquals("[mr2] §cYou have no active marriage proposal.", out.lines().findFirst().orElse(""), out);
        assertTrue(out.contains("[mr2] §aStatus: §eSingle"), out);
        assertFalse(file("engagements.json").contains("mr2"));

        // mr1 is offline when mr2 cancels, so mr1 hears of it only on rejoin; the second cancel
        // finds no engagement.
        out = SERVER.text("mr1: /marriage propose mr2", "mr2: /marriage respond proposal yes", "leave mr1",
                "mr2: /marriage engagement cancel", "mr2: /marriage engagement cancel", "join mr1");
        assertTrue(out.contains("[mr2] §cEngagement with §emr1 §chas been cancelled."), out);
        assertTrue(out.contains("[mr2] §cYou are not currently engaged."), out);
        assertTrue(out.contains("[mr1] §cYour engagement with mr2 was cancelled."), out);

        // Of two proposals sent by one player, only the first accepted one becomes an engagement.
        out = SERVER.text("join mr4", "mr1: /marriage propose mr2", "mr1: /marriage propose mr4",
                "mr2: /marriage respond proposal yes", "mr4: /marriage respond proposal yes", "mr4: /marriage");
        // mr2's acceptance engaged mr1 first, so mr4's acceptance of the second, still pending
        // proposal is turned down.
        assertTrue(out.contains("[mr4] §emr1 §cis already engaged to someone else."), out);
        assertTrue(out.contains("[mr4] §aStatus: §eSingle"), out);
    }
}
