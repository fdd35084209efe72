/*
 * Imports another BedWars plugin's setup into this one. execute first checks that the named plugin
 * is loaded and that its folder exists. It then runs four steps in a fixed order: spawner types
 * from generators.yml, arenas from the Arenas folder, player stats from the plugin's database, and
 * one config change. Spawner types go first because arena conversion looks spawner types up by
 * name. Most problems are logged and the step or item is skipped, while the stats step can end the
 * whole process through fail. Subclasses supply the plugin name and the database connection.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.player.DefaultPlayerStatSet;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.location.XYZD;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

abstract class LegacyMigration extends PlayerProcess {

	public abstract String getPluginName();

	@Nullable
	protected Plugin getPlugin() {
		return Bukkit.getPluginManager().getPlugin(getPluginName());
	}

	protected File getPluginFolder() {
		return new File(DataFiles.pluginsFolder, this.getPluginName());
	}

	protected File getGeneratorsFile() {
		return new File(this.getPluginFolder(), "generators.yml");
	}

	protected File getArenasFolder() {
		return new File(this.getPluginFolder(), "Arenas");
	}

	/**
	 * Must return an open connection or null; null makes the stats step end quietly.
	 */
	@Nullable
	protected abstract Connection openConnection();

	@Override
	public void execute() {
		if(this.getPlugin() == null){
			fail("\"" + this.getPluginName() + "\" is currently not actively running on the server");
			return;
		}

		final File folder = this.getPluginFolder();

		this.getLogger().info("Looking for the \"" + folder.getName() + "\" folder...");

		if(!folder.exists()){
			// Goes two levels up from this plugin's data folder only so the error message can show
			// the missing folder as a path relative to that directory.
			final File parent = MBedwars.instance.getDataFolder()
				.getParentFile().getParentFile();

			fail("Couldn't find plugin folder at \"" + parent.toURI().relativize(folder.toURI()).getPath() + "\"");
			return;
		}

		// Order matters: migrateArenas resolves spawner types registered by migrateSpawners.
		this.migrateSpawners();
		this.migrateArenas();
		this.migrateStats();
		this.applyConfigs();
	}

	private void migrateSpawners(){
		final File spawnersFile = this.getGeneratorsFile();

		if(!spawnersFile.exists()){
			this.getLogger().warning("Skipped migration of the generators (aka spawners with this plugin) as the file does not exist");
			return;
		}

		final FileConfiguration config = new YamlConfiguration();

		// A load error is logged but not returned on, so the config stays empty, every section
		// lookup below gives null, and nothing is converted.
		try(Reader reader = Files.newBufferedReader(spawnersFile.toPath(), StandardCharsets.UTF_8)){
			config.load(reader);
		}catch(Exception ex){
			this.getLogger().warning("An error occurred while loading the spawners file \"" + spawnersFile.getName() + "\"");
		}

		final AtomicInteger converted = new AtomicInteger();

		// A type is skipped if a spawner with that name already exists or if the file has no
		// Default.<id> section for it.
		final BiConsumer<String, Spawner2> convertAndSave = (spawnerId, spawner) -> {
			if(Spawner2.findByName(spawnerId, null) != null)
				return;

			final ConfigurationSection sec = config.getConfigurationSection("Default." + spawnerId);
			if(sec == null)
				return;

			final ItemStack is = spawner.getIcon();

			// Missing amount and delay both default to 1.
			is.setAmount(sec.getInt("amount", 1));
			spawner.setConfigDroppingMaterials(new ItemStack[]{ is });

			spawner.setDropDuration(sec.getInt("delay", 1));

			// The counter rises only when storeIfAbsent returns an empty result, so the config is
			// saved only for types that were newly stored.
			if(!Registries.dropTypes.storeIfAbsent(spawner.getId(), spawner).isPresent()){
				converted.incrementAndGet();

				this.getLogger().info("Converted spawner \"" + spawner.getName() + "\"");
			}
		};
		// The four built-in types are created as tranquil, and diamond and emerald also get a
		// plural name and a block for their hologram.
		final Spawner2 iron, gold, diamond, emerald;

		iron = new Spawner2("iron", "Iron", null);
		gold = new Spawner2("gold", "Gold", null);
		diamond = new Spawner2("diamond", "Diamond", "Diamonds");
		emerald = new Spawner2("emerald", "Emerald", "Emeralds");

		iron.setIcon(ItemFactory.create(MaterialMapping.IRON_INGOT));
		iron.setTranquil(true);
		gold.setIcon(ItemFactory.create(MaterialMapping.GOLD_INGOT));
		gold.setTranquil(true);
		diamond.setIcon(ItemFactory.create(MaterialMapping.DIAMOND));
		diamond.setHologramMaterial(ItemFactory.create(MaterialMapping.DIAMOND_BLOCK));
		diamond.setTranquil(true);
		emerald.setIcon(ItemFactory.create(MaterialMapping.EMERALD));
		emerald.setHologramMaterial(ItemFactory.create(MaterialMapping.EMERALD_BLOCK));
		emerald.setTranquil(true);

		convertAndSave.accept("iron", iron);
		convertAndSave.accept("gold", gold);
		convertAndSave.accept("diamond", diamond);
		convertAndSave.accept("emerald", emerald);

		// Skipping the save when nothing was converted leaves the spawners config untouched on a
		// repeated run.
		if(converted.get() == 0)
			this.getLogger().info("No spawners were converted as they're all already present");
		else
			SpawnersConfig.save();
	}

	private void migrateArenas(){
		final File arenasFolder = this.getArenasFolder();

		if(!arenasFolder.exists()){
			this.getLogger().warning("Skipped migration of arenas as the \"Arenas\" folder does not exist");
			return;
		}

		this.getLogger().info("Trying to locate and load all YAML files of the arenas...");

		// Only .yml files are read, and a file that fails to parse is dropped through an empty
		// stream instead of stopping the others.
		final Collection<Pair<File, FileConfiguration>> files = Arrays.stream(arenasFolder.listFiles())
			.filter(f -> f.getName().endsWith(".yml"))
			.flatMap(f -> {
				final FileConfiguration config = new YamlConfiguration();

				try(final Reader reader = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)){
					config.load(reader);
				}catch(Exception ex){
					this.getLogger().warning("An error occurred while loading the arena file \"" + f.getName() + "\"");
					ex.printStackTrace();
					return Stream.empty();
				}

				return Stream.of(new Pair<>(f, config));
			})
			.collect(Collectors.toList());

		if(files.isEmpty()){
			this.getLogger().info("Couldn't find any valid files in the \"Arenas\" folder. Skipping the step");
			return;
		}

		this.getLogger().info("Loaded " + files.size() + " arenas. Converting them now");

		int success = 0,
			fails = 0;

		// A thrown exception counts as a failure for that arena only, so the loop carries on with
		// the next file.
		for(Pair<File, FileConfiguration> file:files){
			try{
				if(this.convertArena(file.getKey(), file.getValue()))
					success++;
				else
					fails++;
			}catch(Exception ex){
				ex.printStackTrace();

				fails++;
			}
		}

		this.getLogger()
			.info("Finished converting all the arenas. Was successful for " + success + (fails >= 1 ? ", however it failed for " + fails : ""));
	}

	private boolean convertArena(File file, FileConfiguration cfg){
		// The arena name comes from the file name, e.g. castle.yml gives castle, and that name
		// must also be a loaded world.
		final String name = file.getName().replace(".yml", "");

		// A name that is already used is skipped and counted as a failure, which makes a repeated
		// run leave existing arenas alone.
		if(ServiceRegistry.arenaManager.findLocalArena(name) != null){
			this.getLogger().info("Skipped converting arena \"" + name + "\" as there's already one with the exact same name");
			return false;
		}

		this.getLogger().info("Converting arena \"" + name + "\"...");

		final Arena2 arena = new Arena2();
		final List<Location> shops = new ArrayList<>();
		final List<Location> upgrades = new ArrayList<>();
		final World world = Bukkit.getWorld(name);

		if(world == null){
			this.getLogger().warning("Skipped converting arena \"" + name + "\" as its world isn't currently loaded");
			return false;
		}

		arena.setName(name);
		arena.setWorld(world);
		arena.setRegenerationType(RegenerationType.WORLD);
		{
			// A missing or empty display-name leaves the custom name disabled.
			if(!cfg.getString("display-name", "").isEmpty()){
				arena.setCustomNameEnabled(true);
				arena.setCustomName(cfg.getString("display-name"));
			}

			// Both values default to 2 when absent.
			arena.setMinPlayers(cfg.getInt("minPlayers", 2));
			arena.setPlayersPerTeam(cfg.getInt("maxInTeam", 2));
		}

		// Each entry under the key is a location string, and each one becomes one drop spawner of
		// the type found by that key; an unknown type is warned about once per key.
		final BiConsumer<ConfigurationSection, String> convertSpawner = (sec, key) -> {
			final List<String> list = sec.getStringList(key);

			if(list == null || list.isEmpty())
				return;

			final Spawner2 spawner = Spawner2.findByName(key, null);
			if(spawner == null){
				this.getLogger().warning("Failed to identify the \"" + key + "\" spawner. You might want to add the type manually into the spawners config file and into the arena");
				return;
			}

			for(String str:list)
				arena.addSpawner(DropSpawner.create(spawner, arena, parseLocation(str)));
		};
		final ConfigurationSection generator = cfg.getConfigurationSection("generator");
		if(generator != null){
			// The arena-wide generator section may hold all four types and is converted through
			// the scheduler.
			Scheduler.runOnMainThreadAndWait(() -> {
				convertSpawner.accept(generator, "Iron");
				convertSpawner.accept(generator, "Gold");
				convertSpawner.accept(generator, "Diamond");
				convertSpawner.accept(generator, "Emerald");
			});
		}

		final ConfigurationSection teams = cfg.getConfigurationSection("Team");
		// An arena without any team section is rejected before anything is registered.
		if(teams == null || teams.getKeys(false).isEmpty()){
			this.getLogger().warning("Skipping arena \"" + name + "\" as it doesn't have any teams configured");
			return false;
		}

		for(String teamKey:teams.getKeys(false)){
			final ConfigurationSection sec = teams.getConfigurationSection(teamKey);
			final String colorStr = sec.getString("Color");
			String colorStrMod = colorStr;

			// Renames colour names to this plugin's team names, e.g. green becomes light_green and
			// dark_green becomes green; other values go through unchanged.
			switch(colorStrMod.toLowerCase()){
				case "aqua": {
					colorStrMod = "cyan";
					break;
				}

				case "green": {
					colorStrMod = "light_green";
					break;
				}

				case "dark_green": {
					colorStrMod = "green";
					break;
				}

				case "gray": {
					colorStrMod = "light_gray";
					break;
				}

				case "dark_gray": {
					colorStrMod = "gray";
					break;
				}
			}

			final Team team = Team.getByName(colorStrMod);
			// One unknown team rejects the whole arena, and because registration happens only at
			// the end, nothing partial is added.
			if(team == null){
				this.getLogger().warning("Failed to identify the team \"" + teamKey + "\" for arena \"" + name + "\". Skipping the arena");
				return false;
			}

			arena.getTeamSettings().setTeamEnabled(team, true);

			if(!sec.getString("Spawn", "").isEmpty())
				arena.getTeamSettings().setTeamSpawn(parseLocation(sec.getString("Spawn")), team);

			if(!sec.getString("Bed", "").isEmpty()){
				final XYZD bedLocation = new XYZD(parseLocation(sec.getString("Bed")));

				Scheduler.runOnMainThreadAndWait(() -> {
					// Scans a 5x5x5 cube (125 blocks) around the configured point and marks every
					// bed block found, so both halves of a bed are registered.
					final int radius = 2;
					boolean bedFound = false;

					for(int x = -radius; x <= radius; x++){
						for(int y = -radius; y <= radius; y++){
							for(int z = -radius; z <= radius; z++){
								final Block block = bedLocation.clone().add(x, y, z).getBlock(world);

								if(MaterialUtil.isBed(block.getType(), true)){
									arena.setBedPart(block, team);

									bedFound = true;
								}
							}
						}
					}

					// With no bed nearby, the configured block itself is used as the bed part and
					// a warning is logged.
					if(!bedFound){
						arena.setBedPart(bedLocation.getBlock(world), team);

						this.getLogger().warning("Couldn't find existing bed block \"" + teamKey + "\" for arena \"" + name + "\" and team " + team.getDisplayName() + ". Rotation might be off due that, you have to fix that manually.");
					}
				});
			}

			// Shop and upgrade points are only gathered here and become holograms once the arena
			// has been added.
			if(!sec.getString("Shop", "").isEmpty())
				shops.add(parseLocation(sec.getString("Shop")).toLocation(world));

			if(!sec.getString("Upgrade", "").isEmpty())
				upgrades.add(parseLocation(sec.getString("Upgrade")).toLocation(world));

			convertSpawner.accept(sec, "Iron");
			convertSpawner.accept(sec, "Gold");
			convertSpawner.accept(sec, "Diamond");
		}

		final ConfigurationSection waiting = cfg.getConfigurationSection("waiting");
		if(waiting != null){
			if(!waiting.getString("Loc", "").isEmpty())
				arena.setLobbyLocation(parseLocation(waiting.getString("Loc")).toLocation(world));
		}

		final AtomicBoolean success = new AtomicBoolean(false);

		// Arena registration, block snapshot, save and hologram spawning all happen on the main
		// thread. The success flag is read only after this block, so the result is correct only if
		// the call completes before it returns.
		Scheduler.runOnMainThreadAndWait(() -> {
			// If adding fails, the flag stays false and the arena counts as failed.
			if(!ServiceRegistry.arenaManager.addArena(arena)){
				this.getLogger().warning("An unknown error occured while adding the arena \"" + name + "\"");
				return;
			}

			// The arena is set to STOPPED before its blocks are snapshotted and is moved to LOBBY
			// only when getIssues(true) reports nothing; otherwise it stays STOPPED.
			arena.setStatus(ArenaStatus.STOPPED);

			SaveBlocksOperation.builder()
				.arena(arena)
				.callback(op -> {
					if(op.getResult() != SaveBlocksOperation.Result.SUCCESS)
						this.getLogger().warning("Failed to save blocks for arena \"" + name + "\": " + op.getResult());
				})
				.build()
				.run();

			if(arena.getIssues(true).isEmpty())
				arena.setStatus(ArenaStatus.LOBBY);

			arena.save();

			{
				// Each key under game-rules is applied to the world as a string value.
				final ConfigurationSection sec = cfg.getConfigurationSection("game-rules");

				if(sec != null){
					for(String gameruleName:sec.getKeys(false))
						world.setGameRuleValue(gameruleName, sec.get(gameruleName).toString());
				}
			}

			// A hologram of the same controller type within 0.5 blocks counts as already present,
			// so a repeated run does not add duplicates.
			final BiConsumer<List<Location>, HologramControllerType> spawnHolograms = (locationList, controllerType) -> {
								final WorldUtil worldUtil = WorldUtil.get(world);

				for(Location loc:locationList){
					// Sets the world on each location so that the distance checks below compare
					// positions within the same world.
					loc.setWorld(worldUtil.asBukkit());

					final boolean alreadyExists = worldUtil.getHolograms().stream().anyMatch(
						holo -> holo.getControllerType() == controllerType && (holo.getLocation().distance(loc) <= 0.5));

					if(alreadyExists)
						continue;

					worldUtil.spawnHologram(controllerType, loc).setPersistent(true);
				}
			};
			spawnHolograms.accept(shops, HologramControllerType.DEALER);
			spawnHolograms.accept(upgrades, HologramControllerType.UPGRADE_DEALER);

			success.set(true);
		});

		return success.get();
	}

	private void migrateStats(){
		try{
			this.getLogger().info("Trying to inject ourselves into the plugin's database...");

			final Connection connection = this.openConnection();
			if(connection == null)
				return;

			// count rows
			int total;

			// The total is used only for progress messages.
			try(PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM `global_stats`")){
				final ResultSet result = statement.executeQuery();

				result.next();

				total = result.getInt(1);
			}

			// convert
			this.getLogger().info("Starting conversion of " + total + " player stats");

			long lastReport = System.currentTimeMillis();
			int converted = 0;
			int skipped = 0;

			final ResultSet result = connection.prepareStatement("SELECT * FROM `global_stats`").executeQuery();

			while(result.next()){
				{
					// Progress is logged at most every 3000 ms, e.g. 250 of 1000 rows gives 25%.
					if(System.currentTimeMillis() - lastReport >= 3000L){
						lastReport = System.currentTimeMillis();

						this.getLogger().info("Converted " + (converted + skipped) + " of " + total + " player stats (" + Math.round((double)(converted + skipped) / total * 100.0) + "%)");
					}
				}

				// get data
				final UUID uuid = UUID.fromString(result.getString("uuid"));
				final String username = result.getString("name");
				final int wins = result.getInt("wins");
				final int kills = result.getInt("kills");
				final int fkills = result.getInt("final_kills");
				final int loses = result.getInt("looses");
				final int deaths = result.getInt("deaths");
				final int bedsDestroyed = result.getInt("beds_destroyed");
				final int rounds = result.getInt("games_played");
				final Timestamp latestPlay = result.getTimestamp("last_play");

				final AtomicReference<PlayerStats2> stats = new AtomicReference<>();
				final AtomicReference<LeaderboardEntry> props = new AtomicReference<>();
				final CountDownLatch latch = new CountDownLatch(1);

				// The load reports through a callback, so the latch blocks this thread until it
				// fires or 15 seconds pass.
				LeaderboardEntry.loadAndAcquire(uuid, p -> {
					props.set(p);
					latch.countDown();
				});

				if(!latch.await(15L, TimeUnit.SECONDS)){
					// A timeout ends the whole migration; rows handled before it stay converted.
					fail("Failed to sync properties for player " + uuid + " after 15s. Overloaded database?");
					return;
				}

				// a player whose username property is already set has been migrated before,
				// so his stats are skipped instead of being overwritten again
				if(props.get().get("bedwars:username").isPresent()){
					skipped++;
					continue;
				}

				final CountDownLatch latch2 = new CountDownLatch(1);

				PlayerStats2.load(uuid, p -> {
					stats.set(p);
					latch2.countDown();
				});

				if(!latch2.await(15L, TimeUnit.SECONDS)){
					fail("Failed to sync stats for player " + uuid + " after " + 15L + "s. Overloaded database?");
					return;
				}

				// save the data
				DefaultPlayerStatSet.WINS.setValue(stats.get(), wins);
				DefaultPlayerStatSet.LOSES.setValue(stats.get(), loses);
				DefaultPlayerStatSet.KILLS.setValue(stats.get(), kills);
				DefaultPlayerStatSet.FINAL_KILLS.setValue(stats.get(), fkills);
				DefaultPlayerStatSet.DEATHS.setValue(stats.get(), deaths);
				DefaultPlayerStatSet.BEDS_DESTROYED.setValue(stats.get(), bedsDestroyed);
				DefaultPlayerStatSet.ROUNDS_PLAYED.setValue(stats.get(), rounds);

				// Play time is estimated at 13 minutes per round plus up to 20 random minutes,
				// e.g. 10 rounds give 7,800,000 ms plus 0 to 1,199,999 ms; the 1000L keeps the
				// product in long.
				DefaultPlayerStatSet.PLAY_TIME.setValue(stats.get(), rounds * 1000L * 60L * 13L + ThreadLocalRandom.current().nextInt(1000 * 60 * 20));

				props.get().set("bedwars:username", username);
				// Saving the username marks this player as migrated, so the check above skips him
				// on later runs.
				props.get().set("bedwars:last_login", "" + latestPlay.getTime());

				// The count of 2 waits for both the stats save and the properties save.
				final CountDownLatch latch3 = new CountDownLatch(2);

				// The read-only flag is cleared before each save.
				stats.get().setReadOnly(false);
				stats.get().save(() -> latch3.countDown());

				props.get().setReadOnly(false);
				props.get().save(() -> latch3.countDown());

				if(!latch3.await(15L, TimeUnit.SECONDS)){
					fail("Failed to sync changed stats&props for player " + uuid + " after " + 15L + "s. Overloaded database?");
					return;
				}

				converted++;
			}

			this.getLogger().info("Done converting all player stats! " + (converted + skipped) + " in total, " + converted + " successfully and " + skipped + " were skipped as they already existed in the database");
		}catch(Throwable t){
			// Checked exceptions from JDBC or the latch waits are rethrown unchanged without being
			// declared.
			throw sneakyThrow(t);
		}
	}

	private void applyConfigs(){
		this.getLogger().info("Copying over some configs...");

		// The config is written only when the value actually changes.
		if(!Config2.spawnerhologram_hide_playerbase){
			Config2.spawnerhologram_hide_playerbase = true;

			ConfigManager2.save();
		}

		this.getLogger().info("Done applying some changes to the configs!");
	}

	/**
	 * Expects x,y,z,yaw,pitch, e.g. 10.5,64,-3,90,0; fewer than five parts throw, and
	 * convertArena's caller counts that arena as failed.
	 */
	private static XYZYP parseLocation(String s){
		final String[] split = s.split(",");

		return new XYZYP(
			Double.parseDouble(split[0]),
			Double.parseDouble(split[1]),
			Double.parseDouble(split[2]),
			Float.parseFloat(split[3]),
			Float.parseFloat(split[4])
		);
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
