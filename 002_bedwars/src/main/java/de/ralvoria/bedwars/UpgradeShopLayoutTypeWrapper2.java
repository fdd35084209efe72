/*
 * Registers the built-in upgrade shop layouts with the game API. It then links each
 * UpgradeShopLayoutType constant to its layout by writing a wrapper into the constant's private
 * "wrapper" field through reflection. The wrapper only hands back the layout it was built with.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutType;
import de.ralvoria.bedwars.api.unsafe.UpgradeShopLayoutTypeWrapper;

import java.lang.reflect.Field;

public class UpgradeShopLayoutTypeWrapper2 implements UpgradeShopLayoutTypeWrapper {

    private final UpgradeShopLayout layout;

    /**
     * Private, so wrappers are only created by registerLayout.
     */
    private UpgradeShopLayoutTypeWrapper2(UpgradeShopLayout layout){
        this.layout = layout;
    }

    @Override
    public UpgradeShopLayout getLayout(){
        return this.layout;
    }

    public static void registerDefaultLayouts(){
        // Each first argument must exactly match a constant of UpgradeShopLayoutType, because
        // valueOf is applied to it.
        registerLayout("NORMAL", new UpgradeShopLayoutImpl("Normal", UpgradeShopLayoutType.NORMAL, false, new GridUpgradeShopLayout()));
        registerLayout("NORMALV2", new UpgradeShopLayoutImpl("NormalV2", UpgradeShopLayoutType.NORMALV2, false, new SplitUpgradeShopLayout()));
        registerLayout("HYPIXEL", new UpgradeShopLayoutImpl("Hypixel", UpgradeShopLayoutType.HYPIXEL, false, new ChestUpgradeShopLayoutHandler()));
        registerLayout("HYPIXELV2", new UpgradeShopLayoutImpl("HypixelV2", UpgradeShopLayoutType.HYPIXELV2, false, new BorderedUpgradeShopLayout()));
    }

    private static void registerLayout(String typeName, UpgradeShopLayout layout){
        // register layout
        GameAPI.get().registerUpgradeShopLayout(layout);

        try{
            // set wrapper
            final Field field = UpgradeShopLayoutType.class.getDeclaredField("wrapper");
            field.setAccessible(true);
            field.set(UpgradeShopLayoutType.valueOf(typeName), new UpgradeShopLayoutTypeWrapper2(layout));

        }catch(Exception e){
            // Any reflection failure, including a typeName that valueOf rejects, is only printed;
            // the constant then keeps whatever wrapper it had before.
            e.printStackTrace();
        }
    }
}
