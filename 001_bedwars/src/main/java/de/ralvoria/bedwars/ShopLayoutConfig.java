/*
 * Loads and saves the shop-layout file, which holds per-layout properties for item-shop and
 * upgrade-shop layouts plus a "global" block of GUI titles for each shop. load reads the file
 * under the file lock and routes each "global" block into the static title fields. It feeds each
 * registered layout's block to that layout's handler and keeps the blocks of unregistered layouts
 * in layoutSections. writeFile then rebuilds the whole file but writes it only when some expected
 * key is missing. Layouts registered later go through initShopLayout or initUpgradeShopLayout,
 * which read their kept block and may trigger a full save.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayout;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.YamlConfigurationDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

@SuppressWarnings("all")
public class ShopLayoutConfig {

	/**
	 * Blocks of layouts not in the registry when load ran, keyed as "<section>.<lowercased name>",
	 * e.g. "shop.mylayout". They are written back unchanged on every save and read by initLayout
	 * once the layout registers.
	 */
	public static Map<String, ConfigurationSection> layoutSections = new HashMap<>();
	public static MessageBuilder shopTitle = MessageBuilder.ofString("%ItemShop%");
	public static boolean guiTitleAsPage = true;
	/**
	 * Starts as an immutable empty map; readShopGlobal replaces it with a new map only when the
	 * file has a "gui-titles-by-page" block.
	 */
	public static Map<ShopPage, MessageBuilder> pageTitles = Collections.emptyMap();
	public static MessageBuilder upgradeShopTitle = MessageBuilder.ofString("%UpgradeShop%");

	public static void load() {
		// not exist yet? so just save it!
		if (!DataFiles.shopLayoutFile.exists()) {
			// With no file there is nothing to merge, so the in-memory values become the file;
			// save passes null, which makes the write unconditional.
			save();
			return;
		}

		final YamlConfiguration cfg = new YamlConfiguration();

		try {
			ServiceRegistry.fileLockManager.readFile(DataFiles.shopLayoutFile, cfg::load);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		// Cleared only after the file parsed, so a read failure keeps the blocks from the previous
		// load.
		layoutSections.clear();
		readLayouts(cfg, "shop", Registries.shopLayouts, (l, section) -> l.getHandler().readConfigProperties(section), ShopLayout::getName, ShopLayoutConfig::readShopGlobal);
		readLayouts(cfg, "upgrade-shop", Registries.upgradeLayouts, (l, section) -> l.getHandler().readConfigProperties(section), UpgradeShopLayout::getName, ShopLayoutConfig::readUpgradeShopGlobal);

		// Passing the parsed config lets writeFile compare against it, so the file is rewritten
		// only to add missing keys, e.g. a property a handler now writes.
		writeFile(cfg);
	}

	private static <T> void readLayouts(Configuration cfg, String key, Registries<String, Registries.RegistryEntry<T>> registries,
										BiConsumer<T, ConfigurationSection> layoutReader, Function<T, String> layoutNameGetter,
										Consumer<ConfigurationSection> globalSectionReader) {
		final ConfigurationSection section = cfg.getConfigurationSection(key);
		if (section == null)
			return;

		for (String layoutName : section.getKeys(false)) {
			final ConfigurationSection layoutSection = section.getConfigurationSection(layoutName);
			if (layoutSection == null)
				continue;

			// global section?
			if (layoutName.equalsIgnoreCase("global")) {
				globalSectionReader.accept(layoutSection);
				continue;
			}

			final T layout = registries.find(layoutName).map(Registries.RegistryEntry::get).orElse(null);
			if (layout == null) {
				// layout is missing! so it's likely a custom one, we'd have to store it and write-back later
				layoutSections.put(key + "." + layoutName.toLowerCase(Locale.ENGLISH), layoutSection);
				continue;
			}

			// read layout properties
			try {
				// A failing handler is logged and skipped so the remaining layouts are still read.
				layoutReader.accept(layout, layoutSection);
			} catch (Exception ex) {
				MBedwars.instance.getLogger().log(Level.SEVERE, "Failed to read layout properties for " + layoutNameGetter.apply(layout), ex);
			}
		}
	}

	public static void save() {
		writeFile(null);
	}

	private static void writeFile(@Nullable Configuration currentCfg) {
		final YamlConfigurationDescriptor cfg = new YamlConfigurationDescriptor();
		cfg.addComment("########################");
		cfg.addComment("# Visit the wiki page for further info: https://wiki.example/19");
		cfg.addComment("########################");
		cfg.addEmptyLine();
		cfg.addEmptyLine();

		// Starts true when there is no current config, forcing the write; otherwise writeLayouts
		// sets it once any written section has a key the file lacks. It is shared by both
		// writeLayouts calls.
		final AtomicBoolean update = new AtomicBoolean(currentCfg == null);

		writeLayouts(cfg, "shop", "Shop", currentCfg, update, Registries.shopLayouts, (l, section) -> l.getHandler().writeConfigProperties(section), ShopLayout::getName, ShopLayoutConfig::serializeShop);
		cfg.addEmptyLine();
		cfg.addEmptyLine();
		writeLayouts(cfg, "upgrade-shop", "Upgrade Shop", currentCfg, update, Registries.upgradeLayouts, (l, section) -> l.getHandler().writeConfigProperties(section), UpgradeShopLayout::getName, ShopLayoutConfig::serializeUpgradeShop);

		// Nothing is missing, so the file on disk is left exactly as the user wrote it.
		if (!update.get())
			return;

		try {
			ServiceRegistry.fileLockManager.writeFile(DataFiles.shopLayoutFile, writer -> writer.write(cfg.saveToString()));
		} catch (Exception ex) {
			Logger.warn("Failed to save the file", "Shop Layout Properties");
			ex.printStackTrace();
		}
	}

	private static <T> void writeLayouts(YamlConfigurationDescriptor cfg, String key, String sectionName, @Nullable Configuration currentCfg, AtomicBoolean updateState,
										 Registries<String, Registries.RegistryEntry<T>> registries, BiConsumer<T, ConfigurationSection> layoutWriter, Function<T, String> layoutNameGetter,
										 Supplier<ConfigurationSection> globalSectionWriter) {
		cfg.addComment("####### " + sectionName + " #######");

		// save global config
		final String globalKey = key + ".global";
		final ConfigurationSection globalSection = globalSectionWriter.get();

		cfg.set(globalKey, globalSection);

		// Skipped once the flag is set, since one missing key already forces the rewrite.
		if (!updateState.get() && currentCfg != null && needsUpdate(currentCfg.getConfigurationSection(globalKey), globalSection))
			updateState.set(true);

		// save layout configs
		for (Iterator<T> it = registries.getValues().stream().map(Registries.RegistryEntry::get).iterator(); it.hasNext(); ) {
			final T layout = it.next();
			final String layoutName = layoutNameGetter.apply(layout);
			final String layoutKey = key + "." + layoutName.toLowerCase(Locale.ENGLISH);

			try {
				final ConfigurationSection layoutSection = new MemoryConfiguration();
				layoutWriter.accept(layout, layoutSection);

				// A layout whose handler writes no properties gets no block and cannot force a
				// rewrite.
				if (layoutSection.getKeys(false).isEmpty())
					continue;

				cfg.set(layoutKey, layoutSection);

				if (currentCfg != null && !updateState.get() && needsUpdate(currentCfg.getConfigurationSection(layoutKey), layoutSection))
					updateState.set(true);
			} catch (Exception ex) {
				MBedwars.instance.getLogger().log(Level.SEVERE, "Failed to save layout properties for " + layoutName, ex);
			}
		}

		// write-back unknown layouts
		for (Map.Entry<String, ConfigurationSection> entry : layoutSections.entrySet()) {
			// The "." after the key limits the copy to entries of this section.
			if (!entry.getKey().startsWith(key + "."))
				continue;

			cfg.set(entry.getKey(), entry.getValue());
		}
	}

	public static void initShopLayout(ShopLayout layout) {
		initLayout("shop", layout.getName(), section -> layout.getHandler().readConfigProperties(section), section -> layout.getHandler().writeConfigProperties(section));
	}

	public static void initUpgradeShopLayout(UpgradeShopLayout layout) {
		initLayout("upgrade-shop", layout.getName(), section -> layout.getHandler().readConfigProperties(section), section -> layout.getHandler().writeConfigProperties(section));
	}

	/**
	 * Handles a layout registered after load: the kept block, if any, is fed to the handler, then
	 * the handler writes its current properties into a fresh section. The file is saved if that
	 * section has keys and the kept block is absent or lacks one of them, e.g. no kept block and a
	 * handler that writes "rows".
	 */
	private static <T> void initLayout(String key, String layoutName, Consumer<ConfigurationSection> layoutReader, Consumer<ConfigurationSection> layoutWriter) {
		try {
			final ConfigurationSection layoutSection = layoutSections.get(key + "." + layoutName.toLowerCase(Locale.ENGLISH));
			if (layoutSection != null)
				layoutReader.accept(layoutSection);

			final ConfigurationSection newSection = new MemoryConfiguration();
			layoutWriter.accept(newSection);

			if (newSection.getKeys(false).isEmpty())
				return;

			// save passes null, so this writes the whole file regardless of the other layouts.
			if (needsUpdate(layoutSection, newSection))
				save();
		} catch (Exception ex) {
			MBedwars.instance.getLogger().log(Level.SEVERE, "Failed to post init read/update layout properties for " + layoutName, ex);
		}
	}

	/**
	 * Only top-level keys of the new section count; changed values, nested differences or extra
	 * keys in the file never do. E.g. file {rows} and new {rows, cols} gives true, while file
	 * {rows, cols} and new {rows} gives false.
	 */
	private static boolean needsUpdate(@Nullable ConfigurationSection currentSection, ConfigurationSection newSection) {
		if (currentSection == null)
			return true;

		for (String key : newSection.getKeys(false)) {
			if (!currentSection.contains(key))
				return true;
		}

		return false;
	}

	/**
	 * Page titles are stored under each page's name, and every title is stored as the raw input
	 * string of its MessageBuilder.
	 */
	private static ConfigurationSection serializeShop() {
		final ConfigurationSection globalSection = new MemoryConfiguration();
		globalSection.set("gui-title", shopTitle.getInputString());
		globalSection.set("gui-title-as-page", guiTitleAsPage);

		final ConfigurationSection pageTitlesSection = new MemoryConfiguration();
		for (Map.Entry<ShopPage, MessageBuilder> entry : pageTitles.entrySet())
			pageTitlesSection.set(entry.getKey().getName(), entry.getValue().getInputString());

		globalSection.set("gui-titles-by-page", pageTitlesSection);

		return globalSection;
	}

	/**
	 * Each missing key falls back to the current field value, so a partial block changes only what
	 * it names.
	 */
	private static void readShopGlobal(ConfigurationSection section) {
		shopTitle = MessageBuilder.ofString(section.getString("gui-title", shopTitle.getInputString()));
		guiTitleAsPage = section.getBoolean("gui-title-as-page", guiTitleAsPage);

		final ConfigurationSection pageTitlesSection = section.getConfigurationSection("gui-titles-by-page");
		if (pageTitlesSection != null) {
			final Map<ShopPage, MessageBuilder> map = new HashMap<>();

			for (String shopPageName : pageTitlesSection.getKeys(false)) {
				final Optional<? extends ShopPage> shopPage = Registries.shopPages.find(shopPageName);

				// An unknown page name is logged and dropped, so it disappears from the file on
				// the next rewrite.
				if (shopPage.isPresent())
					map.put(shopPage.get(), MessageBuilder.ofString(pageTitlesSection.getString(shopPageName)));
				else
					Logger.warn("Unknown shop page: " + shopPageName, "Shop Layout Properties");
			}

			pageTitles = map;
		}
	}

	private static ConfigurationSection serializeUpgradeShop() {
		final ConfigurationSection globalSection = new MemoryConfiguration();
		globalSection.set("gui-title", upgradeShopTitle.getInputString());

		return globalSection;
	}

	private static void readUpgradeShopGlobal(ConfigurationSection section) {
		upgradeShopTitle = MessageBuilder.ofString(section.getString("gui-title", upgradeShopTitle.getInputString()));
	}
}
