// Start program: plays the NeoForge dedicated server for the mod. It loads the mod through its @Mod class,
// registers its @EventBusSubscriber classes, fires the setup and server-start events, then ticks 20 times a
// second on one server thread and runs typed input lines (see README) until "stop" or the end of input.
package net.neoforged.server;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

public class StartServer {
    public final MinecraftServer server;
    private boolean stopped;

    private StartServer(MinecraftServer server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        StartServer host = boot(Path.of(args.length > 0 ? args[0] : "run"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("stop");
        }, "input");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.currentTimeMillis();
        while (!host.stopped) {
            String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null) host.run(line);
            if (System.currentTimeMillis() >= nextTick) {
                host.server.tickServer();
                nextTick += 50;
            }
        }
        System.exit(0);
    }

    /** Makes the run folder, loads the mod as NeoForge does and starts the server. */
    public static StartServer boot(Path runDir) throws Exception {
        Files.createDirectories(runDir.resolve("config"));
        Files.createDirectories(runDir.resolve("world"));
        FMLPaths.setGameDir(runDir);
        MinecraftServer server = new MinecraftServer(runDir);
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        for (Class<?> cls : modClasses()) {
            Mod mod = cls.getAnnotation(Mod.class);
            // FML also accepts a no-argument constructor or other mixes of IEventBus, ModContainer
            // and Dist. Here only the (IEventBus, ModContainer) constructor is looked up, and
            // getConstructor throws if the @Mod class lacks it.
            if (mod != null) cls.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer(mod.value()));
        }
        for (Class<?> cls : modClasses()) {
            EventBusSubscriber sub = cls.getAnnotation(EventBusSubscriber.class);
            // No Dist or modid filter is applied here, so a subscriber limited to the client is
            // registered too, unlike FML on a dedicated server.
            if (sub != null) (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(cls);
        }
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
        PermissionGatherEvent.Nodes nodes = NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes());
        PermissionAPI.initializePermissionAPI(nodes.getNodes());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        return new StartServer(server);
    }

    /** Every class compiled beside this one that is not a stand-in, as FML's scan finds them. */
    private static List<Class<?>> modClasses() throws IOException, URISyntaxException, ClassNotFoundException {
        Path root = Path.of(StartServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                String name = root.relativize(file).toString().replace(java.io.File.separatorChar, '.').replaceAll("\\.class$", "");
                // Unlike FML, which scans mod files, this skips any class whose name starts with
                // net. or com.mojang., so a mod class in such a package is never loaded or
                // registered.
                if (name.startsWith("net.") || name.startsWith("com.mojang.")) continue;
                found.add(Class.forName(name, false, StartServer.class.getClassLoader()));
            }
        }
        return found;
    }

    /** Runs one input line on the calling (server) thread. */
    public void run(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        try {
            if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
                return;
            }
            int colon = line.indexOf(": ");
            if (colon > 0 && !line.substring(0, colon).contains(" ")) {
                ServerPlayer player = player(line.substring(0, colon));
                String text = line.substring(colon + 2);
                if (text.startsWith("/")) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), text);
                else chat(player, text);
                return;
            }
            String[] w = line.split(" +");
            switch (w[0]) {
                case "join" -> server.getPlayerList().login(new GameProfile(MinecraftServer.uuidOf(w[1]), w[1]),
                        w.length > 2 && w[2].equals("op") ? 4 : 0);
                case "leave" -> player(w[1]).connection.removePlayerFromWorld();
                case "wait" -> waitSeconds(Double.parseDouble(w[1]));
                case "move" -> {
                    ServerPlayer p = player(w[1]);
                    double x = Double.parseDouble(w[2]), y = Double.parseDouble(w[3]), z = Double.parseDouble(w[4]);
                    if (w.length > 5) p.teleportTo(level(w[5]), x, y, z, p.getYRot(), p.getXRot());
                    else p.moveTo(x, y, z, p.getYRot(), p.getXRot());
                }
                case "give" -> {
                    ServerPlayer p = player(w[1]);
                    p.getInventory().setItem(p.getInventory().selected, new ItemStack(
                            BuiltInRegistries.ITEM.get(ResourceLocation.parse(w[2])), w.length > 3 ? Integer.parseInt(w[3]) : 1));
                }
                case "set" -> {
                    ServerPlayer p = player(w[1]);
                    switch (w[2]) {
                        case "health" -> p.setHealth(Float.parseFloat(w[3]));
                        case "food" -> p.getFoodData().setFoodLevel(Integer.parseInt(w[3]));
                        case "gamemode" -> p.setGameMode(GameType.byName(w[3]));
                        default -> throw new IllegalArgumentException("set health|food|gamemode");
                    }
                }
                case "damage" -> {
                    ServerPlayer p = player(w[1]);
                    // NeoForge applies the amount a listener sets on the event and runs armor and
                    // other reductions. Here the typed amount is subtracted unchanged.
                    if (!NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(p, Float.parseFloat(w[2]))).isCanceled()) {
                        p.setHealth(p.getHealth() - Float.parseFloat(w[2]));
                    }
                    if (!p.isAlive()) respawn(p);
                }
                case "break" -> {
                    ServerPlayer p = player(w[1]);
                    BlockPos pos = new BlockPos(Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]));
                    BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(p.level(), pos,
                            BuiltInRegistries.BLOCK.get(ResourceLocation.parse(w[2])).defaultBlockState(), p);
                    // Unlike the game, the break changes nothing in the world when no listener
                    // cancels it. The state is also the block's default state, not one read from
                    // the level.
                    if (NeoForge.EVENT_BUS.post(event).isCanceled()) server.print("[" + p.getScoreboardName() + "] (block break cancelled)");
                }
                case "slot" -> {
                    ServerPlayer p = player(w[1]);
                    String kind = w.length > 3 ? w[3] : "left";
                    // As the game, a click on a menu that is no longer valid is ignored.
                    if (p.containerMenu.stillValid(p)) p.containerMenu.clicked(Integer.parseInt(w[2]), kind.equals("right") ? 1 : 0,
                            kind.equals("shift") ? ClickType.QUICK_MOVE : ClickType.PICKUP, p);
                    p.printMenu();
                }
                case "close" -> {
                    ServerPlayer p = player(w[1]);
                    p.closeContainer();
                    p.printMenu();
                }
                case "show" -> show(player(w[1]));
                case "stop" -> stop();
                default -> throw new IllegalArgumentException("unknown input line");
            }
        } catch (RuntimeException e) {
            server.print("[host] " + line + ": " + e.getMessage());
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private ServerLevel level(String id) {
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(id)));
        if (level == null) throw new IllegalArgumentException("no level " + id);
        return level;
    }

    /** Chat that no listener cancels is broadcast as the game's plain chat line. */
    private void chat(ServerPlayer player, String text) {
        Component line = Component.literal("<" + player.getDisplayName().getString() + "> " + text);
        if (!NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, line)).isCanceled()) {
            // A replacement message set by a listener is not read back here; NeoForge broadcasts
            // the event's current message.
            server.getPlayerList().broadcastSystemMessage(line, false);
        }
    }

    /** A player who died comes back at the overworld spawn with full health. */
    private void respawn(ServerPlayer p) {
        // The game waits for the client to ask for a respawn and then builds a new player entity
        // at the spawn point. Here the same entity is reset at once at a fixed position.
        server.print("[" + p.getScoreboardName() + "] You died!");
        p.setHealth(p.getMaxHealth());
        p.getFoodData().setFoodLevel(20);
        // The game's new player entity takes its abilities from the game mode: mayfly only in creative or spectator.
        p.getAbilities().mayfly = p.isCreative() || p.isSpectator();
        p.onUpdateAbilities();
        p.teleportTo(level("minecraft:overworld"), 0.5, net.minecraft.world.level.Level.SURFACE_Y + 1, 0.5, 0, 0);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(p));
    }

    /** Lets time pass in real time while the server ticks 20 times a second. */
    public void waitSeconds(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        long next = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(Math.max(0, Math.min(next, end) - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (System.currentTimeMillis() >= next) {
                server.tickServer();
                next += 50;
            }
        }
    }

    private void show(ServerPlayer p) {
        server.print(String.format(Locale.ROOT, "[%s show] pos=%.1f %.1f %.1f level=%s mode=%s health=%.1f food=%d mayfly=%s flying=%s "
                        + "name=%s tab=%s hand=%s menu=%s", p.getScoreboardName(), p.getX(), p.getY(), p.getZ(),
                p.level().dimension().location(), p.gameMode.getGameModeForPlayer().name().toLowerCase(Locale.ROOT), p.getHealth(),
                p.getFoodData().getFoodLevel(), p.getAbilities().mayfly, p.getAbilities().flying, p.getDisplayName().getString(),
                p.getTabListDisplayName().getString(), ServerPlayer.describe(p.getMainHandItem()),
                p.containerMenu == p.inventoryMenu ? "none" : p.containerMenu.getClass().getSimpleName()));
    }

    /** Fires the server-stopping event; players still online are logged out first. */
    public void stop() {
        if (stopped) return;
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) p.connection.removePlayerFromWorld();
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        stopped = true;
    }
}
