/*
 * Shop product that gives the materials a spawner drop type produces, using its own amount instead
 * of a stored ItemStack. If the drop type has a custom handler, giving skips items entirely and
 * puts the handler in the event, which give then calls with the purchase count. Otherwise the
 * ItemProductImpl pipeline runs on the drop type's materials.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerShopProductGivingDetermineEvent;
import de.ralvoria.bedwars.api.game.shop.product.ShopProductType;
import de.ralvoria.bedwars.api.game.shop.product.SpawnerItemShopProduct;
import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class SpawnerItemProduct extends ItemProductImpl implements SpawnerItemShopProduct, Cloneable {

    public DropType dropType;
    /**
     * Units per purchase; setAmount clamps it to at least 1, so 0 or -5 become 1.
     */
    public int amount = 1;

    public SpawnerItemProduct(final ShopItem2 shopItem) {
        super(shopItem);
    }

    public SpawnerItemProduct(final ShopItem2 shopItem, final UUID id) {
        super(shopItem, id);
    }

    @Override
    public ShopProductType getType() {
        return ShopProductType.SPAWNER_ITEM;
    }

    @Override
    public int getAmount() {
        return this.amount;
    }

    @Override
    public boolean setAmount(final int amount) {
        this.amount = Integer.max(1, amount);
        return true;
    }

    @Override
    public ItemStack[] getItemStacks() {
        // Each stack's amount is overwritten with this product's amount, and ItemProductImpl later
        // multiplies it by the purchase count.
        final ItemStack[] baseStacks = this.dropType.getDroppingMaterials();

        for (ItemStack stack : baseStacks)
            stack.setAmount(this.amount);

        return baseStacks;
    }

    @Override
    public void setItemStack(final ItemStack stack) {
        // The stacks come from the drop type, so replacing them is refused.
        throw new UnsupportedOperationException("You may not change the ItemStack of a " + getType().name());
    }

    @Override
    protected String resolveDisplayName(@Nullable final CommandSender sender) { return this.dropType.getName(sender); }

    @Override
    protected PlayerShopProductGivingDetermineEvent createGivingEvent(final Player player, @Nullable final Team team, @Nullable final Arena arena, final int amount) {
        if (this.dropType.getCustomHandler() != null) {
            // This event is returned without being fired through the plugin manager.
            return new PlayerShopProductGivingDetermineEvent(
                    player, team, arena, amount, this,
                    new ItemStack[0],
                    new PlayerShopProductGivingDetermineEvent.ExecutableCommand[0],
                    this.dropType.getCustomHandler());
        } else
            return super.createGivingEvent(player, team, arena, amount);
    }

    @Override
    public DropType getDropType() {
        return this.dropType;
    }

    @Override
    public void setDropType(final DropType dropType) {
        Validate.notNull(dropType, "dropType");

        this.dropType = dropType;
    }

    public SpawnerItemProduct copySpawner() {
        // The cast holds because ItemProductImpl.copyItem copies through Object.clone, which keeps
        // the runtime class; dropType and amount carry over in the shallow copy.
        return (SpawnerItemProduct) super.copyItem();
    }

    @Override
    public ItemProductImpl copyItem() {
        return copySpawner();
    }

    @Override
    public AbstractShopProduct copy() {
        return copySpawner();
    }

    @Override
    public Object clone() {
        return copySpawner();
    }
}
