// Stand-in for NeoForge's PermissionAPI with its default handler: a node is answered by its own default resolver.
package net.neoforged.neoforge.server.permission;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PermissionAPI {
    private static final Logger LOGGER = LogManager.getLogger("PermissionAPI");

    private PermissionAPI() {
    }

    /**
     * Called by the server at start with the nodes gathered through PermissionGatherEvent.Nodes.
     * The default handler needs nothing from them but the count it logs.
     */
    public static void initializePermissionAPI(Collection<PermissionNode<?>> nodes) {
        LOGGER.info("Permission API ready with the default handler, {} nodes registered", nodes.size());
    }

    /**
     * The default handler answers with the node's default resolver. Unlike NeoForge, which refuses
     * a node that was never gathered, a node created later at run time is answered the same way.
     */
    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }
}
