/*
 * Presents a player-shaped NPC backed by a generated GameProfile with a random UUID and an NMS
 * player entity. Showing it to a player runs a timed ExecutionChain: the first two player info
 * packets and the skin metadata packet go out in order, and the last info packet, head rotation
 * and equipment follow after a delay. pendingChains records the running chain per player, so
 * repeated showTo calls are ignored while one runs and hideFrom cancels it before destroying.
 * Short single-line names go into the profile, and all others into the entity's custom name.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import de.ralvoria.bedwars.api.world.hologram.skin.NPCHologramSkin;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Either;
import de.ralvoria.bedwars.tools.ExecutionChain;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.VarSound;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class NPCSkin extends AbstractHologramSkin<NpcSettings> implements NPCHologramSkin, PlayerVisible, EquipmentHolder {

	/**
	 * Profile name used whenever the display name goes into the entity's custom name instead.
	 */
	public static final String HIDDEN_NAME = "§4§2§0";

	private GameProfile profile;

	/**
	 * Three packets from createPlayerInfoPackets: showTo sends indexes 0 and 1 first and index 2
	 * last, and hideFrom sends index 2 when it cancels a chain.
	 */
	private volatile Object[] skinPackets;
	private volatile Object skinPacket;
	private Object destroyPacket;

	private volatile String skinTexture = null;
	private volatile String skinSignature = null;

	/**
	 * Holds a player's show chain until it finishes, fails or is cancelled.
	 */
	private final Map<Player, ExecutionChain> pendingChains = new HashMap<>();
	@Getter
	private final Equipment equipment = new Equipment(this);

	public NPCSkin(HologramWorld owner, Location location) {
		super(owner, location);
	}

	@Override
	public EntityKind getKind() {
		return EntityKind.NPC;
	}

	@Override
	public float getWidth() {
		return 0.6f;
	}

	@Override
	public float getHeight() {
		return 1.8f;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.PLAYER;
	}

	@Override
	@Nullable
	public VarSound getDamageSound() {
		return SoundEffects.ENTITY_PLAYER_HURT;
	}

	@Override
	@Nullable
	public VarSound getDeathSound() {
		return SoundEffects.ENTITY_PLAYER_DEATH;
	}

	@Override
	public void applySettings(NpcSettings settings) {
		try {
			// The empty name is replaced by setCustomName below, which writes the profile's name
			// field.
			this.profile = new GameProfile(UUID.randomUUID(), "");

			// spawn entity
			this.nmsEntity = ServerVersion.getNmsExt().createPlayerEntity(this.profile, this.location.getWorld());
			this.entityId = this.getBukkitEntity().getEntityId();

			// prepare destroy packet
			this.destroyPacket = this.createDestroyPacket(this.entityId);

			this.setLocation(this.location, true); // apply location

			this.setCustomName(settings.name);

			// Runs after the name is set so the info packets carry the chosen profile name.
			this.refreshMetadata();

			// NPCSelfSkin fetches per viewer instead; the callback also yields to any skin set
			// while the fetch was pending.
			if (settings.uuid != null && !(this instanceof NPCSelfSkin)) {
				ServiceRegistry.skinFetcher.fetchSkin(Either.left(settings.uuid), (profileContainer) -> {
					if (!profileContainer.isPresent() || this.hasSkin())
						return;

					this.setSkin(profileContainer.get().getValue(), profileContainer.get().getSignature());
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showTo(Player p) {
		// check for pending data
		final ExecutionChain existingChain = this.pendingChains.get(p);

		// A chain still running for this player means a show is in progress, so this call does
		// nothing.
		if (existingChain != null && existingChain.isRunning())
			return;

		final MBedwars plugin = MBedwars.instance;
		// On error the entry is dropped so a later showTo can start over.
		final ExecutionChain chain = ExecutionChain
			.init(plugin)
			.error((error) -> this.pendingChains.remove(p));

		final ProtocolLibHook protocolListener = ServiceRegistry.hookManager.getHook(ProtocolLibHook.class);
		// When ProtocolLib has main-thread listeners, each packet queued through sendPacket first
		// waits an extra sync delay of 2.
		final boolean isUsingProtocolLib = protocolListener != null && protocolListener.hasMainThreadListeners();

		// Queues a send in the chain rather than sending at once.
		Consumer<Object> sendPacket = (packet) -> {
			if (isUsingProtocolLib)
				chain.syncLater(2L);

			chain.then(() -> ServerVersion.getNms().sendPacket(p, packet));
		};

		// send player info
		chain.then(() -> ServerVersion.getNms().sendPacket(p, this.skinPackets[0]));
		sendPacket.accept(this.skinPackets[1]);

		sendPacket.accept(this.skinPacket);

		// wait for skin data and then send player info remove
		chain
			.asyncLater(25L)
			.then(() -> ServerVersion.getNms().sendPacket(p, this.skinPackets[2]))
			.then(() -> this.sendHeadRotation(p))
			.then(() -> this.pendingChains.remove(p))
			.run();

		this.pendingChains.put(p, chain);
	}

	private void sendHeadRotation(Player p) {
		ServerVersion.getNms().sendPacket(p, this.skinPacket);
		this.equipment.sendTo(p);

		// A failure here is only logged; the identical packet below is sent outside any try, so
		// its exceptions are not caught here.
		try {
			final Object rotationPacket = ServerVersion.getNmsExt().createHeadRotationPacket(this.nmsEntity, this.location.getYaw());
			ServerVersion.getNms().sendPacket(p, rotationPacket);
		} catch (Exception e) {
			e.printStackTrace();
		}

		{
			final Object rotationPacket = ServerVersion.getNmsExt().createHeadRotationPacket(this.nmsEntity, this.location.getYaw());
			ServerVersion.getNms().sendPacket(p, rotationPacket);
		}
	}

	@Override
	public void hideFrom(Player p) {
		if (this.skinPackets[1] == null)
			return;

		// With no pending chain, a finished show has already sent the final info packet, so only
		// the destroy packet is needed; a pending chain is cancelled first.
		final ExecutionChain chain = this.pendingChains.get(p);

		if (chain != null) { // data being sent to the client -> delay hidePacket
			chain.cancel(() -> {
				// Sends only if this chain is still the one recorded, so a chain already replaced
				// by a newer showTo sends nothing.
				if (!this.pendingChains.remove(p, chain))
					return;

				ServerVersion.getNms().sendPacket(p, this.destroyPacket);
				// The cancelled chain may not have sent its final info packet yet, so it is sent
				// here after the destroy packet.
				ServerVersion.getNms().sendPacket(p, this.skinPackets[2]);
			});
		} else // no further packets are being prepared to be sent
			ServerVersion.getNms().sendPacket(p, this.destroyPacket);
	}

	@Override
	public void updateFor(Player p, boolean facingOnly) {
		Object teleportPacket = ServerVersion.getNmsExt().createTeleportPacket(this.nmsEntity);
		ServerVersion.getNms().sendPacket(p, teleportPacket);

		Object rotationPacket = ServerVersion.getNmsExt().createHeadRotationPacket(this.nmsEntity, this.location.getYaw());
		ServerVersion.getNms().sendPacket(p, rotationPacket);
	}

	@Override
	public void refreshMetadata() {
		try {
			this.skinPackets = ServerVersion.getNmsExt().createPlayerInfoPackets(this.nmsEntity, this.profile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setCustomName(@Nullable String name) {
		final String newProfileName;

		{
			String profileName = HIDDEN_NAME;
			String entityName = null;

			if (name != null) {
				final String lines[] = NumberFormatter.splitNewlines(name);

				// The name Shop is one line of 4 bytes and becomes the profile name. A two-line
				// name, or one of 16 or more bytes in the default charset, goes to the entity's
				// custom name while the profile shows HIDDEN_NAME.
				if (lines.length == 1 && lines[0].getBytes().length < 16)
					profileName = name;
				else
					entityName = name;
			}

			newProfileName = profileName;

			try {
				super.setCustomName(entityName);

				// The new profile name reaches viewers only once refreshMetadata rebuilds the info
				// packets.
				final Field fieldName = ReflectionUtil.findField(this.profile.getClass(), "name");
				fieldName.set(this.profile, newProfileName);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setSkin(String texture, String signature) {
		Validate.isTrue(
			(texture == null && signature == null)
			|| (texture != null && signature != null),
			"Both parameters (texture & signature) must both be either non-null or null");

		// skip if unchanged
		if (texture == null) {
			// Skips unchanged input, such as resetting a skin that was never set or setting the
			// same texture and signature again.
			if (this.skinTexture == null && this.skinSignature == null)
				return;
		}
		else if (this.skinTexture != null && this.skinTexture.equals(texture) && this.skinSignature.equals(signature))
			return;

		// The fields change at once so hasSkin reflects the new value immediately, while the
		// profile property is updated in a later task.
		this.skinTexture = texture;
		this.skinSignature = signature;

		// update server profile
		this.runLater(() -> {
			final PropertyMap propertyMap = this.profile.getProperties();

			// Old textures are removed first so the profile holds at most one textures property.
			propertyMap.removeAll("textures");

			if (texture != null)
				propertyMap.put("textures", new Property("textures", texture, signature));

			try {
				ServerVersion.getNms().enableSkinLayers(this.nmsEntity);
				this.skinPacket = this.createMetadataPacket();

				// send metadata packet
				for (Player p: this.getViewers())
					ServerVersion.getNms().sendPacket(p, this.skinPacket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	@Override
	public void resetSkin() {
		this.setSkin(null, null);
	}

	@Override
	public boolean hasSkin() {
		return this.skinTexture != null;
	}

	@Nullable
	@Override
	public String getSkinTexture() {
		return this.skinTexture;
	}

	@Nullable
	@Override
	public String getSkinSignature() {
		return this.skinSignature;
	}

	@Override
	public void setSneaking(boolean sneaking) {
		((Player) this.getBukkitEntity()).setSneaking(sneaking);

		// Both the Bukkit sneaking flag and the NMS pose are set, and updateBukkitMetadata then
		// publishes them.
		if (sneaking)
			ServerVersion.getNmsExt().setEntityPose(this.nmsEntity, "CROUCHING");
		else
			ServerVersion.getNmsExt().setEntityPose(this.nmsEntity, "STANDING");

		this.updateBukkitMetadata();
	}

	@Override
	public boolean isSneaking() {
		return ((Player) this.getBukkitEntity()).isSneaking();
	}

	@Override
	public Equipment getEquipmentSet() {
		return this.equipment;
	}

	@Override
	public void copyFrom(AbstractHologramSkin<?> _other) {
		super.copyFrom(_other);

		if (_other.getKind() != this.getKind())
			return;

		final NPCSkin other = (NPCSkin) _other;

		this.equipment.copyFrom(other.equipment);
		// Goes through setSkin, so an identical skin is skipped and a new one reaches viewers in a
		// later task.
		this.setSkin(other.skinTexture, other.skinSignature);
	}
}
