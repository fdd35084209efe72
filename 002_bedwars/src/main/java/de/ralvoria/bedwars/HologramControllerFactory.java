/*
 * Builds holograms: picks a controller for a type, instantiates the skin class by reflection, and
 * wires the resulting handle, holder, controller and world storage to each other. The spawn
 * overloads fill in defaults (a DEAD controller, the variant's own data, the world's storage) and
 * all funnel into the five-argument spawn. spawnForController instead derives skin variant and
 * data from the controller type, mostly from config entries whose key is the variant and whose
 * value is the data. Each successful spawn queues the hologram with the global viewer tracker and
 * adds it to the world's storage.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.config.ConfigValue;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

@SuppressWarnings({"rawtypes", "unchecked"})
public class HologramControllerFactory {

	// Creates a new controller per call; types not listed here yield null.
	public static HologramControllerBase createController(final HologramControllerType type) {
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
			case DEAD:
				return new DeadHologramController();
			default:
				return null;
		}
	}

	// Uses the variant's default data and a DEAD controller.
	public static HologramHolder spawn(SkinVariant variant, Location loc) {
		return spawn(variant, variant.createData(), loc, HologramControllerType.DEAD);
	}

	public static HologramHolder spawn(SkinVariant variant, Location loc, HologramControllerType controllerType) {
		return spawn(variant, variant.createData(), loc, createController(controllerType));
	}

	public static HologramHolder spawn(SkinVariant variant, SkinData data, Location loc) {
		return spawn(variant, data, loc, HologramControllerType.DEAD);
	}

	public static HologramHolder spawn(SkinVariant variant, SkinData data, Location loc, HologramControllerType controllerType) {
		return spawn(variant, data, loc, createController(controllerType));
	}

	public static HologramHolder spawn(SkinVariant variant, SkinData data, Location loc, HologramControllerBase controller) {
		// Storage is looked up per world; an unloaded world makes every spawn overload fail with
		// IllegalStateException.
		final WorldSpecialBlockStorage storage = WorldSpecialBlockStorage.forWorld(loc.getWorld());
		if (storage == null)
			throw new IllegalStateException("World not loaded");
		return spawn(variant, data, loc, storage, controller);
	}

	public static HologramHolder spawn(SkinVariant variant, SkinData data, Location loc, WorldSpecialBlockStorage storage, HologramControllerBase controller) {
		// Compared by identity, so the storage must belong to the exact World object of the
		// location.
		if (storage.asBukkit() != loc.getWorld())
			throw new IllegalStateException("Storage and world from location don't match");

		try {
			final SpawnContext context = new SpawnContext();
			// The skin class must declare a public (HologramContext, Location) constructor; during
			// that constructor the context has no holder yet, so its callbacks cannot be used
			// there.
			final HologramHandle hologram = (HologramHandle) variant.skinClass.getConstructor(HologramContext.class, Location.class).newInstance(context, loc);
			final HologramHolder holder = new HologramHolder(hologram, controller, storage);

			// Holder, handle and controller are linked before config and registration so both can
			// already reach the holder.
			context.hologram = holder;
			hologram.setHologramEntity(holder);
			controller.setHologram(holder);

			applyConfig(hologram, data);
			// Registration is only queued and takes effect on the tracker's next tick, and is
			// ignored while the tracker is not running.
			BedwarsGlobals.hologramViewers.registerHologram(hologram);
			storage.addHologram(holder, false);
			return holder;
		} catch (InvocationTargetException e) {
			e.getTargetException().printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		throw new RuntimeException("Failed to spawn a holo");
	}

	public static HologramHolder spawnForController(final HologramControllerBase controller, final Location loc) {
		WorldSpecialBlockStorage storage = WorldSpecialBlockStorage.forWorld(loc.getWorld());
		if (storage == null)
			throw new IllegalStateException("World not loaded");
		return spawnForController(controller, loc, storage);
	}

	public static HologramHolder spawnForController(final HologramControllerBase controller, final Location loc, WorldSpecialBlockStorage storage) {
		SkinData data = null;
		SkinVariant variant = null;

		// Dealer, upgrade dealer, team selector and arenas GUI statues come from config; the stats
		// hologram and the DEAD placeholder use fixed variants.
		switch (controller.getType()) {
			case ARENASGUI_OPENER:
				data = ConfigValue.entitytype_arenasguistatue.getValue();
				variant = ConfigValue.entitytype_arenasguistatue.getKey();
				break;
			case TEAM_SELECTOR:
				data = ConfigValue.entitytype_teamselect.getValue();
				variant = ConfigValue.entitytype_teamselect.getKey();
				break;
			case STATS_HOLO:
				data = new LinesData();
				variant = SkinVariant.HOLOGRAM_STATS;
				break;
			case DEALER:
				data = ConfigValue.entitytype_dealer.getValue();
				variant = ConfigValue.entitytype_dealer.getKey();
				break;
			case UPGRADE_DEALER:
				data = ConfigValue.entitytype_upgradedealer.getValue();
				variant = ConfigValue.entitytype_upgradedealer.getKey();
				break;
			case DEAD:
				data = new VillagerData().setName("Persistent dead hologram");
				variant = SkinVariant.VILLAGER;
				break;
			default:
				// Types without a case throw here rather than spawning an unconfigured skin.
				throw new SecurityException("Add support for " + controller.getType());
		}

		return spawn(variant, data, loc, storage, controller);
	}

	// Generic helper that casts the data to the type variable so the raw handle accepts it without
	// a compile-time type check.
	private static <T extends SkinData> void applyConfig(Object hologram, Object data) {
		((HologramHandle) hologram).applyConfig(((T) data));
	}

	// Context handed to each skin; forwards its calls to the holder assigned right after
	// construction.
	static class SpawnContext extends NoOpHologramListener {

		public HologramHolder hologram;

		@Override
		public List<Player> getViewers() {
			// The viewer state is the chunk bucket the tracker placed the hologram in; an
			// untracked hologram reports no viewers.
			return hologram.getViewerState() != null ? hologram.getViewerState().viewers : Collections.emptyList();
		}

		@Override
		public void synchronize(Runnable callback) {
			// The tracker's tick runs at most one of these pending tasks per hologram per tick.
			hologram.getPendingTasks().add(callback);
		}

		@Override
		public void runSync(Runnable task) {
			BedwarsGlobals.hologramViewers.runSync(task);
		}

		@Override
		public void tick() {
			// Forwards a tick to every listener registered on the holder.
			hologram.getListeners().forEach(HologramContext::tick);
		}
	}
}
