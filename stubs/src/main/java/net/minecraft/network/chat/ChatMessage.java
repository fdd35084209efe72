// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): ChatMessage (the members the 1.17-1.21.5 adapters call; plain bodies, compile only).
package net.minecraft.network.chat;

public class ChatMessage implements IChatBaseComponent {

    private String text = "";

    public ChatMessage(String key, Object... args) {
        this.text = key;
    }

    @Override
    public String getString() {
        return text;
    }

}
