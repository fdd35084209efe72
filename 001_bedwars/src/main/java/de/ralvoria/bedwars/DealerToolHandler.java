/*
 * Setup-tool component that places and removes dealer holograms. Right-clicking its hotbar item
 * opens a three-row chooser with a regular dealer and an upgrade dealer. Picking one spawns a
 * persistent hologram of that controller type at the player's current location, confirms it in
 * chat and closes the chooser. Punching a persistent dealer or upgrade-dealer hologram removes it
 * by setting its skin health to zero.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerInteractHologramEntityEvent;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.api.world.hologram.skin.DamageableSkin;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

class DealerToolHandler extends SetupToolHandler {
	DealerToolHandler(SetupToolSession session) {
        super(session);
	}

	@Override
	public void createItem(){
		// Occupies hotbar slot 6 of the session; the same item receives both item-use and
		// hologram-punch events.
		this.setSlot(6, new SetupToolSession.HotbarItem.Builder()
				.setItem(ItemFactory.create(MaterialMapping.VILLAGER_SPAWN_EGG))
				.setName(MessageBuilder.ofConfig(Message.SetupTool_Dealer))
				.setUseListener(this::onInteract)
				.setHoloListener(this::onHologramPunch)
		);
	}

	private void onInteract(PlayerInteractEvent e){
		// Left clicks and physical interactions are ignored, so only right clicks open the
		// chooser.
		if((e.getAction() != Action.RIGHT_CLICK_BLOCK) && (e.getAction() != Action.RIGHT_CLICK_AIR))
			return;

        final Player p = this.session.getPlayer();
		// The chooser has 3 rows; the two options sit in row 1, at columns 2 and 6.
		final ChestGUI gui = new ChestGUI(3, MessageBuilder.ofConfig(Message.SetupTool_SelectType).done(p));

		gui.setItem(
				ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.VILLAGER_SPAWN_EGG), ChatColor.WHITE + MessageBuilder.ofConfig(Message.SetupTool_Type_Dealer).done(p)),
				2, 1,
				(p2, clickType, shift) -> spawnDealer(HologramControllerType.DEALER)
		);

		gui.setItem(
				ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.COW_SPAWN_EGG), ChatColor.WHITE + MessageBuilder.ofConfig(Message.SetupTool_Type_UpgradeDealer).done(p)),
				6, 1,
				(p2, clickType, shift) -> spawnDealer(HologramControllerType.UPGRADE_DEALER)
		);

		SoundEffects.SETUPGUI_CLICK_PRIMARY.play(p);
		gui.open(p);
	}

	private void spawnDealer(HologramControllerType type){
        final Player p = this.session.getPlayer();
		// The hologram is spawned in the registered world whose name matches the player's world,
		// at the player's exact location including facing.
		HologramEntity hologram = Registries.worlds
            .find(p.getWorld().getName())
            .get()
            .spawnHologram(type, p.getLocation());

		// Marking it persistent is what later lets onHologramPunch remove it, because holograms
		// that are not persistent are ignored there.
		hologram.setPersistent(true);
		if(type == HologramControllerType.DEALER)
			MessageBuilder.ofConfig(Message.Spawned_Dealer).send(p);
		else
			MessageBuilder.ofConfig(Message.Spawned_UpgradeDealer).send(p);

		p.closeInventory();
		SoundEffects.SETUPGUI_CLICK_SWITCH.play(p);
	}

	private void onHologramPunch(PlayerInteractHologramEntityEvent e){
		if(!e.isPunch())
			return;

		final HologramEntity entity = e.getEntity();

		// Only persistent holograms can be punched away; other holograms, including other
		// controller types, are left untouched.
		if(!entity.isPersistent())
			return;

		final HologramControllerType controllerType = entity.getControllerType();

		if(     controllerType != HologramControllerType.DEALER
			&& controllerType != HologramControllerType.UPGRADE_DEALER)
			return;

		// Assumes dealer holograms always carry a DamageableSkin; zero health is the removal
		// trigger.
		final DamageableSkin skin = (DamageableSkin) entity.getSkin();
		skin.setHealth(0f);
	}
}
