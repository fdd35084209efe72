// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): ChatMessage.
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
