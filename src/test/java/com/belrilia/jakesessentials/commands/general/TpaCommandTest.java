/*
 * Drives /tpa, /tpahere, accept and reject through a shared TestServer. Accepting either needs no
 * name or names the sender. A requester moves to the target after the warmup, and a /tpahere
 * target moves to the sender. The second test reaches into TpaCommand's private static
 * pendingRequests map with reflection. The map is keyed by target UUID and holds lists of
 * TpaRequest. The test pushes each request's expiryTime into the past, to show that expired
 * requests act as if they were absent.
 */
package com.belrilia.jakesessentials.commands.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.belrilia.jakesessentials.TestServer;
import com.belrilia.jakesessentials.config.StaffHelperConfig;

import net.minecraft.server.MinecraftServer;

class TpaCommandTest {
    private static final TestServer SERVER = TestServer.boot();

    @Test
    void tpaAndTpahereTeleportAfterTheWarmupAndRejectTellsTheSender() {
        // One-second warmup, so both teleports start a timer and need the wait line that follows.
        StaffHelperConfig.COMMON.tpaWarmupSeconds.set(1);
        // tpa2 stands at 50 65 50 and accepts bare. tpa3 accepts through the long form, naming
        // tpa2, and the single wait 1.3 covers both running warmups.
        String out = SERVER.text("join tpa1", "join tpa2", "join tpa3", "move tpa2 50 65 50", "tpa1: /tpa tpa2", "tpa2: /tpaccept",
                "tpa2: /tpahere tpa3", "tpa3: /jakesessentials general tpaccept tpa2", "wait 1.3", "show tpa1", "show tpa3");
        assertTrue(out.contains("[tpa1] §aTeleport request sent to §etpa2§a."), out);
        // The Accept button runs the long form with the requester's name, the same form tpa3 typed
        // by hand.
        assertTrue(out.contains("[tpa2] §etpa1 §ahas requested to teleport to you. §6§l[Accept] {run: /jakesessentials general tpaccept tpa1}"), out);
        assertTrue(out.contains("[tpa3] §etpa2 §ahas requested that you teleport to them."), out);
        assertTrue(out.contains("[tpa1 action bar] §eTeleporting in 1 seconds... Don't move!"), out);
        assertTrue(out.contains("[tpa1] §aTeleported to §etpa2§a."), out);
        assertTrue(out.contains("[tpa3] §aTeleported to §etpa2§a."), out);
        // Both players end at tpa2's position: /tpa moved the requester, and /tpahere moved the
        // target.
        assertTrue(out.contains("[tpa1 show] pos=50.0 65.0 50.0"), out);
        assertTrue(out.contains("[tpa3 show] pos=50.0 65.0 50.0"), out);

        // The reject removes the request, so the bare accept that follows finds nothing. endsWith
        // checks that this refusal is the last line.
        out = SERVER.text("tpa1: /tpa tpa3", "tpa3: /tpreject tpa1", "tpa3: /tpaccept");
        assertTrue(out.contains("[tpa3] §aTeleport request from §etpa1 §arejected."), out);
        assertTrue(out.contains("[tpa1] §cYour teleport request to §etpa3 §chas been rejected."), out);
        assertTrue(out.endsWith("[tpa3] §cYou do not have any pending teleport requests."), out);
    }

    @SuppressWarnings("unchecked")
    @Test
    void expiredAbsentOrSelfRequestsAreRefused() throws Exception {
        // The self-request is refused before anything is stored, so tpx2's bare accept finds
        // nothing. The final /tpa leaves exactly one real request from tpx1 to tpx2 for the expiry
        // step.
        String out = SERVER.text("join tpx1", "join tpx2", "tpx1: /tpa tpx1", "tpx2: /tpaccept", "tpx2: /tpreject tpx1", "tpx1: /tpa tpx2");
        assertTrue(out.contains("[tpx1] §cYou cannot teleport to yourself!"), out);
        assertTrue(out.contains("[tpx2] §cYou do not have any pending teleport requests."), out);
        assertTrue(out.contains("[tpx2] §cYou do not have a pending teleport request from §etpx1§c."), out);

        // Two minutes pass for the request: its expiry instant is moved into the past.
        Field pending = TpaCommand.class.getDeclaredField("pendingRequests");
        pending.setAccessible(true);
        // expiryTime is treated as epoch milliseconds, because it is compared below against
        // System.currentTimeMillis.
        Field expiry = TpaCommand.TpaRequest.class.getDeclaredField("expiryTime");
        expiry.setAccessible(true);
        UUID target = MinecraftServer.uuidOf("tpx2");
        // pendingRequests is static, so get(null) reads it, and the list under tpx2's UUID holds
        // the request sent by the last line above.
        for (TpaCommand.TpaRequest req : ((Map<UUID, List<TpaCommand.TpaRequest>>) pending.get(null)).get(target)) {
            // One millisecond before now is enough to make the request count as expired.
            expiry.setLong(req, System.currentTimeMillis() - 1);
        }
        // The expired request is refused both by name and by bare accept, and nothing is accepted.
        out = SERVER.text("tpx2: /tpaccept tpx1", "tpx2: /tpaccept");
        assertTrue(out.contains("[tpx2] §cYou do not have a pending teleport request from §etpx1§c."), out);
        assertTrue(out.contains("[tpx2] §cYou do not have any pending teleport requests."), out);
        assertFalse(out.contains("accepted"), out);
    }
}
