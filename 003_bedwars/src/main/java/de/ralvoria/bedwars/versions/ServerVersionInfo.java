/*
 * Facade over one version-specific adapter: it records the detected Version, server name and
 * revision id, instantiates the version's handler class reflectively, and forwards most calls to
 * that instance unchanged. Only a few methods hold logic of their own: ordinal-based version
 * checks, glow and attribute hiding for items, and default-filling overloads for titles and game
 * modes. The PaperCompat helper is built separately by initHelper after construction, so getHelper
 * returns null until then. The adapter is held as NmsAdapter3, the base of the adapter chain, so
 * only its methods are reachable through impl.
 */
package de.ralvoria.bedwars.versions;

import de.ralvoria.bedwars.api.gui.AnvilGUI;
import de.ralvoria.bedwars.flag.CompoundFlag;
import de.ralvoria.bedwars.flag.Value;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.util.SkinData;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Skull;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionType;
import org.bukkit.util.Vector;

public class ServerVersionInfo {

	private final Version version;
	private final String serverName;
	private final int revisionId;
	/**
	 * Created once in the constructor and shared by every delegating method below.
	 */
	private final NmsAdapter3 impl;

	/**
	 * Stays null until initHelper runs; isHelperReady reports which.
	 */
	private PaperCompat helper = null;

	public ServerVersionInfo(final Version version, final String serverName, final int revisionId) throws InstantiationException, IllegalAccessException {
		this.version = version;
		this.serverName = serverName;
		this.revisionId = revisionId;

		final Class<?> implClazz = version.getHandlerClass();
		// The handler class needs an accessible no-argument constructor and must be an
		// NmsAdapter3; otherwise newInstance throws, or the cast fails with ClassCastException.
		this.impl = (NmsAdapter3) implClazz.newInstance();
	}

	public void initHelper(){
		// Has to be called after construction, since the constructor never creates the helper;
		// calling it again replaces the helper.
		this.helper = new PaperCompat(this);
	}

	public int getVersionNumber(){
		return this.version.getVersion();
	}

	public int getRevision(){
		return this.version.getRevision();
	}

	public boolean isAtLeast18(){
		// Relies on the Version constants being declared from oldest to newest, since this
		// compares declaration order.
		return this.version.ordinal() >= Version.R1_8.ordinal();
	}

	public int getOffhandSlot(){
		// Returns 37 for R1_9 and any constant declared after it, 36 for earlier ones.
		return this.version.ordinal() >= Version.R1_9.ordinal() ? 37 : 36;
	}

	public boolean isHelperReady(){
		return this.helper != null;
	}

	public void clearEntity(Entity entity){
		this.impl.hideEntity(entity);
	}

	public void resetPlayer(Player player) {
		this.impl.resetPlayer(player);
	}

	public void setEntityValue(Entity entity, int val) {
		this.impl.setEntityValue(entity, val);
	}

	public void setEntityValue(Entity entity, double val) {
		this.impl.setEntityValue(entity, val);
	}

	public void teleportToEntity(Entity player, Entity target) {
		// Uses the target's location at call time; later movement of the target is not followed.
		teleport(player, target.getLocation());
	}

	public void teleport(Entity player, @Nullable Location location) {
		this.impl.teleport(player, location);
	}

	public ItemStack addGlow(ItemStack item){
		return setGlow(item, true);
	}

	public ItemStack removeGlow(ItemStack item){
		return setGlow(item, false);
	}

	/**
	 * Potions gain a night vision effect and golden apples switch durability to 1; removing sets
	 * golden apples back to 0. Every other case, including removing glow from a potion, falls
	 * through to impl.setUnbreakable with the same flag, e.g. setGlow(sword, true) calls
	 * setUnbreakable(sword, true).
	 */
	public ItemStack setGlow(ItemStack item, boolean set){
		if(set){
			if(item.getType() == Material.POTION)
				return ItemUtil.addPotionEffect(item, PotionType.NIGHT_VISION, 1, 0);
			else if(item.getType() == Material.GOLDEN_APPLE){
				item.setDurability((short) 1);
				return item;
			}
		}else if(item.getType() == Material.GOLDEN_APPLE){
			item.setDurability((short) 0);
			return item;
		}

		return this.impl.setUnbreakable(item, set);
	}

