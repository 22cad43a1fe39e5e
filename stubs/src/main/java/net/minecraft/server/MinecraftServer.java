// Stand-in for Minecraft's dedicated server: a world folder, three flat levels, the player list, the command
// dispatcher and a task queue run on the server thread. Everything shown to players or the log is printed
// through print(), one line each, and kept in output.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer implements Executor {
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Path runDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Map<String, GameProfile> profileCache = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Commands commands = new Commands();
    private final PlayerList playerList;
    private Consumer<String> printer = System.out::println;

    public MinecraftServer(Path runDirectory) {
        this.runDirectory = runDirectory;
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
        try {
            Files.createDirectories(getWorldPath(LevelResource.ROOT));
            Path cache = runDirectory.resolve("usercache.json");
            if (Files.exists(cache)) {
                List<GameProfile> known = new Gson().fromJson(Files.readString(cache), new TypeToken<List<GameProfile>>() {}.getType());
                for (GameProfile p : known) profileCache.put(p.getName().toLowerCase(Locale.ROOT), p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.playerList = new PlayerList(this);
    }

    public void setPrinter(Consumer<String> printer) { this.printer = printer; }

    public void print(String line) {
        output.add(line);
        printer.accept(line);
    }

    public Path getRunDirectory() { return runDirectory; }

    public Path getWorldPath(LevelResource resource) {
        return runDirectory.resolve("world").resolve(resource.id()).normalize();
    }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public HolderLookup.Provider registryAccess() { return HolderLookup.Provider.EMPTY; }

    /** The console: permission level 4, output printed as "[console] text". */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, "Server");
    }

    /** Known players by name, online or not, as the game's profile cache keeps them. */
    public GameProfile findProfile(String name) { return profileCache.get(name.toLowerCase(Locale.ROOT)); }

    public Iterable<GameProfile> knownProfiles() { return profileCache.values(); }

    public void rememberProfile(GameProfile profile) {
        profileCache.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        try {
            Files.writeString(runDirectory.resolve("usercache.json"), new Gson().toJson(profileCache.values()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Queues a task for the next tick of the server thread. */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** One server tick: queued tasks, then the server and player tick events; a menu no longer valid closes. */
    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        // Posts only the Post events, unlike NeoForge, which also posts ServerTickEvent.Pre and
        // PlayerTickEvent.Pre, while Minecraft ticks the levels and entities in between.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            player.tickCount++;
            if (!player.containerMenu.stillValid(player)) player.closeContainer();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
    }

    /** The text of a component with each clickable or hover part's action shown after it. */
    public static String render(Component component) {
        if (component == null) return "";
        StringBuilder sb = new StringBuilder(component.plainCopy().getString());
        for (Component sibling : component.getSiblings()) sb.append(render(sibling));
        ClickEvent click = component.getStyle().getClickEvent();
        if (click != null) {
            String kind = switch (click.getAction()) {
                case RUN_COMMAND -> "run";
                case SUGGEST_COMMAND -> "suggest";
                case OPEN_URL -> "open";
                case COPY_TO_CLIPBOARD -> "copy";
                default -> click.getAction().name().toLowerCase(Locale.ROOT);
            };
            sb.append(" {").append(kind).append(": ").append(click.getValue()).append('}');
        }
        HoverEvent hover = component.getStyle().getHoverEvent();
        Component text = hover == null ? null : hover.getValue(HoverEvent.Action.SHOW_TEXT);
        if (text != null) {
            sb.append(" {hover: ").append(text.getString().replace("\n", " / ")).append('}');
        }
        return sb.toString();
    }
}
