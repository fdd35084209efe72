/*
 * Builds holograms. A controller type is first mapped to a fresh controller. The entity kind's
 * skin class is then created by reflection and wired to a ViewerAdapter, a HologramImpl and that
 * controller. Settings are applied, and the hologram is registered with the visibility tracker and
 * the world's storage. Every entry point ends in spawnInWorld. The controller-based entry points
 * look up the entity kind and settings in config for each controller type. Errors during spawning
 * are printed and then rethrown as one RuntimeException.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramSkinType;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class HologramFactory {

	/**
	 * Each call returns a new controller instance. A type not listed here throws SecurityException
	 * instead of returning null.
	 */
	public static HologramControllerBase createController(HologramControllerType type) {
		switch (type) {
		case DEALER:
			return new DealerHologramController();
		case UPGRADE_DEALER:
			return new UpgradeDealerController();
		case TEAM_SELECTOR:
			return new TeamSelectorHologramController();
		case STATS_HOLO:
			return new StatsHologramController();
		case ARENASGUI_OPENER:
			return new ArenasGuiHologramController();
		case RANKING_STATUE:
			return new RankingStatueHologramController();
		case DEAD:
			return new DeadHologramController();
		default:
			throw new SecurityException("Add support for " + type);
		}
	}

	/**
	 * Uses the kind's default data and a DEAD controller.
	 */
	public static HologramImpl spawn(EntityKind entityKind, Location loc) {
		return spawnWithTypeAndController(entityKind, entityKind.createData(), loc, HologramControllerType.DEAD);
	}

	/**
	 * Uses the kind's default data but the controller for the given type.
	 */
	public static HologramImpl spawnWithController(EntityKind entityKind, Location loc, HologramControllerType controllerType) {
		return spawnWithHandler(entityKind, entityKind.createData(), loc, createController(controllerType));
	}

	public static HologramImpl spawnWithType(EntityKind entityKind, SkinProperties skinProperties, Location loc) {
		return spawnWithTypeAndController(entityKind, skinProperties, loc, HologramControllerType.DEAD);
	}

	public static HologramImpl spawnWithTypeAndController(EntityKind entityKind, SkinProperties skinProperties, Location loc, HologramControllerType type) {
		return spawnWithHandler(entityKind, skinProperties, loc, createController(type));
	}

	/**
	 * Resolves the plugin's storage for the location's world. If there is none, it throws at once
	 * and nothing is created.
	 */
	public static HologramImpl spawnWithHandler(EntityKind entityKind, SkinProperties skinProperties, Location loc, HologramControllerBase controller) {
		final WorldUtil world = WorldUtil.get(loc.getWorld());

		if (world == null)
			throw new IllegalStateException("World not loaded");

		return spawnInWorld(entityKind, skinProperties, loc, world, controller);
	}

	public static HologramImpl spawnInWorld(EntityKind entityKind, SkinProperties skinProperties, Location loc, final WorldUtil world, HologramControllerBase controller) {

		// sanity-checks
		if (world.asBukkit() != loc.getWorld())
			throw new IllegalStateException("Storage and world from location don't match");

		// This thread check only applies to NPC skins. Other skin kinds pass it on any thread.
		if (entityKind.toHologramSkinType() == HologramSkinType.NPC && !Bukkit.isPrimaryThread())
			throw new IllegalStateException("NPC holograms must be spawned in the main thread");

		// create
		try {
			// The adapter is passed to the skin's constructor before the hologram exists. Its
			// hologram field stays null until the assignment below, so its methods depend on that
			// assignment.
			final ViewerAdapter viewer = new ViewerAdapter();

			// create the hologram-entity & tell it about its hologram
			final AbstractHologramSkin<?> skin = (AbstractHologramSkin<?>) entityKind.skinClass
					.getConstructor(HologramWorld.class, Location.class)
					.newInstance(viewer, loc);
			final HologramImpl hologram = new HologramImpl(skin, controller, world);

			// This completes the links from skin to adapter to hologram. getViewers and onRemove
			// dereference this field.
			viewer.hologram = hologram;

			// Both the skin and the controller get their link to the hologram before the settings
			// are applied.
			skin.setHologramImpl(hologram);

			// register the hologram at its controller
			controller.setHologram(hologram);

			// apply the settings
			applySettings(skin, skinProperties);

			// initialize entity
			ServiceRegistry.visibilityTracker.addEntity(skin);
			world.addHologram(hologram, false);

			return hologram;
		}catch (InvocationTargetException ex) {
			// Reflection wraps any exception thrown by the skin constructor. The underlying cause
			// is printed instead of the wrapper.
			ex.getTargetException().printStackTrace();
		}catch (Exception ex) {
			ex.printStackTrace();
		}

		// This line is only reached after a caught failure, so callers get an exception and never
		// a null.
		throw new RuntimeException("Failed to spawn a holo");
	}

	public static HologramImpl spawnFromController(HologramControllerBase controller, Location loc) {
		final WorldUtil world = WorldUtil.get(loc.getWorld());

		if (world == null)
			throw new IllegalStateException("World not loaded");

		return spawnFromControllerInWorld(controller, loc, world);
	}

	/**
	 * For each controller type, picks the entity kind and settings from config. STATS_HOLO,
	 * RANKING_STATUE and DEAD instead use fixed kinds built here.
	 */
	public static HologramImpl spawnFromControllerInWorld(HologramControllerBase controller, Location loc, final WorldUtil world) {
		EntityKind type = null;
		SkinProperties settings = null;

		switch (controller.getType()) {
			case DEALER:
				settings = Config2.entitytype_dealer.getValue();
				type = Config2.entitytype_dealer.getKey();
				break;
			case UPGRADE_DEALER:
				settings = Config2.entitytype_upgradedealer.getValue();
				type = Config2.entitytype_upgradedealer.getKey();
				break;
			case TEAM_SELECTOR:
				settings = Config2.entitytype_teamselect.getValue();
				type = Config2.entitytype_teamselect.getKey();
				break;
			case STATS_HOLO:
				settings = new HologramSettings();
				type = EntityKind.HOLOGRAM_STATS;
				break;
			case ARENASGUI_OPENER:
				settings = Config2.entitytype_arenasguistatue.getValue();
				type = Config2.entitytype_arenasguistatue.getKey();
				break;
			case RANKING_STATUE:
				// The ranking statue is an armor stand whose name is set to null.
				settings = new ArmorStandSkin()
						.setName(null);
				type = EntityKind.ARMOR_STAND;
				break;
			case DEAD:
				settings = new VillagerSpawnData()
						.setName("Persistent dead hologram");
				type = EntityKind.VILLAGER;
				break;
			default:
				throw new SecurityException("Add support for " + controller.getType());
		}

		return spawnInWorld(type, settings, loc, world, controller);
	}

	/**
	 * Passes skin callbacks on to the hologram. Viewers come from the tracker's state, sync tasks
	 * go to the visibility tracker, and removal is forwarded to the hologram's viewer.
	 */
	static class ViewerAdapter implements HologramWorld {

		public HologramImpl hologram;

		@Override
		public List<Player> getViewers() {
			// Until the tracker assigns viewer state, this returns an empty list rather than null.
			return this.hologram.getViewerState() != null ? this.hologram.getViewerState().viewers : Collections.emptyList();
		}

		@Override
		public void runSync(final Runnable runnable) {
			ServiceRegistry.visibilityTracker.execute(runnable);
		}

		@Override
		public void onRemove() {
			// Removal is only forwarded if a viewer has been set.
			if (this.hologram.getViewer() != null)
				this.hologram.getViewer().onRemove();
		}
	}

	/**
	 * The unchecked casts tie the wildcard skin to the settings' type so the call compiles.
	 * Nothing here checks that the two actually match.
	 */
	private static <T extends SkinProperties> void applySettings(Object skin, Object settings) {
		((AbstractHologramSkin<T>) skin).applySettings((T) settings);
	}
}