	public ItemStack removeAttributes(ItemStack item){
		// Takes the Bukkit path when getVersion() is at least 8 and the constant is not R1_8; R1_8
		// and anything below 8 go to impl.removeAttributes.
		if(this.version.getVersion() >= 8 && this.version != Version.R1_8){
			final ItemMeta meta = item.getItemMeta();

			// Matching flags by name at run time picks up whichever HIDE_ constants the running
			// server defines, while HIDE_DYE is always left out.
			meta.addItemFlags(Arrays.stream(ItemFlag.values()).filter(f -> f.name().startsWith("HIDE_") && !f.name().equals("HIDE_DYE")).toArray(ItemFlag[]::new));
			item.setItemMeta(meta);

			// Returns the same item it was given, changed in place.
			return item;
		}else{
			return this.impl.removeAttributes(item);
		}
	}

	public ItemStack applySpawnType(ItemStack item, EntityType type){
		return this.impl.setSpawnEggType(item, type);
	}

	public EntityType getSpawnType(ItemStack item){
		return this.impl.getSpawnEggType(item);
	}

	/**
	 * Forwards the millisecond value unchanged to impl.sendTime.
	 */
	public void setCooldown(Player player, long millis){
		this.impl.sendTime(player, millis);
	}

	public void setPlayerAnimation(Player player, boolean first){
		// Only chooses between two fixed codes for impl.playSound, both with 0.0f as the last
		// argument.
		if(first)
			this.impl.playSound(player, 2, 0.0f);
		else
			this.impl.playSound(player, 7, 0.0f);
	}

	public void sendTeamMessage(List<Player> players, List<Player> showTo, ChatColor color) {
		this.impl.sendTeamMessage(players, showTo, color);
	}

	public void sendMessage(List<Player> players, ChatColor color) {
		this.impl.sendColoredMessage(players, color);
	}

	public void playSound(Entity entity, Player player, float volume) {
		this.impl.playSoundFor(entity, player, volume);
	}

	/**
	 * Delegates to impl.setEntityFloat with the volume as the value.
	 */
	public void playEntitySound(Entity entity, float volume) {
		this.impl.setEntityFloat(entity, volume);
	}

	@Deprecated
	public Collection<Player> getOnlinePlayers(){
		// The unchecked cast assumes impl returns a collection holding only players.
		return (Collection<Player>) this.impl.getOnlinePlayers();
	}

	public void setBlock(final Location location, final Material material, final byte data) {
		this.impl.setBlockAt(location, material, data);
	}

	public void sendChunk(final Chunk chunk, final Player... players) {
		this.impl.sendChunkTo(chunk, players);
	}

	/**
	 * Forwards the raw int to impl.setLevel without any range check.
	 */
	public void setGameMode(Player player, int mode) {
		this.impl.setLevel(player, mode);
	}

	public void setGameMode(Player player, GameMode gameMode) {
		// GameMode.getValue() gives the numeric id, e.g. 0 for SURVIVAL and 1 for CREATIVE.
		setGameMode(player, gameMode.getValue());
	}

	public void setGameModeForPlayers(Player player, List<Player> players, int gameMode) {
		this.impl.showPlayersWithin(player, players, gameMode);
	}

	public void setGameModeForPlayers(Player player, List<Player> players, GameMode gameMode) {
		// Converts to the numeric id the same way and passes it as the int for
		// impl.showPlayersWithin.
		setGameModeForPlayers(player, players, gameMode.getValue());
	}

	public void applyFlag(PlayerState state, Player player) {
		this.impl.applyFlagTo(state, player);
	}

	public void sendTitle(String title, String subTitle, Player player) {
		// The short overloads fill in defaults one int at a time, so sendTitle(title, sub, player)
		// ends up calling impl.sendTitle with 100, 20 and 20 for desiredVersion, flags and
		// entityInfo.
		sendTitle(title, subTitle, player, 100);
	}

	public void sendTitle(String title, String subTitle, Player player, int desiredVersion) {
		sendTitle(title, subTitle, player, desiredVersion, 20);
	}

	public void sendTitle(String title, String subTitle, Player player, int desiredVersion, int flags) {
		sendTitle(title, subTitle, player, desiredVersion, flags, 20);
	}

	public void sendTitle(String title, String subTitle, Player player, int desiredVersion, int flags, int entityInfo) {
		// Only this overload reaches impl; all other title and subtitle variants route through it.
		this.impl.sendTitle(title, subTitle, player, desiredVersion, flags, entityInfo);
	}

	public void sendSubtitle(String subTitle, Player target) {
		// Each subtitle variant sends an empty title and passes its ints, if any, in the order
		// written to the sendTitle overload taking the same number of ints, which binds them by
		// position to desiredVersion, flags and entityInfo and defaults any left over.
		sendTitle("", subTitle, target);
	}

