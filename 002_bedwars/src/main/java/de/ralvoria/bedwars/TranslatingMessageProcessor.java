/*
 * Renders a builder's base text in four ordered steps: resolve %id% keys through the store,
 * prepend the store's prefix message, replace each {key} placeholder, then translate hex colors.
 * Because key resolution runs first, a %id% inside a placeholder value or inside the prefix stays
 * literal. Color codes in values and in the prefix are still translated, since colorizing comes
 * last.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.message.Message;
import de.ralvoria.bedwars.api.message.MessageProcessor;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Map;

import org.bukkit.plugin.Plugin;

public class TranslatingMessageProcessor extends MessageProcessor {

    @Override
    public String process(final String language, final Message messageBuilder, final @Nullable String userLanguage) {
        return formatMessage(language, (MessageBuilder) messageBuilder, userLanguage);
    }

    /**
     * A prefix is added only when its text is non-empty, joined by a single space; null
     * placeholder keys or values are skipped.
     */
    public String formatMessage(final String _base, final MessageBuilder builder, final String userLanguage){
        String base = _base;

        if(builder.getResolveKeys())
            base = de.ralvoria.bedwars.Message.getStore().replacePlaceholders(base, userLanguage);

        if(builder.getWithPrefix()){
            final MessageTemplate prefixTemplate = de.ralvoria.bedwars.Message.getStore().findMessageByKey(userLanguage, de.ralvoria.bedwars.Message.Prefix);
            final String prefix = prefixTemplate != null ? prefixTemplate.getRaw() : "";

            if(!prefix.isEmpty())
                base = prefix + " " + base;
        }

        if(!builder.getPlaceholders().isEmpty()) {
            for(Map.Entry<String, String> entry : builder.getPlaceholders().entrySet()){
                if(entry.getKey() != null && entry.getValue() != null)
                    base = base.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }

        if(builder.getColorize())
            base = ParseUtil.translateHexColors(base);

        return base;
    }

    @Override
    public Plugin getPlugin(){
        return MBedwars.instance;
    }
}
