/*
 * Main setup menu, with three tab buttons in row 0, a separator in row 1, and the selected page's
 * content below. The header and the three pages are built once, on the first open. Each later open
 * either re-shows the last page or, after ten seconds, auto-selects one based on whether any
 * arenas exist. Arena add, remove and change notifications are forwarded to every page, each told
 * whether it is the visible one.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SetupMainGUI extends ArenaGUI {

	/**
	 * Page indices: they index pages and are mapped to header columns by getPageSlot.
	 */
	public static final byte
		MODIFY_PAGE = (byte) 0,
		CREATE_PAGE = (byte) 1,
		MISC_PAGE = (byte) 2;

	/**
	 * Filled in open(); until then the arena notification handlers would hit null entries.
	 */
	private final SetupPage[] pages = new SetupPage[3];
	private SetupPage currentPage;
	/**
	 * Zero marks a menu that has never been opened, which triggers building the header and pages.
	 */
	private long lastSwitchTime = 0;

	public SetupMainGUI(Player p){
		super(p);
	}

	@Override
	public void open(Player p){
		if(lastSwitchTime == 0){
			this.setHeight(2);

			// modify page
			this.setItem(
					ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.OAK_SIGN_ITEM), ChatColor.WHITE + MessageBuilder.ofConfig(Message.SetupGUI_MainButton_Modify).done(this.player)),
					getPageSlot(MODIFY_PAGE), 0, (p2, clickType, shift) -> selectPage(MODIFY_PAGE, false)
			);

			// create page
			this.setItem(
					ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.CRAFTING_TABLE), ChatColor.WHITE + MessageBuilder.ofConfig(Message.SetupGUI_MainButton_Create).done(this.player)),
					getPageSlot(CREATE_PAGE), 0, (p2, clickType, shift) -> selectPage(CREATE_PAGE, false)
			);

			// misc page
			this.setItem(
					ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.TRIPWIRE_HOOK), ChatColor.WHITE + MessageBuilder.ofConfig(Message.SetupGUI_MainButton_Misc_Tools).done(this.player)),
					getPageSlot(MISC_PAGE), 0, (p2, clickType, shift) -> selectPage(MISC_PAGE, false)
			);

			// place-holders
			final ItemStack blackPlaceHolder = ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.BLACK_STAINED_GLASS_PANE), " ");
			final ItemStack grayPlaceHolder = ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.GRAY_STAINED_GLASS_PANE), " ");

			// Row 0 gets gray fillers only in columns without a tab button, and row 1 is a full
			// black separator.
			for(int i = 0; i < ChestGUI.WIDTH; i++){
				if(this.getItem(i, 0) == null)
					this.setItem(grayPlaceHolder, i, 0);

				this.setItem(blackPlaceHolder, i, 1);
			}

			this.pages[MODIFY_PAGE] = new ModifyPage(this, this.player);
			this.pages[CREATE_PAGE] = new ArenaTypeGUI(this, this.player);
			this.pages[MISC_PAGE] = new MiscToolsPage(this, this.player);
		}

		// auto select page
		if(System.currentTimeMillis() - this.lastSwitchTime >= 10_000)
			this.selectPage(
					ServiceRegistry.arenaManager.getAll().isEmpty() ? CREATE_PAGE : MODIFY_PAGE,
					true
			);
		else
			this.selectPage(ConfigUtil.indexOfElement(this.pages, this.currentPage), true);
		this.lastSwitchTime = System.currentTimeMillis();

		super.open(p);
	}

	@Override
	public void onArenaRemoved(RemoteArena arena){
		// Every page is notified, not just the visible one; the flag tells a page whether to
		// redraw now.
		for(final SetupPage page:pages)
			page.onArenaHide(arena, this.currentPage == page);
	}

	@Override
	public void onArenaAdded(RemoteArena arena){
		for(final SetupPage page:pages)
			page.onArenaShow(arena, this.currentPage == page);
	}

	@Override
	public void onArenaChanged(RemoteArena arena, ArenaEvent.ArenaChangeType changeType){
		for(final SetupPage page:pages)
			page.onArenaEvent(arena, changeType, this.currentPage == page);
	}

	/**
	 * Switches the active tab and redraws rows 2 and below. A forced call redraws even if that
	 * page is already selected and plays no sound; a non-forced call with the same page returns
	 * early.
	 */
	public void selectPage(int i, boolean forced){
		this.lastSwitchTime = System.currentTimeMillis();

		// was already selected
		{
			final int lastIdx = this.currentPage != null ? ConfigUtil.indexOfElement(this.pages, this.currentPage) : -1;

			if(lastIdx == i && !forced)
				return;

			if(!forced)
				SoundEffects.SETUPGUI_CLICK_SWITCH.play(this.player);
		}

		// Unhighlights the previous tab: removes the glow, keeps its click listener, and resets
		// the name to white.
		if(this.currentPage != null){ // remove glow
			final int slot = getPageSlot(ConfigUtil.indexOfElement(this.pages, this.currentPage));
			final GUIItem button = this.getItem(slot, 0);
			final ItemStack glowedItem = ItemUtils.setGlow(button.getItem(), false);
			final ItemMeta meta = glowedItem.getItemMeta();

			meta.setDisplayName(ChatColor.WHITE + ChatColor.stripColor(meta.getDisplayName()));
			glowedItem.setItemMeta(meta);
			this.setItem(glowedItem, slot, 0, button.getListener());
		}

		{ // add glow
			final int slot = getPageSlot(i);
			final GUIItem button = this.getItem(slot, 0);
			final ItemStack glowedItem = ItemUtils.setGlow(button.getItem(), true);
			final ItemMeta meta = glowedItem.getItemMeta();

			// The selected tab is marked with a glow and an aqua name.
			meta.setDisplayName(ChatColor.AQUA + ChatColor.stripColor(meta.getDisplayName()));
			glowedItem.setItemMeta(meta);
			this.setItem(glowedItem, slot, 0, button.getListener());
		}

		this.currentPage = this.pages[i];

		// delete old items
		for(int y = 2; y < this.getHeight(); y++){
			for(int x = 0; x < ChestGUI.WIDTH; x++)
				this.setItem((GUIItem) null, x, y);
		}

		this.currentPage.buildItems();
	}

	/**
	 * Maps a page index to its column in row 0: 2, 4 or 6. Unknown indices give -1.
	 */
	private static int getPageSlot(int page){
        return switch (page) {
            case MODIFY_PAGE -> 2;
            case CREATE_PAGE -> 4;
            case MISC_PAGE -> 6;
            default -> -1;
        };
	}

	/**
	 * Base for content pages. buildItems must only draw into rows 2 and below, and may change the
	 * parent's height. The arena callbacks do nothing unless overridden.
	 */
	static abstract class SetupPage {

		protected final SetupMainGUI parent;
		protected final Player player;

		public SetupPage(SetupMainGUI parent, Player player){
			this.parent = parent;
			this.player = player;
		}

		public abstract void buildItems();

		public void onArenaShow(RemoteArena arena, boolean currentPage){}
		public void onArenaHide(RemoteArena arena, boolean currentPage){}
		public void onArenaEvent(RemoteArena arena, ArenaEvent.ArenaChangeType changeType, boolean currentPage){}
	}
}
