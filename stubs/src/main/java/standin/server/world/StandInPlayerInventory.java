// Stand-in server (no Minecraft server can be had here): a player's inventory: 36 storage slots (0-8 the hot bar),
// armor in 36-39 (boots to helmet), the off hand in 40, and the held slot.
package standin.server.world;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    private static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;

    private final HumanEntity owner;
    private int heldItemSlot;

    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, "Player");
        this.owner = owner;
    }

    @Override
    protected int getStorageSize() {
        return 36;
    }

    private ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public ItemStack[] getArmorContents() {
        return new ItemStack[] { getItem(BOOTS), getItem(LEGGINGS), getItem(CHESTPLATE), getItem(HELMET) };
    }

    @Override
    public ItemStack[] getExtraContents() {
        return new ItemStack[] { getItem(OFF_HAND) };
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(HELMET);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(CHESTPLATE);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(LEGGINGS);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    private int slotOf(EquipmentSlot slot) {
        switch (slot) {
        case HAND:
            return heldItemSlot;
        case OFF_HAND:
            return OFF_HAND;
        case FEET:
            return BOOTS;
        case LEGS:
            return LEGGINGS;
        case CHEST:
            return CHESTPLATE;
        default:
            return HELMET;
        }
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(slotOf(slot), item);
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        return orAir(getItem(slotOf(slot)));
    }

    @Override
    public void setArmorContents(ItemStack[] armor) {
        // A null array clears all four slots; items past the fourth are ignored here, whereas the
        // server rejects an array longer than four with an IllegalArgumentException.
        for (int i = 0; i < 4; i++)
            setItem(BOOTS + i, armor != null && i < armor.length ? armor[i] : null);
    }

    @Override
    public void setExtraContents(ItemStack[] extra) {
        // Likewise, entries after the first are ignored here, where the server rejects an array
        // longer than one.
        setItem(OFF_HAND, extra != null && extra.length > 0 ? extra[0] : null);
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        setItem(HELMET, helmet);
    }

    @Override
    public void setChestplate(ItemStack chestplate) {
        setItem(CHESTPLATE, chestplate);
    }

    @Override
    public void setLeggings(ItemStack leggings) {
        setItem(LEGGINGS, leggings);
    }

    @Override
    public void setBoots(ItemStack boots) {
        setItem(BOOTS, boots);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldItemSlot));
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public ItemStack getItemInHand() {
        return getItemInMainHand();
    }

    @Override
    public void setItemInHand(ItemStack stack) {
        setItemInMainHand(stack);
    }

    @Override
    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8)
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldItemSlot = slot;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }
}
