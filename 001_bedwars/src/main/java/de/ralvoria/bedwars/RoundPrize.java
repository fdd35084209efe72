package de.ralvoria.bedwars;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * What a player gets when a round ends: the prize commands (prize-commands for a winner,
 * prize-loser-commands else, with {name} and {uuid}), with a message of the money they paid where
 * Vault tells the balance, and the currency hooks' reward for the win or the loss.
 */
final class RoundPrize {

	private RoundPrize() { }

	static void give(Player player, boolean won) {
		if (Config2.prize_enabled) {
			final VaultHook vault = ServiceRegistry.hookManager.getHook(VaultHook.class);
			// The balance is read before and after the commands, so the difference is what they
			// paid out. For example, 100.0 before and 150.0 after gives 50.0. The message is sent
			// only if the balance rose.
			final Double before = vault != null ? vault.getBalance(player) : null;

			for (String command : won ? Config2.prize_commands : Config2.prize_loser_commands)
				Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{name}", player.getName()).replace("{uuid}", player.getUniqueId().toString()));

			final Double after = vault != null ? vault.getBalance(player) : null;

			if (before != null && after != null && after > before)
				MessageBuilder.ofConfig(Message.Win_Money).placeholder("money", after - before).send(player);
		}

		// The currency hooks reward the player even when the prize is disabled.
		CurrencyRewardHook.rewardAll(player, won ? PlayerStatEvent.WIN : PlayerStatEvent.LOSE);
	}
}
