// Stand-in server (no Minecraft server can be had here): what a player has open: a top inventory over the player's
// own (raw slots count the top first), and the item on the cursor.
package standin.server.world;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;

public class StandInInventoryView implements InventoryView {

    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private final MenuType menuType;
    private String title;
    private final String originalTitle;

    public StandInInventoryView(Inventory top, Inventory bottom, HumanEntity player, String title, MenuType menuType) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
        this.originalTitle = title;
        this.menuType = menuType;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        // Always the top inventory's type here, whereas CraftBukkit reports CREATIVE for a
        // player's own crafting view while in creative mode.
        return top.getType();
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        final Inventory inventory = getInventory(slot);
        if (inventory != null)
            inventory.setItem(convertSlot(slot), item);
        else if (item != null && !item.getType().isAir() && player.getWorld() != null)
            player.getWorld().dropItemNaturally(player.getLocation(), item);
    }

    @Override
    public ItemStack getItem(int slot) {
        final Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    @Override
    public void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }

    @Override
    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot == -1)
            return null;
        if (rawSlot < 0 || rawSlot >= countSlots())
            throw new IllegalArgumentException("Slot " + rawSlot + " is not in this view");
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot within its own inventory; the player's part of the view starts with the 27 upper slots (9-35), then the hot bar. */
    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize())
            return rawSlot;
        int slot = rawSlot - top.getSize();
        if (bottom.getType() == InventoryType.PLAYER) {
            if (slot < 27)
                slot += 9;
            else if (slot < 36)
                slot -= 27;
        }
        return slot;
    }

    @Override
    public InventoryType.SlotType getSlotType(int slot) {
        if (slot == OUTSIDE || slot < 0)
            return InventoryType.SlotType.OUTSIDE;
        if (slot < top.getSize())
            return top.getType() == InventoryType.CRAFTING && slot == 0 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CONTAINER;
        final int converted = convertSlot(slot);
        if (converted < 9)
            return InventoryType.SlotType.QUICKBAR;
        if (converted >= 36 && converted < 40)
            return InventoryType.SlotType.ARMOR;
        return InventoryType.SlotType.CONTAINER;
    }

    @Override
    public void close() {
        player.closeInventory();
    }

    @Override
    public int countSlots() {
        return top.getSize() + (bottom.getType() == InventoryType.PLAYER ? 36 : bottom.getSize());
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getOriginalTitle() {
        return originalTitle;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public MenuType getMenuType() {
        return menuType;
    }
}
