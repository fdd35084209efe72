/*
 * A special block whose type is always CUSTOM and whose identity is a string id. It writes that id
 * to JSON, and when a handler is set it lets the handler read and write its own data under a
 * nested "storage" object. The block has no update or interaction behaviour of its own.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.CustomBlock;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.tools.Validate;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;

public class CustomBlockImpl extends SpecialBlockImpl implements CustomBlock {

	/**
	 * Placeholder id that stays until setId or load replaces it.
	 */
	@Getter private String id = "bedwars:undefined_custom_block";
	@Getter @Setter private Handler handler;

	public CustomBlockImpl(final WorldUtil world, final int location, final short typeId, final int versionId) {
		super(world, location, typeId, versionId);
	}

	@Override
	public BlockType getType() {
		return BlockType.CUSTOM;
	}

	@Override
	public void setId(final String id) {
		Validate.notNull(id, "id");

		this.id = id;
	}

	@Override
	public void update() {
	}

	@Override
	public void onInteract(final Player player, final PlayerInteractEvent ev) {
	}

	@Override
	public void load(final JsonObject json) {
		// load expects an "id" member. "storage" reaches the handler only if a handler was set
		// before loading; otherwise it is ignored.
		this.id = json.get("id").getAsString();

		if(this.handler != null && json.has("storage"))
			this.handler.load(this, json.getAsJsonObject("storage"));
	}

	@Override
	public void save(final JsonObject json) {
		json.addProperty("id", this.id);

		if(this.handler != null) {
			// Each save gives the handler a fresh, empty storage object, so nothing from an
			// earlier save carries over into it.
			final JsonObject storage = new JsonObject();

			this.handler.save(this, storage);
			json.add("storage", storage);
		}
	}

}
