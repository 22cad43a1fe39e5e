// Stand-in for NeoForge's PermissionAPI with its default handler: a gathered node is answered by its own default resolver.
package net.neoforged.neoforge.server.permission;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PermissionAPI {
    private static final Logger LOGGER = LogManager.getLogger("PermissionAPI");
    private static Set<String> registeredNodes = Set.of();

    private PermissionAPI() {
    }

    /** Called by the server at start with the nodes gathered through PermissionGatherEvent.Nodes. */
    public static void initializePermissionAPI(Collection<PermissionNode<?>> nodes) {
        // NeoForge's initializer takes no argument and posts the gather events itself. Here the
        // caller must gather the nodes and pass them in, and no handler is chosen from config.
        registeredNodes = nodes.stream().map(PermissionNode::getNodeName).collect(Collectors.toUnmodifiableSet());
        LOGGER.info("Permission API ready with the default handler, {} nodes registered", registeredNodes.size());
    }

    /** The default handler answers with the node's default resolver; a node never gathered is refused. */
    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (!registeredNodes.contains(node.getNodeName())) throw new UnregisteredPermissionException(node);
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }
}
