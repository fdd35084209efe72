/*
 * Registers the four built-in upgrade shop layouts with the game API and links each one back to
 * its UpgradeShopLayoutType constant. The link is made by writing a new wrapper around the layout
 * into the constant's private wrapper field through reflection, so the enum constant can reach its
 * layout.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutType;
import de.ralvoria.bedwars.api.unsafe.UpgradeShopLayoutTypeWrapper;

import java.lang.reflect.Field;

public class UpgradeShopLayoutTypeWrapperImpl implements UpgradeShopLayoutTypeWrapper {

	private final UpgradeShopLayout layout;

	/**
	 * Private, so instances are only created by registerLayout.
	 */
	private UpgradeShopLayoutTypeWrapperImpl(UpgradeShopLayout layout) {
		this.layout = layout;
	}

	@Override
	public UpgradeShopLayout getLayout() {
		return layout;
	}

	public static void registerLayouts() {
		registerLayout("NORMAL", new UpgradeShopLayoutImpl("Normal", UpgradeShopLayoutType.NORMAL, false, new StateGridLayout()));
		registerLayout("NORMALV2", new UpgradeShopLayoutImpl("NormalV2", UpgradeShopLayoutType.NORMALV2, false, new SplitTrapLayout()));
		registerLayout("HYPIXEL", new UpgradeShopLayoutImpl("Hypixel", UpgradeShopLayoutType.HYPIXEL, false, new TrapMenuLayout()));
		registerLayout("HYPIXELV2", new UpgradeShopLayoutImpl("HypixelV2", UpgradeShopLayoutType.HYPIXELV2, false, new MainUpgradeLayout()));
	}

	private static void registerLayout(String name, UpgradeShopLayout layout) {
		GameAPI.get().registerUpgradeShopLayout(layout);

		// alter UpgradeShopLayoutType#wrapper
		try {
			// The name must match an enum constant exactly, or valueOf throws. Any reflection or
			// lookup failure is only printed, and the layout stays registered with the API but has
			// no wrapper.
			final Field field = UpgradeShopLayoutType.class.getDeclaredField("wrapper");
			field.setAccessible(true);

			field.set(UpgradeShopLayoutType.valueOf(name), new UpgradeShopLayoutTypeWrapperImpl(layout));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
