// Stand-in for Minecraft's ServerPlayer: a logged-in player; what it receives is printed as
// "[NAME] text", "[NAME action bar] text" and "[NAME menu] title: slot=item ...".
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private final MinecraftServer server;
    private int permissionLevel;
    private Component displayName;
    private Component tabListDisplayName;
    private Entity camera = this;
    private Component menuTitle;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, int permissionLevel) {
        super(level, profile);
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerLevel serverLevel() { return level; }

    public void setPermissionLevel(int permissionLevel) { this.permissionLevel = permissionLevel; }

    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel, getScoreboardName());
    }

    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    public boolean setGameMode(GameType type) {
        // Fires no game-mode change event in this stub, unlike NeoForge, whose listeners can
        // cancel or change the new mode.
        if (type == gameMode.gameType) return false;
        gameMode.gameType = type;
        getAbilities().mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        getAbilities().flying = type == GameType.SPECTATOR;
        if (type != GameType.SPECTATOR) camera = this;
        return true;
    }

    public void setCamera(Entity entity) { camera = entity == null ? this : entity; }

    public Entity getCamera() { return camera; }

    public void onUpdateAbilities() {
        if (!getAbilities().mayfly) getAbilities().flying = false;
    }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean actionBar) {
        if (connection.disconnected) return;
        server.print("[" + getScoreboardName() + (actionBar ? " action bar] " : "] ") + MinecraftServer.render(message));
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        server.print("[sound] " + sound.getLocation() + " for " + getScoreboardName());
    }

    /** Moves the player, also into another level (firing the dimension change there). */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = level;
        if (target != from) {
            from.removePlayer(this);
            level = target;
            moveTo(x, y, z, yRot, xRot);
            target.addPlayer(this);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), target.dimension()));
        } else {
            moveTo(x, y, z, yRot, xRot);
        }
    }

    @Override
    public Component getDisplayName() {
        if (displayName == null) refreshDisplayName();
        // Returns the event's name as it is, unlike NeoForge's Player, which then adds team
        // formatting and the hover and click parts.
        return displayName;
    }

    /** Asks the name-format listeners for the display name again. */
    public void refreshDisplayName() {
        displayName = NeoForge.EVENT_BUS.post(new PlayerEvent.NameFormat(this, getName())).getDisplayname();
    }

    public Component getTabListDisplayName() {
        // Falls back to the plain name here, unlike Minecraft, where this returns null until a
        // tab-list name is set.
        return tabListDisplayName != null ? tabListDisplayName : getName();
    }

    public void refreshTabListName() {
        // Sends nothing, unlike NeoForge, which broadcasts a display-name update to all players
        // when the tab-list name changes.
        tabListDisplayName = NeoForge.EVENT_BUS.post(new PlayerEvent.TabListNameFormat(this)).getDisplayName();
    }

    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        // Posts no container open event here, and closeContainer posts no close event, unlike
        // NeoForge.
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        menuTitle = provider.getDisplayName();
        printMenu();
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
        menuTitle = null;
    }

    /** Prints the open menu's title and the non-empty slots that are not the player's own inventory. */
    public void printMenu() {
        if (containerMenu == inventoryMenu) {
            server.print("[" + getScoreboardName() + " menu] none");
            return;
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < containerMenu.slots.size(); i++) {
            Slot slot = containerMenu.slots.get(i);
            if (!(slot.container instanceof Inventory) && slot.hasItem()) parts.add(i + "=" + describe(slot.getItem()));
        }
        server.print("[" + getScoreboardName() + " menu] " + MinecraftServer.render(menuTitle) + ": " + String.join(" ", parts));
    }

    public static String describe(ItemStack stack) {
        if (stack.isEmpty()) return "empty";
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath() + (stack.getCount() > 1 ? " x" + stack.getCount() : "")
                + " \"" + stack.getHoverName().getString() + "\"";
    }
}
