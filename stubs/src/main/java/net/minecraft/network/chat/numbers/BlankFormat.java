// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the score number format that shows nothing.
package net.minecraft.network.chat.numbers;

public class BlankFormat {

    public static final BlankFormat a = new BlankFormat();
}
