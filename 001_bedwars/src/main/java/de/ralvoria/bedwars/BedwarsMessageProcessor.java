/*
 * Turns a message into its final text. The builder picks a template for the requested locale,
 * which is rendered, or the builder's own fallback text is used. If the builder asks for it, the
 * rendered prefix message from the same locale is put in front.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.message.Message;
import de.ralvoria.bedwars.api.message.MessageProcessor;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.plugin.Plugin;

public class BedwarsMessageProcessor extends MessageProcessor{

    @Override
    public String process(String locale, Message message, @Nullable String customizedLocale){
        // Only MessageBuilder messages can be processed, since the cast fails for any other
        // Message type. The locale argument is not used.
        return formatMessage((MessageBuilder) message, customizedLocale);
    }

    public String formatMessage(MessageBuilder builder, @Nullable String customizedLocale){
        final MessageTemplate template = builder.resolve(customizedLocale);
        String formatted = template != null ? template.render(builder) : builder.getFallbackText();

        if(builder.isPrefixed()){
            final MessageTemplate prefixTemplate = de.ralvoria.bedwars.Message.getStore()
                    .findMessageByKey(customizedLocale, de.ralvoria.bedwars.Message.Prefix);

            if(prefixTemplate != null){
                final String prefix = prefixTemplate.render(builder);

                // The prefix is joined with one space only when it renders non-empty, so an empty
                // prefix adds no leading space.
                if(!prefix.isEmpty())
                    formatted = prefix + " " + formatted;
            }
        }

        return formatted;
    }

    @Override
    public Plugin getPlugin(){
        return MBedwars.instance;
    }
}
