// Stand-in server (no Minecraft server can be had here): an inventory: its slots, holder, type, title and viewers.
package standin.server.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {

    protected final ItemStack[] items;
    private final InventoryHolder holder;
    private final InventoryType type;
    private String title;
    private int maxStackSize = 64;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Adds a viewer (a player that opened this inventory). */
    public void onOpen(HumanEntity who) {
        if (!viewers.contains(who))
            viewers.add(who);
    }

    public void onClose(HumanEntity who) {
        viewers.remove(who);
    }

    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public int getMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public void setMaxStackSize(int size) {
        maxStackSize = size;
    }

    @Override
    public ItemStack getItem(int index) {
        final ItemStack item = items[index];
        return isEmpty(item) ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = isEmpty(item) ? null : item.clone();
    }

    /** Fills partial stacks of the same item first, then empty slots; returns what did not fit by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        final HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            final ItemStack stack = stacks[i];
            // A null stack is skipped here, while a Bukkit server throws IllegalArgumentException
            // when any argument is null.
            if (isEmpty(stack))
                continue;
            int remaining = stack.getAmount();
            final int max = Math.min(maxStackSize, stack.getMaxStackSize());
            for (int slot = 0; slot < getStorageSize() && remaining > 0; slot++) {
                final ItemStack existing = items[slot];
                if (!isEmpty(existing) && existing.isSimilar(stack) && existing.getAmount() < max) {
                    final int move = Math.min(remaining, max - existing.getAmount());
                    existing.setAmount(existing.getAmount() + move);
                    remaining -= move;
                }
            }
            for (int slot = 0; slot < getStorageSize() && remaining > 0; slot++) {
                if (isEmpty(items[slot])) {
                    final ItemStack put = stack.clone();
                    put.setAmount(Math.min(remaining, max));
                    items[slot] = put;
                    remaining -= put.getAmount();
                }
            }
            if (remaining > 0) {
                final ItemStack rest = stack.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** The number of slots that addItem fills (a player's armor and off hand are not among them). */
    protected int getStorageSize() {
        return items.length;
    }

    /** Takes away the amounts of similar items; returns what could not be found by argument index. */
    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        final HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            final ItemStack stack = stacks[i];
            // Null stacks are skipped here too, where a Bukkit server rejects them with
            // IllegalArgumentException.
            if (isEmpty(stack))
                continue;
            int remaining = stack.getAmount();
            for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                final ItemStack existing = items[slot];
                if (isEmpty(existing) || !existing.isSimilar(stack))
                    continue;
                final int take = Math.min(remaining, existing.getAmount());
                existing.setAmount(existing.getAmount() - take);
                if (existing.getAmount() <= 0)
                    items[slot] = null;
                remaining -= take;
            }
            if (remaining > 0) {
                final ItemStack rest = stack.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        final ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++)
            copy[i] = getItem(i);
        return copy;
    }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length)
            throw new IllegalArgumentException("Invalid inventory size; expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++)
            setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override
    public ItemStack[] getStorageContents() {
        final ItemStack[] copy = new ItemStack[getStorageSize()];
        for (int i = 0; i < copy.length; i++)
            copy[i] = getItem(i);
        return copy;
    }

    @Override
    public void setStorageContents(ItemStack[] contents) {
        // An array longer than the storage slots has its extra elements ignored here, while a
        // Bukkit server throws IllegalArgumentException for it.
        for (int i = 0; i < getStorageSize(); i++)
            setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override
    public boolean contains(Material material) {
        return first(material) >= 0;
    }

    @Override
    public boolean contains(ItemStack item) {
        if (item == null)
            return false;
        for (ItemStack i : items)
            if (item.equals(i))
                return true;
        return false;
    }

    @Override
    public boolean contains(Material material, int amount) {
        if (amount <= 0)
            return true;
        int found = 0;
        for (ItemStack i : items)
            if (!isEmpty(i) && i.getType() == material)
                found += i.getAmount();
        return found >= amount;
    }

    @Override
    public boolean contains(ItemStack item, int amount) {
        if (item == null)
            return false;
        if (amount <= 0)
            return true;
        int count = 0;
        for (ItemStack i : items)
            if (item.equals(i))
                count++;
        return count >= amount;
    }

    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null)
            return false;
        if (amount <= 0)
            return true;
        int found = 0;
        for (ItemStack i : items)
            if (!isEmpty(i) && item.isSimilar(i))
                found += i.getAmount();
        return found >= amount;
    }

    @Override
    public HashMap<Integer, ? extends ItemStack> all(Material material) {
        final HashMap<Integer, ItemStack> all = new HashMap<>();
        for (int i = 0; i < items.length; i++)
            if (!isEmpty(items[i]) && items[i].getType() == material)
                all.put(i, items[i]);
        return all;
    }

    @Override
    public HashMap<Integer, ? extends ItemStack> all(ItemStack item) {
        final HashMap<Integer, ItemStack> all = new HashMap<>();
        for (int i = 0; i < items.length; i++)
            if (item != null && item.equals(items[i]))
                all.put(i, items[i]);
        return all;
    }

    @Override
    public int first(Material material) {
        for (int i = 0; i < items.length; i++)
            if (!isEmpty(items[i]) && items[i].getType() == material)
                return i;
        return -1;
    }

    @Override
    public int first(ItemStack item) {
        if (item == null)
            return -1;
        for (int i = 0; i < items.length; i++)
            if (item.equals(items[i]))
                return i;
        return -1;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < getStorageSize(); i++)
            if (isEmpty(items[i]))
                return i;
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack item : items)
            if (!isEmpty(item))
                return false;
        return true;
    }

    @Override
    public void remove(Material material) {
        for (int i = 0; i < items.length; i++)
            if (!isEmpty(items[i]) && items[i].getType() == material)
                items[i] = null;
    }

    @Override
    public void remove(ItemStack item) {
        for (int i = 0; i < items.length; i++)
            if (item != null && item.equals(items[i]))
                items[i] = null;
    }

    @Override
    public void clear(int index) {
        items[index] = null;
    }

    @Override
    public void clear() {
        for (int i = 0; i < items.length; i++)
            items[i] = null;
    }

    @Override
    public List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public ListIterator<ItemStack> iterator() {
        return iterator(0);
    }

    @Override
    public ListIterator<ItemStack> iterator(int index) {
        final int start = index < 0 ? items.length + index : index;
        return new ListIterator<ItemStack>() {
            private int next = start;
            private int last = -1;

            @Override
            public boolean hasNext() {
                return next < items.length;
            }

            @Override
            public ItemStack next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                last = next;
                return getItem(next++);
            }

            @Override
            public boolean hasPrevious() {
                return next > 0;
            }

            @Override
            public ItemStack previous() {
                if (!hasPrevious())
                    throw new NoSuchElementException();
                last = --next;
                return getItem(next);
            }

            @Override
            public int nextIndex() {
                return next;
            }

            @Override
            public int previousIndex() {
                return next - 1;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void set(ItemStack item) {
                if (last < 0)
                    throw new IllegalStateException();
                setItem(last, item);
            }

            @Override
            public void add(ItemStack item) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public Location getLocation() {
        if (holder instanceof BlockState)
            return ((BlockState) holder).getLocation();
        if (holder instanceof Entity)
            return ((Entity) holder).getLocation();
        return null;
    }

    @Override
    public String toString() {
        return "StandInInventory{type=" + type + ",size=" + items.length + ",title=" + title + "}";
    }
}
