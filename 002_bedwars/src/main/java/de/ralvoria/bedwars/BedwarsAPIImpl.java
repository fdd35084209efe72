/*
 * Central implementation of the plugin's API layer. It creates one instance of each sub-API with
 * the object and returns them from getters, while most other calls forward to shared state such as
 * Registries, BedwarsGlobals, Config and ServerInfo. validateAndInit publishes the instance as
 * INSTANCE and checks that default achievements, stat sets and team wrappers are filled.
 * Registering an addon adds a single PluginAddonUnregister task per owning plugin, and
 * unregistering that plugin's last addon removes it again. Another plugin can swap in its own
 * remote API, and a restorer task registered under that plugin switches back to the local
 * implementation.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.AddonAPI;
import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.BedwarsAddon;
import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.api.PluginState;
import de.ralvoria.bedwars.api.arena.ArenaPersistentStorage;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.arena.picker.ArenaPickerAPI;
import de.ralvoria.bedwars.api.command.CommandsCollection;
import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.api.configuration.ConfigurationAPI;
import de.ralvoria.bedwars.api.event.AddonRegisterEvent;
import de.ralvoria.bedwars.api.event.AddonUnregisterEvent;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItem;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemUseSession;
import de.ralvoria.bedwars.api.game.upgrade.TeamEnchantment;
import de.ralvoria.bedwars.api.hook.Hook;
import de.ralvoria.bedwars.api.hook.HookAPI;
import de.ralvoria.bedwars.api.message.Message;
import de.ralvoria.bedwars.api.message.MessageAPI;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.api.player.DefaultPlayerStatSet;
import de.ralvoria.bedwars.api.player.PlayerDataAPI;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.api.world.WorldStorage;
import de.ralvoria.bedwars.config.Config;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Helper;
import de.ralvoria.bedwars.tools.NMSHelper;
import de.ralvoria.bedwars.tools.PersistentBlockData;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;
import de.ralvoria.bedwars.tools.gui.type.VillagerGUI;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class BedwarsAPIImpl extends BedwarsAPILayer {

	private final GameAPI gameAPI = new GameApiImpl();
	private final ArenaPickerAPI arenaPickerAPI = new ArenaPickerAPIImpl();
	private final PlayerDataAPI playerDataAPI = new PlayerDataApiImpl();
	private final MessageAPI messageAPI = new MessageAPIImpl();
	private final ConfigurationAPI configurationAPI = new ConfigurationAPIImpl();
	private final NMSHelper nmsHelper = new NMSHelperImpl();
	private final Helper helper = new HelperImpl();
	private final AddonAPI addonAPI = new AddonAPIImpl();
	/**
	 * The built-in remote API, kept so that setRemoteAPI can recognise it and fall back to it.
	 */
	private final RemoteAPIImpl localRemoteAPI;
	private RemoteAPI remoteAPI;
	/**
	 * Non-null only while a remote API other than localRemoteAPI is active; it is registered as a
	 * plugin task under that API's implementing plugin.
	 */
	private Runnable remoteAPIRestorer;
	private HookAPI hookAPI;

	public BedwarsAPIImpl() {
		// The field is assigned while the argument is evaluated, before setRemoteAPI runs, so the
		// identity check inside sees the local instance and no restorer task is registered for it.
		this.setRemoteAPI(this.localRemoteAPI = new RemoteAPIImpl());
		this.hookAPI = new HookAPIImpl();
	}

	/**
	 * Sets INSTANCE before checking anything. Any exception, including the SecurityExceptions
	 * thrown here, is caught at the end and only printed, so a missing value never stops the
	 * caller.
	 */
	public void validateAndInit() {
		// register this instance as the active API layer
		INSTANCE = this;

		// test for missing values
		try {
			// Reads every public field of DefaultPlayerAchievement with a null target, so each
			// must be static and already assigned a non-null value.
			for(final Field f:DefaultPlayerAchievement.class.getFields()) {
				if(f.get(null) == null)
					throw new SecurityException("Missed achievement " + f.getName());
			}

			for(final Field f:DefaultPlayerStatSet.class.getFields()) {
				if(f.get(null) == null)
					throw new SecurityException("Missed stat set " + f.getName());
			}

			// Every Team constant must have its private wrapper field set; the field is made
			// accessible through reflection to read it.
			for(final Team team:Team.values()) {
				final Field f = Team.class.getDeclaredField("wrapper");

				f.setAccessible(true);

				if(f.get(team) == null)
					throw new SecurityException("Missed team " + team);
			}
		} catch(Exception e){
			e.printStackTrace();
		} 
	}

	@Override
	public JavaPlugin getPlugin() {
		return MBedwars.instance;
	}

	@Override
	public boolean reload(@Nullable CommandSender sender) {
		return MBedwars.instance.reload(sender);
	}

	@Override
	public PluginState getState() {
		return MBedwars.state;
	}

	@Override
	public GameAPI getGameAPI() {
		return this.gameAPI;
	}

	@Override
	public ArenaPickerAPI getArenaPickerAPI() {
		return this.arenaPickerAPI;
	}

	@Override
	public PlayerDataAPI getPlayerDataAPI() {
		return this.playerDataAPI;
	}

	@Override
	public MessageAPI getMessageAPI() {
		return this.messageAPI;
	}

	@Override
	public ConfigurationAPI getConfigurationAPI() {
		return this.configurationAPI;
	}

	@Override
	public void setRemoteAPI(RemoteAPI impl) {
		Validate.notNull(impl, "remoteAPI");

		// Removes the previous restorer using this.remoteAPI's plugin, the one it was registered
		// under. This must happen before remoteAPI is overwritten at the end of the method.
		if(this.remoteAPIRestorer != null) {
			BedwarsGlobals.removePluginTask(this.remoteAPI.getImplementingPlugin(), this.remoteAPIRestorer);
			this.remoteAPIRestorer = null;
		}

		// Only a foreign implementation gets a restorer, which later calls this method with
		// localRemoteAPI; that call just clears the restorer and sets the local instance.
		if(impl != this.localRemoteAPI) {
			this.remoteAPIRestorer = () -> this.setRemoteAPI(this.localRemoteAPI);

			BedwarsGlobals.addPluginTask(impl.getImplementingPlugin(), this.remoteAPIRestorer);
		}

		this.remoteAPI = impl;
	}

	@Override
	public RemoteAPI getRemoteAPI() {
		return this.remoteAPI;
	}

	@Override
	public CommandsCollection getRootCommandsCollection() {
		return BedwarsGlobals.commandWrapper.getRootCollection();
	}

	@Override
	public NMSHelper getNMSHelper() {
		return this.nmsHelper;
	}

	@Override
	public Helper getHelper() {
		return this.helper;
	}

	@Override
	public Team getTeamByName(String str){
		// Drops underscores and spaces and uppercases the input before comparing it with constant
		// names that have their underscores removed. For example, "dark green" becomes "DARKGREEN"
		// and would match a constant named DARK_GREEN.
		final String customName = str.replaceAll("[_ ]", "").toUpperCase();
		
		for(Team team:Team.values()){
			if(team.name().replace("_", "").equals(customName))
				return team;
		}

		// Second pass: compares the input, ignoring case, with each team's display name, first for
		// the null locale and then for every stored locale. The message is freed on every path out
		// of the loop body. Returns null if nothing matches.
		for(Team team:Team.values()){
	        Message msg = team.getNameAsMessage();
	        
	        if(msg.getRawMessage(null).equalsIgnoreCase(str)){
	        	msg.free();
	        	return team;
	        }
	        
	        for(String locale:this.messageAPI.getStoredLocales()){
	        	if(msg.getRawMessage(locale).equalsIgnoreCase(str)){
	        		msg.free();
	        		return team;
	        	}
	        }
		    
			msg.free();
		}
	    
	    return null;
	}

	@Override
	public Message newMessageInstance(String s){
		return MessageBuilder.ofString(s);
	}
	
	@Override
	public Message newMessageInstance(List<String> lines){
		Validate.notNull(lines, "lines");
		
		// Joins the lines with the two characters backslash and n rather than a real line break,
		// so ["a", "b"] is passed on as the text a\nb.
		return MessageBuilder.ofString(String.join("\\n", lines));
	}

	@Override
	public Message newMessageInstance(String s, String type){
		return MessageBuilder.ofCustomConfig(s, type);
	}

	
	// ===========================
	// ADDONS
	// ===========================
	@Override
	public AddonAPI getAddonAPI() {
		return this.addonAPI;
	}

	@Override
	public boolean registerAddon(BedwarsAddon addon) {
		{
			// Rejects an addon whose plugin is disabled, with an exception rather than a false
			// result.
			if(!addon.getPlugin().isEnabled())
				throw new IllegalStateException("Plugin is not enabled");
			
			// Calls getName and getVersion twice each and throws if the two results differ. It
			// also throws if getCommandsRoot returns anything but null.
			if(!addon.getName().equals(addon.getName()) || !addon.getVersion().equals(addon.getVersion()) || addon.getCommandsRoot() != null)
				throw new IllegalStateException("Instance is not reliable, please use the default implementation instead");
			
			final String name = addon.getName();
			
			// Allows only ASCII letters, digits, underscore and hyphen; a name like "my-addon_2"
			// passes, while "my addon" fails.
			if(!name.matches("^([a-zA-Z0-9\\_\\-])*$"))
				throw new IllegalStateException("Name may only contain a-Z, 0-9, _, -");
			
			// These names are compared ignoring case, so "Reload" is rejected as well.
			if(name.equalsIgnoreCase("load") || name.equalsIgnoreCase("unload") || name.equalsIgnoreCase("enable") ||
				name.equalsIgnoreCase("disable") || name.equalsIgnoreCase("info") || name.equalsIgnoreCase("reload") ||
				name.equalsIgnoreCase("research"))
				throw new IllegalStateException("Name is already taken by system");
		}

		{
			final Optional<BedwarsAddon> res = Registries.addons.getByName(addon.getName());

			// A name already registered returns false; the failure is logged only when the
			// registered instance is a different object, so registering the same addon twice fails
			// silently.
			if(res.isPresent()) {
				if(!res.get().equals(addon)){
					Logger.log("Failed to register \"" + addon.getName() + "\" as there's already " +
						"an addon with the same name registered");
				}
					
				return false;
			}
		}
		
		{
			// Listeners can cancel the registration; the addon is put into the registry only after
			// the event is left uncancelled.
			final AddonRegisterEvent event = new AddonRegisterEvent(addon);

			Bukkit.getPluginManager().callEvent(event);

			if(event.isCancelled())
				return false;
		}

		Registries.addons.put(addon.getName(), addon);
        
		// registers a task for the plugin that unregisters all of its addons
		{
			final Optional<Collection<Runnable>> listOpt = Registries.pluginTasks.getTasks(addon.getPlugin());

			// Adds the unregister task only if the plugin has none of type PluginAddonUnregister
			// yet, so a plugin with several addons holds a single task.
			if(!listOpt.isPresent() || listOpt.get().stream().filter(task -> task instanceof PluginAddonUnregister).count() == 0){
				BedwarsGlobals.addPluginTask(addon.getPlugin(), new PluginAddonUnregister(addon.getPlugin()));
			}
		}
		
		return true;
	}

	@Override
	public boolean unregisterAddon(BedwarsAddon addon) {
		// Removal needs both the name and the same instance; an unknown addon returns false and
		// nothing below runs.
		if(!Registries.addons.remove(addon.getName(), addon))
			return false;

		// remove the unregister task once the plugin has no addons left
		if(BedwarsAPI.getAddonAPI().getByPlugin(addon.getPlugin()).length == 0){
			// Runs only after this addon is gone from the registry, so a length of zero means it
			// was the plugin's last addon and its unregister task is no longer needed.
			final Optional<Collection<Runnable>> listOpt = Registries.pluginTasks.getTasks(addon.getPlugin());
			
			if(listOpt.isPresent()){
				final Optional<Runnable> task = listOpt.get().stream()
					.filter(t -> t instanceof PluginAddonUnregister)
					.findAny();

				if(task.isPresent())
					BedwarsGlobals.removePluginTask(addon.getPlugin(), task.get());
			}
		}
		
		// de-register the commands
		BedwarsAPI.getRootCommandsCollection();

		// Looks up the shared "addon" command collection and removes this addon's subcommand from
		// it, if both exist.
		final SubCommand addonCmd = BedwarsAPI
			.getRootCommandsCollection()
			.getCommand("addon", false);

		if(addonCmd != null && addonCmd instanceof CommandsCollection){
			final SubCommand subCmd = ((CommandsCollection) addonCmd).getCommand(addon.getName());
			
			if(subCmd != null)
				((CommandsCollection) addonCmd).removeCommand(subCmd);
		}
		
		// Fired only after the registry entry, the plugin task and the subcommand have been
		// removed.
		Bukkit.getPluginManager().callEvent(new AddonUnregisterEvent(addon));
		
		return true;
	}

	@Override
	public boolean isRegisteredAddon(BedwarsAddon addon) {
		return Registries.addons.contains(addon.getName(), addon);
	}

	@Override
	public File getAddonDataFolder(BedwarsAddon addon) {
		return new File(BedwarsGlobals.addOnsFolder, addon.getName());
	}

	@Override
	public CommandsCollection getAddonCommandsCollection(BedwarsAddon addon){
		// Returns null for addons that are not registered under this exact name and instance.
		if(!Registries.addons.contains(addon.getName(), addon))
			return null;
		
		final CommandsCollection root = BedwarsAPI.getRootCommandsCollection();
		SubCommand mainCol = BedwarsAPI.getRootCommandsCollection().getCommand("addon", false);
		CommandsCollection addonsCol = null;
		
		// An "addon" entry that is not a collection is removed so that a collection can be created
		// in its place.
		if(mainCol != null && !(mainCol instanceof CommandsCollection)){
			root.removeCommand(mainCol);
			mainCol = null;
		}
		
		if(mainCol == null)
			addonsCol = root.addCommandsCollection("addon");
		else
			addonsCol = (CommandsCollection) mainCol;
		
		// Any existing subcommand under the addon's name is removed first, so each call replaces
		// the addon's command collection with a newly added one.
		final SubCommand subCmd = addonsCol.getCommand(addon.getName());
		
		if(subCmd != null)
			subCmd.getParent().removeCommand(subCmd);
		
		return addonsCol.addCommandsCollection(addon.getName());
	}

	@Override
	public HookAPI getHookAPI() {
		return this.hookAPI;
	}

	
	// ===========================
	// MISC API
	// ===========================
	@Override
	public Inventory open(AnvilGUI gui, Player player) {
		// Anvil and villager GUIs are opened through ServerInfo and then tracked by the GUI
		// manager for that player.
		final Inventory inv = ServerInfo.get().openGui(gui, player);
		
		Registries.guiManager.addGui(player, gui);
		
		return inv;
	}

	@Override
	public void open(VillagerGUI gui, Player player) {
		ServerInfo.get().openGui(gui, player);

		Registries.guiManager.addGui(player, gui);
	}
	
	@Override
	public void open(ChestGUI gui, Player player) {
		// A chest GUI is only registered with the GUI manager; this method makes no openGui call.
		Registries.guiManager.addGui(player, gui);
	}
	
	// ===========================
	// SPECIAL ITEM
	// ===========================
	@Override
	public void stopSpecialItemUseSession(SpecialItemUseSession session) {
		// Casts the arena's native object to Arena2 and drops the session from its list of active
		// special item sessions.
		Validate.notNull(session, "session");

		((Arena2) session.getEvent().getArena().getNative()).specialItemSessions.remove(session);
	}

	@Override
	public boolean takeItemSpecialItemUseSession(SpecialItemUseSession session) {
		Validate.notNull(session, "session");

		// When the event is set not to take an item, nothing is removed and the result is still
		// true.
		if(!session.getEvent().isTakingItem())
			return true;

		final Player player = session.getEvent().getPlayer();
		final SpecialItem specialItem = session.getEvent().getSpecialItem();

		{
			final PlayerInventory inv = player.getInventory();
			final int heldSlot = inv.getHeldItemSlot();
			final ItemStack heldItem = inv.getItem(heldSlot);

			// The held slot is tried first. For example, a held stack of 1 drops to 0 and the slot
			// is cleared, while a stack of 3 is put back as 2.
			if(heldItem != null && specialItem.isSpecialItem(heldItem)){
				// reduce amount
				heldItem.setAmount(heldItem.getAmount() - 1);

				inv.setItem(heldSlot, heldItem.getAmount() < 1 ? null : heldItem);

				return true;
			}
		}

        // Falls back to removing one matching item anywhere in the player's inventory and returns
        // whatever ParseUtil reports.
        return ParseUtil.removeMatching(
        		player,
                (Predicate<ItemStack>) (item) -> specialItem.isSpecialItem(item),
                1);
	}

	// ===========================
	// WORLD STORAGE
	// ===========================
	@Nullable
	@Override
	public WorldStorage getWorldStorage(World world){
		Validate.notNull(world, "world");

		return WorldSpecialBlockStorage.forWorld(world);
	}

	// ===========================
	// MISC (part 2)
	// ===========================
	@Override
	public void onReady(Runnable run){
		Validate.notNull(run, "runnable");

		// Runs the task at once if the config is ready; otherwise it is queued in Config's ready
		// list.
		if(Config.isReady())
			run.run();
		else
			Config.getReadyRunnables().add(run);
	}

	@Override
	public void playSound(Player player, String soundName){
		Validate.notNull(player, "player");
		Validate.notNull(soundName, "soundName");

		final SoundEffects.SoundEntry sound = SoundEffects.byName(soundName);

		// An unknown sound name is ignored without an error; the overload for locations below
		// behaves the same way.
		if(sound != null)
			sound.getSound().play(player);
	}

	@Override
	public void playSound(Location loc, String soundName){
		Validate.notNull(loc, "location");
		Validate.notNull(soundName, "soundName");

		final SoundEffects.SoundEntry sound = SoundEffects.byName(soundName);

		if(sound != null)
			sound.getSound().play(loc);
	}

	@Override
	public MigrationProcess initMigrationProcess(MigrationProcess.Origin origin){
		Validate.notNull(origin, "origin");
		
		return MigrationProcessImpl.create(origin);
	}

	@Override
	public MigrationProcess[] getRunningMigrationProcesses(){
		// Copies the running processes into a new array, so later changes to the global list do
		// not affect the returned array.
		return BedwarsGlobals.migrationProcesses.stream().toArray(MigrationProcess[]::new);
	}

	@Override
	public ClassLoader getOriginalClassLoader(){
		return MBedwars.instance.getPluginClassLoader();
	}

	@Override
	public boolean isActive(Hook hook){
		// Module hooks are checked by their hook id in the hook manager; any other hook counts as
		// active if HookAPI lists it.
		if(hook instanceof Module)
			return BedwarsGlobals.hookManager.isActiveHook(((Module) hook).getHookId());

		return HookAPI.get().getHooks().contains(hook);
	}

	@Override
	public void setPersistentStorage(de.ralvoria.bedwars.api.arena.Arena apiArena, ArenaPersistentStorage storage) {
		Validate.notNull(apiArena, "arena");
		Validate.notNull(storage, "storage");
		// The storage must belong to exactly this arena object, compared by identity, before the
		// arena is cast to ArenaApiAdapter and given the storage.
		Validate.isTrue(apiArena == storage.getArena().getLocal(), "arena of storage and passed arena do not match");

		((ArenaApiAdapter) apiArena).setPersistentStorage(storage);
	}

	// ===========================
	// BLOCK STUFF
	// ===========================
	@Nullable
	@Override
	public PersistentBlockData blockDataParse(String str){
		Validate.notNull(str, "str");

		// A minor version of 12 or lower uses MaterialBlockData, anything higher uses
		// BlockDataWrapper; both block data methods below make the same choice.
		if(ServerInfo.get().getMinorVersion() <= 12){
			return MaterialBlockData.fromString(str);
		}else
			return BlockDataWrapper.fromString(str);
	}

	@Override
	public PersistentBlockData blockDataFromBlock(Block block){
		Validate.notNull(block, "block");

		if(ServerInfo.get().getMinorVersion() <= 12){
			return MaterialBlockData.fromBlock(block);
		}else
			return BlockDataWrapper.fromBlock(block);
	}

	@Override
	public PersistentBlockData blockDataFromMaterial(Material mat){
		Validate.notNull(mat, "material");

		if(ServerInfo.get().getMinorVersion() <= 12){
			return new MaterialBlockData(mat);
		}else
			return BlockDataWrapper.fromMaterial(mat);
	}

	@Override
	public TeamEnchantment.Target getTeamEnchantmentTarget(Material mat) {
		// Returns null for materials without an item type. The checks run in order armor, sword,
		// pickaxe, axe, and the first match wins; any other item yields null.
		final ItemType m = ItemType.fromMaterial(mat, ItemKind.ITEM);

		if(m == null)
			return null;

		if(m.isArmor())
			return TeamEnchantment.Target.ARMOR;

		if(m.isSword())
			return TeamEnchantment.Target.SWORD;

		if(m.isPickaxe())
			return TeamEnchantment.Target.PICKAXE;

		if(m.isAxe())
			return TeamEnchantment.Target.AXE;

		return null;
	}

	// ===========================
	// INNER CLASSES
	// ===========================
	static class PluginAddonUnregister implements Runnable {

		private final Plugin plugin;

		public PluginAddonUnregister(Plugin plugin){
			this.plugin = plugin;
		}

		@Override
		public void run(){
			// getByPlugin returns a new array, so unregistering addons inside the loop does not
			// change what is being iterated.
			for(final BedwarsAddon addon:BedwarsAPI.getAddonAPI().getByPlugin(this.plugin))
				addon.unregister();
		}
	}
}