	public void sendSubtitle(String subTitle, Player target, int flags) {
		sendTitle("", subTitle, target, flags);
	}

	public void sendSubtitle(String subTitle, Player target, int flags, int entityInfo) {
		sendTitle("", subTitle, target, flags, entityInfo);
	}

	public void sendSubtitle(String subTitle, Player target, int flags, int entityInfo, int desiredVersion) {
		sendTitle("", subTitle, target, flags, entityInfo, desiredVersion);
	}

	public void sendTitle(String title, Player target) {
		// The title-only variants mirror the subtitle ones, with an empty subtitle instead.
		sendTitle(title, "", target);
	}

	public void sendTitle(String title, Player target, int flags) {
		sendTitle(title, "", target, flags);
	}

	public void sendTitle(String title, Player target, int flags, int entityInfo) {
		sendTitle(title, "", target, flags, entityInfo);
	}

	public void sendTitle(String title, Player target, int flags, int entityInfo, int desiredVersion) {
		sendTitle(title, "", target, flags, entityInfo, desiredVersion);
	}

	public String translate(String string){
		return this.impl.translateColor(string);
	}

	public Inventory openAnvilGui(AnvilGUI anvilGui, Player player) {
		return this.impl.createAnvilInventory(anvilGui, player);
	}

	public void setEntityState(Entity entity, boolean u){
		this.impl.setEntityFlag(entity, u);
	}

	public void teleportEntity(Entity entity, Location safeLoc) {
		this.impl.moveEntity(entity, safeLoc);
	}

	public void sendActionBar(Player player, String text){
		this.impl.sendActionBar(player, text);
	}

	public void sendPacket(Player player, Object message) {
		this.impl.sendPacket(player, message);
	}

	public void hidePlayersFrom(final List<Player> players, final List<Player> hideTo) {
		this.impl.hidePlayers(players, hideTo);
	}

	public void showPlayersTo(final List<Player> players, final List<Player> showTo) {
		this.impl.showPlayers(players, showTo);
	}

	public void refreshChunk(final Chunk chunk) {
		this.impl.refreshChunk(chunk);
	}

	public void setSkullOwner(final Skull skullBlock, final String owner) {
		this.impl.setSkullOwner(skullBlock, owner);
	}

	/**
	 * Nullable, so callers must handle a missing owner.
	 */
	@Nullable
	public String getSkullOwner(final Skull skullBlock) {
		return this.impl.getSkullOwner(skullBlock);
	}

	public void setSkullOwner(final SkullMeta skullMeta, final String owner) {
		this.impl.setSkullMetaOwner(skullMeta, owner);
	}

	@Nullable
	public String getSkullOwner(final SkullMeta skullMeta) {
		return this.impl.getSkullMetaOwner(skullMeta);
	}

	public void resetWorld(final World world) {
		this.impl.applyWorldRules(world);
	}

	public boolean isReady(){
		// Reports readiness through impl.isModernVersion() rather than any state held here.
		return this.impl.isModernVersion();
	}

	public CompoundFlag getFlag(Entity entity){
		return this.impl.getEntityFlag(entity);
	}

	public void setEntityFlag(Entity entity, CompoundFlag flag){
		this.impl.setEntityFlagValue(entity, flag);
	}

	/**
	 * Like the other Nullable getters here, the result comes straight from impl and may be null.
	 */
	@Nullable
	public CompoundFlag getLocationFlag(Location location){
		return this.impl.getLocationFlag(location);
	}

	public void setLocationFlag(Location location, CompoundFlag flag){
		this.impl.setLocationFlag(location, flag);
	}

	/**
	 * Untyped world handle from impl.getWorldHandle; setWorldData hands an Object back through
	 * impl.setWorldHandle.
	 */
	public Object getWorldData(World world){
		return this.impl.getWorldHandle(world);
	}

	public void setWorldData(World world, Object data){
		this.impl.setWorldHandle(world, data);
	}

	public Object getWorldState(World world){
		return this.impl.getWorldSettings(world);
	}

	public void removeEntity(Entity entity){
		this.impl.killEntity(entity);
	}

	public Entity spawnEntity(World world, EntityType type, CompoundFlag flag){
		return this.impl.spawnEntity(world, type, flag);
	}

	/**
	 * Returns impl.getPlayerTeam, which may be null.
	 */
	@Nullable
	public String getPlayerData(Player player){
		return this.impl.getPlayerTeam(player);
	}

	public void setWorldFlag(World world, boolean value){
		this.impl.setWorldFlag(world, value);
	}

