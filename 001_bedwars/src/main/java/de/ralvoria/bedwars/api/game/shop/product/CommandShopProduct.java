/*
 * A shop product that runs a command, with a flag for running it as the console.
 */
package de.ralvoria.bedwars.api.game.shop.product;

public interface CommandShopProduct extends ShopProduct {

	String getCommand();

	void setCommand(String command);

	boolean isAsConsole();

	void setAsConsole(boolean asConsole);
}
