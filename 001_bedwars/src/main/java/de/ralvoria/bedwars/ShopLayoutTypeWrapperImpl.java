/*
 * Registers the built-in shop layouts and links each ShopLayoutType constant to its layout. For
 * each one, the layout is first registered with the game API. Then a wrapper holding it is written
 * by reflection into the constant's private wrapper field. The constructor is private, so wrappers
 * come only from registerLayout.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayout;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayoutType;
import de.ralvoria.bedwars.api.unsafe.ShopLayoutTypeWrapper;
import de.ralvoria.bedwars.game.shop.layout.BergwerkLabsShopLayout;
import de.ralvoria.bedwars.game.shop.layout.GommeHDShopLayout;
import de.ralvoria.bedwars.game.shop.layout.HiveMCShopLayout;
import de.ralvoria.bedwars.game.shop.layout.HypixelShopLayout;
import de.ralvoria.bedwars.game.shop.layout.MinesuchtShopLayout;
import de.ralvoria.bedwars.game.shop.layout.NormalShopLayout;
import de.ralvoria.bedwars.game.shop.layout.RewinsideShopLayout;
import de.ralvoria.bedwars.game.shop.layout.HypixelV2ShopLayout;

import java.lang.reflect.Field;

public class ShopLayoutTypeWrapperImpl implements ShopLayoutTypeWrapper {

    private final ShopLayout layout;

    private ShopLayoutTypeWrapperImpl(ShopLayout layout){
        this.layout = layout;
    }

    @Override
    public ShopLayout getLayout(){
        return this.layout;
    }

    public static void registerShopLayouts(){
        // Each first argument must match a ShopLayoutType constant name, since valueOf resolves
        // it; the display name given to ShopLayoutImpl is separate.
        registerLayout("NORMAL", new ShopLayoutImpl("Normal", ShopLayoutType.NORMAL, false, new NormalShopLayout()));
        registerLayout("HYPIXEL", new ShopLayoutImpl("Hypixel", ShopLayoutType.HYPIXEL, false, new HypixelShopLayout()));
        registerLayout("HIVEMC", new ShopLayoutImpl("HiveMC", ShopLayoutType.HIVEMC, false, new HiveMCShopLayout()));
        registerLayout("GOMMEHD", new ShopLayoutImpl("GommeHD", ShopLayoutType.GOMMEHD, false, new GommeHDShopLayout()));
        registerLayout("REWINSIDE", new ShopLayoutImpl("Rewinside", ShopLayoutType.REWINSIDE, false, new RewinsideShopLayout()));
        registerLayout("MINESUCHT", new ShopLayoutImpl("Minesucht", ShopLayoutType.MINESUCHT, false, new MinesuchtShopLayout()));
        registerLayout("BERGWERKLABS", new ShopLayoutImpl("BergwerkLabs", ShopLayoutType.BERGWERKLABS, false, new BergwerkLabsShopLayout()));
        registerLayout("HYPIXEL_V2", new ShopLayoutImpl("HypixelV2", ShopLayoutType.HYPIXEL_V2, false, new HypixelV2ShopLayout()));
    }

    private static void registerLayout(String name, ShopLayout layout){
        // API registration comes first, so it stands even if the reflective step below fails.
        GameAPI.get().registerShopLayout(layout);

        try{
            // Writes a field on the enum constant itself. A missing field, an unknown name or
            // denied access is printed, and that constant's wrapper is then left unset.
            final Field field = ShopLayoutType.class.getDeclaredField("wrapper");
            field.setAccessible(true);

            field.set(ShopLayoutType.valueOf(name), new ShopLayoutTypeWrapperImpl(layout));
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
