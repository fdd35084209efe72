/*
 * Shared base for upgrade trigger handlers. It keeps a handler's type and the message keys for its
 * name and description, hands the type's id and the plugin instance to the API superclass, and
 * resolves the texts for each command sender. registerAll creates one instance of each of ten
 * handlers and registers them with the game API.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandler;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandlerType;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

public abstract class TriggerHandlerBase extends UpgradeTriggerHandler {
	
	private final UpgradeTriggerHandlerType type;
	private final Message nameKey, descriptionKey;
	
	public TriggerHandlerBase(UpgradeTriggerHandlerType type,
	                          Message nameKey, Message descriptionKey, boolean ignoreIfDead) {
		// The type's id becomes the handler id, and ignoreIfDead is forwarded unchanged; the
		// protection, feather-fall, haste, heal-pool and spawner-multiplier triggers all pass
		// false.
		super(type.getId(), ignoreIfDead, MBedwars.instance);
		
		this.type = type;
		this.nameKey = nameKey;
		this.descriptionKey = descriptionKey;
	}
	
	@Override
	public UpgradeTriggerHandlerType getType() {
		return this.type;
	}
	
	@Override
	public String getName(CommandSender sender) {
		return MessageBuilder.ofConfig(this.nameKey).done(sender, false);
	}
	
	@Override
	public List<String> getDescriptionLines(CommandSender sender) {
		final String raw = MessageBuilder.ofConfig(this.descriptionKey).done(sender, false);
		// A null description yields an empty list; otherwise the text is split into one entry per
		// line.
		return raw != null ? NumberUtil.splitLines(raw) : Collections.emptyList();
	}
	
	public static void registerAll() {
		GameAPI.get().registerUpgradeTriggerHandler(new ArmorProtectionTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new FeatherFallTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new HasteTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new HealPoolTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new SpawnerMultiplierTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new SharpnessUpgradeTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new RegularTrapUpgradeTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new AlarmTrapUpgradeTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new MiningFatigueTrapUpgradeTrigger());
		GameAPI.get().registerUpgradeTriggerHandler(new CounterOffensiveTrapUpgradeTrigger());
	}
}
