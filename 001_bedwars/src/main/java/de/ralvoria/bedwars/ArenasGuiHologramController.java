/*
 * Hologram controller that opens the arenas GUI for a configured layout when a player interacts,
 * optionally filtered by an arena condition group. The layout id, display name and condition text
 * are persisted as JSON through serialize and deserialize. The condition is held both as raw text,
 * for saving, and as a LazyReference. Text set through setConditionText is only parsed when
 * handleInteract calls get(), so a syntax error reaches the interacting player instead of failing
 * at load time.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.exception.ArenaConditionParseException;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.controller.ArenasGUIController;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.LazyReference;
import de.ralvoria.bedwars.tools.Validate;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.AccessLevel;
import lombok.Getter;

import org.bukkit.entity.Player;

@Getter
public class ArenasGuiHologramController extends HologramControllerBase implements ArenasGUIController {
	
	private String layoutId = "";
	private String name = "";
	private LazyReference<ArenaConditionGroup> arenasCondition;
	/**
	 * Raw condition string kept beside the reference so serialize can write it back; excluded from
	 * the generated getters.
	 */
	@Getter(AccessLevel.NONE)
	private String conditionText;
	
	@Override
	public HologramControllerType getType() {
		return HologramControllerType.ARENASGUI_OPENER;
	}
	
	@Override
	public void handleInteract(Player player) {
		final ArenaLayout layout = (ArenaLayout) Registries.arenaLayouts.find(layoutId).orElse(null);
		
		// no template found, tell player
		if(layout == null) {
			MessageBuilder.ofConfig(Message.Unknown_Layout)
				.setPlaceholder("layout", layoutId)
				.send(player);
			return;
		}
		
		// load arena condition
		ArenaConditionGroup condition = null;
		
		if(arenasCondition != null) {
			try {
				condition = arenasCondition.get();
			} catch(RuntimeException e) {
				// The supplier built in setConditionText wraps the ArenaConditionParseException in
				// a RuntimeException; its cause carries the syntax message shown to the player.
				final ArenaConditionParseException cause = (ArenaConditionParseException) e.getCause();
				
				MessageBuilder.ofConfig(Message.Error_Occurred_Syntax)
					.setPlaceholder("message", cause.getMessage())
					.send(player);
				return;
			}
		}
		
		// open the arenas gui
		ServiceRegistry.arenasGuiOpener.open(player, layout, condition);
	}
	
	@Override
	public void applyProperties() {
		getHologramEntity().setDisplayName(name);
	}
	
	@Override
	public void serialize(JsonObject object) {
		object.addProperty("layout-id", layoutId);
		// The name is Base64-encoded from its UTF-8 bytes, and deserialize decodes it with the
		// same charset.
		object.addProperty("name-base64", Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)));
		
		// parsed string
		if(conditionText != null)
			object.addProperty("condition", conditionText);
	}
	
	/**
	 * A plain name key takes precedence over name-base64, which is what serialize writes; without
	 * either the name becomes Nameless Holo. The condition is only replaced when the key is
	 * present.
	 */
	@Override
	public void deserialize(JsonObject object) {
		layoutId = object.get("layout-id").getAsString();
		
		// name
		if(object.has("name"))
			name = object.get("name").getAsString();
		else if(object.has("name-base64"))
			name = new String(Base64.getDecoder().decode(object.get("name-base64").getAsString().getBytes()), StandardCharsets.UTF_8);
		else
			name = "Nameless Holo";
		
		// parsed string
		if(object.has("condition"))
			setConditionText(object.get("condition").getAsString());
	}
	
	@Override
	public void setLayoutId(String layoutId) {
		Validate.notNull(layoutId, "layoutId");
		
		this.layoutId = layoutId;
	}
	
	@Override
	public void setName(String name) {
		Validate.notNull(name, "name");
		
		this.name = name;
	}
	
	@Override
	public void setArenasCondition(@Nullable ArenaConditionGroup arenasCondition) {
		if(arenasCondition != null) {
			// The group is already parsed, so the supplier only returns it; its toString form
			// becomes the text written by serialize.
			this.arenasCondition = new LazyReference<>(() -> arenasCondition);
			this.conditionText = arenasCondition.toString();
			
		} else {
			this.arenasCondition = null;
			this.conditionText = null;
		}
	}
	
	public void setConditionText(@Nullable String text) {
		if(text != null) {
			// The checked parse exception is wrapped so it can leave the lambda; handleInteract
			// unwraps it again.
			this.arenasCondition = new LazyReference<>(() -> {
				try {
					return new ArenaConditionParser().parse(text);
				} catch(ArenaConditionParseException e) {
					throw new RuntimeException(e);
				}
			});
			this.conditionText = text;
			
		} else {
			this.arenasCondition = null;
			this.conditionText = null;
		}
	}
}
