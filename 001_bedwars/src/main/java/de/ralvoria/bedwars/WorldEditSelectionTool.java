/*
 * Provides each player's region selection, backed by a WorldEdit session when enable finds a
 * usable WorldEdit and otherwise by BasicRegionSelection points set with a specially named wooden
 * axe. getSelection creates the selection on first request and stores it in player metadata, so
 * its type follows whether a session existed at that moment.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.Plugin;

public class WorldEditSelectionTool extends PluginHookBase {

    private WorldEditSession selectionImpl = null;

    @Override
    public HookType getType() {
        return HookType.RegionEdit;
    }

    @Override
    public void enable(Plugin plugin) {
        // A missing or disabled WorldEdit gives -1, which matches no case and leaves selectionImpl
        // null.
        switch (getWorldEditVersion(Bukkit.getServer().getPluginManager().getPlugin("WorldEdit"))){
            case 1:
                selectionImpl = new WorldEditLegacySession();
                break;
            case 7:
                selectionImpl = new WorldEditModernSession();
                break;
        }
    }

    @Override
    public void onDisable(){

    }

    public boolean hasSelectionImpl() {
        return this.selectionImpl != null;
    }

    public void onInteract(PlayerInteractEvent e){
        if(selectionImpl != null) return; // Dont use if WorldEdit could be used
        if(e.getClickedBlock() == null || e.getItem() == null) return;

        final MaterialMapping mMapping = MaterialMapping.findByMaterial(e.getItem().getType(), ItemKind.ITEM);

        if(mMapping == null || mMapping != MaterialMapping.WOODEN_AXE) return;

        // Only an axe whose display name equals the configured name counts, so ordinary wooden
        // axes behave normally.
        if(!ConfigUtil.POSITION_AXE_NAME.equals(ItemUtils.getDisplayName(e.getItem())))
            return;

        // Cancelling keeps the click from also acting on the block.
        e.setCancelled(true);

        final RegionSelection regionSelection = this.getSelection(e.getPlayer());
        final Location blockLoc = e.getClickedBlock().getLocation();

        // Left click sets point 1 and right click point 2; other actions are cancelled but change
        // nothing.
        if(e.getAction() == Action.LEFT_CLICK_BLOCK) {
            regionSelection.setPos1(blockLoc);

            MessageBuilder.ofConfig(Message.WorldEdit_Changed)
                    .setPlaceholder("id", "1")
                    .setPlaceholder("x", blockLoc.getBlockX() + "")
                    .setPlaceholder("y", blockLoc.getBlockY() + "")
                    .setPlaceholder("z", blockLoc.getBlockZ() + "")
                    .send(e.getPlayer());

        } else if(e.getAction() == Action.RIGHT_CLICK_BLOCK) {
            regionSelection.setPos2(blockLoc);

            MessageBuilder.ofConfig(Message.WorldEdit_Changed)
                    .setPlaceholder("id", "2")
                    .setPlaceholder("x", blockLoc.getBlockX() + "")
                    .setPlaceholder("y", blockLoc.getBlockY() + "")
                    .setPlaceholder("z", blockLoc.getBlockZ() + "")
                    .send(e.getPlayer());
        }
    }

    public RegionSelection getSelection(Player p){
        return ServiceRegistry.playerMetadata.getOrCompute(p, PlayerAction.MetadataKey.REGION_EDIT_SELECTION, () -> {
            if (this.selectionImpl != null)
                return new WorldEditRegionSelection(p, this.selectionImpl);
            else
                return new BasicRegionSelection(p);
        });
    }

    public static int getWorldEditVersion(@Nullable Plugin rawWorldEdit) {
        if (rawWorldEdit == null || !rawWorldEdit.isEnabled())
            return -1;

        // The WorldEdit flavour is inferred from the server's minor version, not from the plugin
        // itself: minor version 12 gives 1 and minor version 16 gives 7.
        if (ServerVersion.getCurrentHandler().getMinorVersion() >= 13)
            return 7;
        else
            return 1;
    }
}
