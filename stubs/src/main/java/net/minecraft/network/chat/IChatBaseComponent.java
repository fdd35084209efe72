// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a chat text component.
package net.minecraft.network.chat;

public interface IChatBaseComponent {

    /** The plain text. */
    String getString();

    /** A component of plain text. */
    static IChatBaseComponent b(String text) {
        return new IChatBaseComponent() {
            @Override
            public String getString() {
                return text;
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }

    static <T> T i(Object... args) {
        return null;
    }
    static <T> T h(Object... args) {
        return null;
    }
}
