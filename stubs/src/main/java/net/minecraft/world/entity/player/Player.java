// Stand-in for Minecraft's Player: profile, abilities, food, inventory, ender chest and open menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    public final AbstractContainerMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    protected Player(ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile.getId());
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public String getScoreboardName() { return gameProfile.getName(); }

    /**
     * Player does not override getDisplayName, so a player's display name is this plain literal,
     * while the game's Player adds team formatting and hover and click events.
     */
    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public Inventory getInventory() { return inventory; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChest; }
    public ItemStack getMainHandItem() { return inventory.getSelected(); }

    public abstract boolean isCreative();
    public abstract boolean isSpectator();
    public abstract void displayClientMessage(Component message, boolean actionBar);
}
