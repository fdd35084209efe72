/*
 * Shared base for the upgrade trigger handlers. It passes the type's id, the trap flag and the
 * plugin instance up to UpgradeTriggerHandler, keeps the type and the name and description
 * messages, and renders those messages for each command sender. Subclasses supply only these
 * values and their own onTrigger effect. registerAll creates one instance of each of the nine
 * handlers and registers it with the game API.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandler;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

public abstract class BaseUpgradeTriggerHandler extends UpgradeTriggerHandler {

	private final UpgradeTriggerHandlerType type;
	private final Message nameText, descriptionText;

	public BaseUpgradeTriggerHandler(UpgradeTriggerHandlerType type, Message nameText, Message descriptionText, boolean trap){
		super(type.getId(), trap, MBedwars.instance);

		this.type = type;
		this.nameText = nameText;
		this.descriptionText = descriptionText;
	}

	@Override
	public UpgradeTriggerHandlerType getType(){
		return type;
	}

	@Override
	public String getName(CommandSender p){
		return MessageBuilder.ofConfig(nameText).done(p, false);
	}

	@Override
	public List<String> getDescriptionLines(CommandSender p) {
		// The description is rendered for this sender and then split by NumberUtil.splitLines into
		// one list entry per line.
		final String raw = MessageBuilder.ofConfig(descriptionText).done(p, false);

		// A null render gives an empty list rather than null, so callers can iterate the result
		// without a check.
		return raw != null ? NumberUtil.splitLines(raw) : new ArrayList<>();
	}

	public static void registerAll(){
		GameAPI.get().registerUpgradeTriggerHandler(new ArmorProtectionTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new HasteTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new HealPoolTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new SpawnerMultiplierTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new SharpnessTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new AlarmTrapTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new CounterOffensiveTrapTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new MiningFatigueTrapTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new RegularTrapTrigger());
	}
}