	public void setWorldFlag2(World world, boolean value){
		// Delegates to impl.setWorldRule, while setWorldFlag above uses impl.setWorldFlag.
		this.impl.setWorldRule(world, value);
	}

	public SkinData loadSkin(File file, Player player){
		// Skin loading for the given file and player is left entirely to impl.loadPlayerData.
		return this.impl.loadPlayerData(file, player);
	}

	public void setEntityMeta(Entity entity, int value, Object data){
		this.impl.setEntityMetadata(entity, value, data);
	}

	@Nullable
	public List<Player> getPlayersInChunk(World world, int chunkX, int chunkZ){
		return this.impl.getPlayersInChunk(world, chunkX, chunkZ);
	}

	public List<AttributeData> getPlayerEntries(Player player){
		return this.impl.getHotbarFlags(player);
	}

	public void setPlayerEntries(Player player, List<AttributeData> defs){
		this.impl.setHotbarFlags(player, defs);
	}

	@Nullable
	public CompoundFlag getItemFlag(ItemStack item){
		return this.impl.getItemFlag(item);
	}

	public ItemStack createFlagItem(CompoundFlag u){
		return this.impl.createItemFromFlag(u);
	}

	@Nullable
	public CompoundFlag getPlayerFlag(Player player){
		return this.impl.getPlayerFlag(player);
	}

	public void setPlayerFlag(Player player, CompoundFlag state){
		this.impl.setPlayerFlag(player, state);
	}

	public void prepareChunk(World world, int chunkX, int chunkZ){
		this.impl.loadChunkArea(world, chunkX, chunkZ);
	}

	/**
	 * Delegates to impl.clearPlayerEffects.
	 */
	public void hidePlayer(Player player){
		this.impl.clearPlayerEffects(player);
	}

	/**
	 * Delegates to impl.setBlockRegion; the next method, getBlockAt, returns nothing and delegates
	 * to impl.clearBlockRegion.
	 */
	public void setBlockAt(World world, int x, int y, int z){
		this.impl.setBlockRegion(world, x, y, z);
	}

	public void getBlockAt(World world, int x, int y, int z){
		this.impl.clearBlockRegion(world, x, y, z);
	}

	public void clearCache(Object data){
		this.impl.releaseHandle(data);
	}

	public void clearWorldCache(World world){
		this.impl.cleanWorld(world);
	}

	/**
	 * Returns impl.getPlayerDisplayName(player) as is.
	 */
	public String getLanguage(Player player){
		return this.impl.getPlayerDisplayName(player);
	}

	public void refreshPlayer(Player player){
		this.impl.refreshInventory(player);
	}

	public void setMetaValue(ItemMeta meta, String key, Value<?> value){
		this.impl.setMetaValue(meta, key, value);
	}

	@Nullable
	public Value<?> getMetaValue(ItemMeta meta, String key){
		return this.impl.getMetaValue(meta, key);
	}

	public void linkEntities(Entity source, Entity target, int mode){
		this.impl.setLeashTarget(source, target, mode);
	}

	/**
	 * Returns impl.isProtectedBlock unchanged for the given coordinates.
	 */
	public boolean isBlockValid(World world, int x, int y, int z){
		return this.impl.isProtectedBlock(world, x, y, z);
	}

	/**
	 * InvalidParameterException is unchecked; declaring it signals that impl.setItemTag may reject
	 * the data string.
	 */
	public ItemStack setItemData(ItemStack item, String data) throws InvalidParameterException{
		return this.impl.setItemTag(item, data);
	}

	public String getItemData(ItemStack item){
		return this.impl.getItemTag(item);
	}

	public void setVelocity(Entity victim, Vector velocity){
		this.impl.pushEntity(victim, velocity);
	}

	/**
	 * Takes the unit vector of the direction the target faces, from its eye location, and hands it
	 * for the npc to impl.pushEntity, the same call setVelocity uses.
	 */
	public void lookAt(Entity npc, LivingEntity target){
		// look
		final Vector direction = target.getEyeLocation().getDirection();
		this.impl.pushEntity(npc, direction);
	}

	@Nullable
	public String[] getPlayerLines(Player player){
		return this.impl.getPlayerSignLines(player);
	}

	public Version getVersion() {
		return this.version;
	}

	public String getServerName() {
		return this.serverName;
	}

	public int getRevisionId() {
		return this.revisionId;
	}

	/**
	 * Exposes the adapter for calls this facade does not wrap.
	 */
	public NmsAdapter3 getImpl(){
		return this.impl;
	}

	/**
	 * Null until initHelper has run.
	 */
	public PaperCompat getHelper(){
		return this.helper;
	}
}
