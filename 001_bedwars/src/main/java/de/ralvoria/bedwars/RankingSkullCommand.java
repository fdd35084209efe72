/*
 * Registers the player head the player is looking at as a ranking skull for a place from 1 to 10.
 * Checks run in order: argument present, a skull within 10 blocks targeted, an integer given, then
 * the range. A config message is sent and the command stops at the first failure. Then the block
 * is added through the world's block registry and given its place.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.RankingSkullBlock;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RankingSkullCommand extends SubCommand2 {

	@Override
	public void onFire(CommandSender sender, String label, String[] args) {
		if(args.length == 0){
			MessageBuilder.ofConfig(Message.Usage)
				.setPlaceholder("usage", label)
				.send(sender);

			return;
		}

		final Player player = (Player) sender;
		final Block target = BukkitLookup.getTargetBlockWithin(player, 10);

		if(target == null || !BlockHelper.isSkull(target)){
			MessageBuilder.ofConfig(Message.NotLooking_AtPlayerHead)
				.send(sender);

			return;
		}else if(!NumberFormatter.isInt(args[0])){
			MessageBuilder.ofConfig(Message.Number_NotOne)
				.setPlaceholder("number", args[0])
				.send(sender);

			return;
		}

		final int place = Integer.valueOf(args[0]);

		if(place < 1 || place > 10){
			MessageBuilder.ofConfig(Message.Unknown_Place)
				.setPlaceholder("place", place)
				.send(sender);

			return;
		}

		// A null from addBlock is reported as already added, and no place is set.
		final RankingSkullBlock block = (RankingSkullBlock) WorldUtil.get(player.getWorld()).addBlock(BlockType.RANKING_SKULL, target);

		if(block == null){
			MessageBuilder.ofConfig(Message.SpecialBlock_AlreadyAdded)
				.setPlaceholder("type", NumberFormatter.formatEnumName(BlockType.RANKING_SKULL))
				.send(sender);

			return;
		}

		// The place is set before update, so the update sees the new place.
		block.setPlace(place);
		block.update();

		MessageBuilder.ofConfig(Message.SpecialBlock_Added)
			.setPlaceholder("type", NumberFormatter.formatEnumName(BlockType.RANKING_SKULL))
			.send(sender);
	}

	@Override
	@Nullable
	public List<String> onAutocomplete(CommandSender sender, String[] args) {
		if(args.length == 0)
			return completeNumbers(1, 10);
		else if(args.length == 1)
			return completeNumbers(args[0], 1, 10);

		return Collections.emptyList();
	}
}
