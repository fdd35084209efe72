/*
 * Shows lobby hotbar items to the players of one arena and keeps them current. addViewer snapshots
 * the registered lobby items and gives each viewer one visibility flag per item index. refreshAll
 * compares each handler's verdict with those flags and rewrites only changed slots, unless a team
 * change or markForRefresh forces a full pass. Flags and list share indices, so the list is only
 * rebuilt while nobody is viewing.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class LobbyItemManager {

	static class LobbyViewer {
		Player player;
		boolean[] visibility;
		Team team;
		boolean pendingUpdate;

		private LobbyViewer() {}
	}

	private final Arena2 arena;
	private List<LobbyItemImpl> items = new ArrayList<>();
	private List<LobbyViewer> viewers = new ArrayList<>();

	public LobbyItemManager(Arena2 arena) {
		this.arena = arena;
	}

	public void addViewer(Player player) {
		// Registry values are collections grouped by slot; they are flattened into one list.
		if (this.viewers.isEmpty()) {
			this.items.clear();
			for (Collection list : Registries.lobbyItems.getValues())
				this.items.addAll(list);
		}
		LobbyViewer viewer = new LobbyViewer();
		viewer.player = player;
		viewer.visibility = new boolean[this.items.size()];
		viewer.team = this.arena.getPlayerTeam(player);
		this.viewers.add(viewer);
		org.bukkit.inventory.PlayerInventory inventory = player.getInventory();
		for (int i = 0; i < this.items.size(); i++) {
			LobbyItemImpl item = this.items.get(i);
			if (isVisible(item, viewer)) {
				viewer.visibility[i] = true;
				// Items sharing a slot overwrite each other, so the last visible one in list order
				// ends up in that slot.
				inventory.setItem(item.getSlot(), buildItem(item, viewer));
			}
		}
	}

	public void removeViewer(Player player) {
		LobbyViewer viewer = findViewer(player);
		if (viewer != null)
			this.viewers.remove(viewer);
	}

	public void clearViewers() {
		this.viewers.clear();
	}

	public void refreshAll() {
		for (LobbyViewer viewer : this.viewers) {
			Team playerTeam = this.arena.getPlayerTeam(viewer.player);
			org.bukkit.inventory.PlayerInventory inventory = viewer.player.getInventory();
			// A forced pass rewrites every slot and, when the option is enabled and the player has
			// a team, re-equips the configured armor in team colors.
			boolean force = (viewer.pendingUpdate || viewer.team != playerTeam);
			viewer.team = playerTeam;
			viewer.pendingUpdate = false;
			if (force && Config2.lobby_team_onchange_wearcloth_enabled && playerTeam != null) {
				for (ItemStack stack : Config2.lobby_team_onchange_wearcloth_materials)
					ParseUtil.equipArmor(viewer.player, ItemUtils.applyTeamColor(stack, playerTeam));
			}
			for (int i = 0; i < this.items.size(); i++) {
				LobbyItemImpl item = this.items.get(i);
				boolean visible = isVisible(item, viewer);
				LobbyItemImpl originalItem = item;
				if (!force && visible == viewer.visibility[i])
					continue;
				viewer.visibility[i] = visible;
				// Example: slot 4 holds A at index 0 and B at index 1; when A turns hidden while
				// B's flag is still set, slot 4 is rebuilt with B instead of being cleared. Flags
				// of later indices are read as they stood before this pass.
				if (!visible) {
					// fall back to another visible item sharing the same slot
					Collection collection = (Collection) Registries.lobbyItems.find(Integer.valueOf(item.getSlot())).orElse(null);
					if (collection != null)
						for (LobbyItemImpl slotItem : (Collection<LobbyItemImpl>) collection) {
							int index = this.items.indexOf(slotItem);
							if (index == -1 || !viewer.visibility[index])
								continue;
							item = slotItem;
							break;
						}
				}
				// The slot is cleared only when no visible replacement was found.
				if (!visible && originalItem == item) {
					inventory.setItem(item.getSlot(), null);
				} else {
					inventory.setItem(item.getSlot(), buildItem(item, viewer));
				}
			}
		}
	}

	public boolean markForRefresh (Player player) {
		LobbyViewer viewer = findViewer(player);
		if (viewer == null)
			return false;
		// The flag is consumed and reset by the next refreshAll.
		viewer.pendingUpdate = true;
		return true;
	}

	@Nullable
	private LobbyViewer findViewer(Player player) {
		for (LobbyViewer viewer : this.viewers) {
			if (viewer.player == player)
				return viewer;
		}
		return null;
	}

	private boolean isVisible(LobbyItemImpl item, LobbyViewer viewer) {
		if (item == null)
			return false;
		try {
			if (item.getHandler() == null || item.getHandler().isVisible(viewer.player, this.arena.getApiArena(), item))
				return true;
		} catch (Throwable e) {
			// A handler that throws is logged and its item treated as hidden, so the refresh
			// continues with the other items.
			e.printStackTrace();
		}
		return false;
	}

	private ItemStack buildItem(LobbyItemImpl item, LobbyViewer viewer) {
		// Works on a clone so the configured stack is not changed by the team color or display
		// name.
		org.bukkit.inventory.ItemStack stack = ItemUtils.applyTeamColor(item.getItem().clone(), viewer.team);
		org.bukkit.inventory.meta.ItemMeta itemMeta = stack.getItemMeta();
		itemMeta.setDisplayName(org.bukkit.ChatColor.WHITE + item.getName(viewer.player));
		stack.setItemMeta(itemMeta);
		return stack;
	}

}
