/*
 * Gives MBedwars access to the economy, permission and chat services registered through Vault.
 * enable fetches whichever providers are registered, and each accessor first checks that its
 * provider exists and reports itself enabled. If not, it returns null or does nothing, so callers
 * must handle a missing service.
 */
package de.ralvoria.bedwars;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class VaultHook extends PluginHookBase {
	
	private Economy economy = null;
	private Permission permission = null;
	private Chat chat = null;
	
	public HookType getType() {
		return HookType.Vault;
	}
	
	public void enable(Plugin plugin) {
		// An unregistered service leaves its field null, and the matching is...Available method
		// then reports false.
		if (Bukkit.getServer().getServicesManager().getRegistration(Economy.class) != null)
			this.economy = Bukkit.getServer().getServicesManager().getRegistration(Economy.class).getProvider();
        
		if (Bukkit.getServer().getServicesManager().getRegistration(Permission.class) != null)
			this.permission = Bukkit.getServer().getServicesManager().getRegistration(Permission.class).getProvider();
		
		if (Bukkit.getServer().getServicesManager().getRegistration(Chat.class) != null)
			this.chat = Bukkit.getServer().getServicesManager().getRegistration(Chat.class).getProvider();
	}
	
	public void onDisable() {
		
	}
	
	public boolean isEconomyAvailable()  {
		// Requires both a registered provider and one that currently reports itself enabled.
		return this.economy != null && this.economy.isEnabled();
	}
	
	public boolean isPermissionAvailable()  {
		return this.permission != null && this.permission.isEnabled();
	}
	
	public boolean isChatAvailable()  {
		return this.chat != null && this.chat.isEnabled();
	}
	
	/**
	 * Returns a boxed Double so that null can mean "no economy" as distinct from a balance of 0.
	 */
	public Double getBalance(Player player) {
		if (!this.isEconomyAvailable())
			return null;
		
		return this.economy.getBalance(player);
	}
	
	/**
	 * Does nothing without an economy provider.
	 */
	public void deposit(Player player, double cash) {
		if (!this.isEconomyAvailable())
			return;
		
		// Exceptions from the economy provider are logged and swallowed, so the deposit just does
		// not happen and the caller carries on.
		try {
			this.economy.depositPlayer(player, cash);
		} catch (Exception e) {
			Logger.warn("=== YOUR ECONOMY PLUGIN IS BROKEN:");
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when no permission provider is available, so callers have three cases: true,
	 * false and null.
	 */
	public Boolean hasPermission(Player player, String node)  {
		if (!this.isPermissionAvailable())
			return null;
		
		return this.permission.has(player, node);
	}
	
	/**
	 * Returns null when no chat provider is available.
	 */
	public String getPlayerPrefix(Player player) {
		if (!this.isChatAvailable())
			return null;
		
		return this.chat.getPlayerPrefix(player);
	}
}
