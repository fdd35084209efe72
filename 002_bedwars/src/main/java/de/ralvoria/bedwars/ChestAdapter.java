/*
 * Captures a player's attributes as AttributeData snapshots, and opens or closes lidded blocks
 * such as chests. Each snapshot name is the prefix attribute.name. plus the attribute key, and
 * WorldAdapter.setAttributeSnapshots strips that prefix again to restore the values.
 */
package de.ralvoria.bedwars;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.BlockState;
import org.bukkit.block.Lidded;
import org.bukkit.entity.Player;

public abstract class ChestAdapter extends ChunkAdapter{

	public ChestAdapter(int protocolVersion){
		super(protocolVersion);
	}

	@Override
	public List<AttributeData> getAttributeSnapshots(Player p){
		final List<AttributeData> attributeList = new ArrayList<>();

		for(Attribute e:Attribute.values()){
			final AttributeInstance o = p.getAttribute(e);

			// Attributes the player does not have are skipped, so the list holds only those
			// present.
			if(o == null)
				continue;

			// fetch the modifiers
			final List<AttributeData.Modifier> preChange = new ArrayList<>(o.getModifiers().size());

			// Operations are converted by enum constant name, so both Operation enums must share
			// their constant names or valueOf throws.
			for(AttributeModifier m:o.getModifiers())
				preChange.add(new AttributeData.Modifier(m.getUniqueId(), m.getName(), m.getAmount(), AttributeData.Modifier.Operation.valueOf(m.getOperation().name())));

			// manipulate and save
			attributeList.add(new AttributeData("attribute.name." + e.getKey().getKey(), o.getBaseValue(), preChange));
		}

		return attributeList;
	}

	// block
	@Override
	public void openChest(World world, int x, int y, int z){
		final BlockState o = world.getBlockAt(x, y, z).getState();

		// Blocks without a lid are ignored silently.
		if(!(o instanceof Lidded))
			return;

		((Lidded) o).open();
		// The state is a snapshot, so the change only takes effect when written back; update(true)
		// forces the write even if the block type changed meanwhile.
		o.update(true);
	}

	@Override // block
	public void closeChest(World world, int x, int y, int z){
		final BlockState o = world.getBlockAt(x, y, z).getState();

		if(!(o instanceof Lidded))
			return;

		((Lidded) o).close();
		o.update(true);
	}
}
