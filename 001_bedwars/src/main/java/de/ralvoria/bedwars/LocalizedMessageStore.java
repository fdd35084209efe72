/*
 * Holds message stores per locale, keyed by the lower-cased Locale.toString() form such as
 * "en_us", plus a default and a fallback store. Lookups try the requested locale, then the
 * default, then the fallback, then the registered default mappings. replacePlaceholders uses the
 * same chain to expand %id% tokens inside text.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.message.DefaultMessageMappings;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
public class LocalizedMessageStore{

    private final Map<String, MessageStore> localeMaps = new HashMap<>();

    private MessageStore defaultMaps = new MessageStore();

    @Setter
    private MessageStore fallbackMaps = new MessageStore();

    @Setter
    private boolean enabled = true;

    public void register(Locale locale, MessageStore map, boolean isDefault){
        // Keys are lower-cased, so register, getLocaleMap, remove and contains all match
        // case-insensitively; registering a locale again replaces its store.
        this.localeMaps.put(locale.toString().toLowerCase(), map);

        if(isDefault)
            this.defaultMaps = map;
    }

    public @Nullable MessageStore getLocaleMap(Locale locale){
        return this.localeMaps.get(locale.toString().toLowerCase());
    }

    public void clear(){
        this.localeMaps.clear();
        // The default store may be one of the registered locale stores, so clearing it also
        // empties that store object.
        this.defaultMaps.clear();
        this.fallbackMaps.clear();
    }

    public boolean remove(Locale locale){
        return this.localeMaps.remove(locale.toString().toLowerCase()) != null;
    }

    public boolean contains(Locale locale){
        return this.localeMaps.containsKey(locale.toString().toLowerCase());
    }

    public @Nullable MessageTemplate findMessage(@Nullable String locale, String key){
        // A null or unmatched locale still yields a result from the default store, the fallback
        // store or the injected mappings.
        final MessageStore localeMap = locale != null ? findLocaleMapping(locale) : null;

        return lookupMessage(localeMap, key);
    }

    public @Nullable MessageTemplate findMessageByKey(@Nullable String locale, Message message){
        return findMessage(locale, message.getId());
    }

    public @Nullable MessageTemplate lookupMessage(@Nullable MessageStore localeMap, String key){
        MessageTemplate msg;

        // result from defined locale
        if(localeMap != null){
            msg = localeMap.getMessage(key);

            if(msg != null)
                return msg;
        }

        // result from default locale
        msg = this.defaultMaps.getMessage(key);

        if(msg != null)
            return msg;

        // result from fallback
        msg = this.fallbackMaps.getMessage(key);

        if(msg != null)
            return msg;

        // result from injected default bedwars mappings
        String bedwarsLocaleSource = key.toLowerCase();
        for(DefaultMessageMappings src:Registries.messageMappingRunnables.getKeys()){
            String mappedMsgSrc = src.get(bedwarsLocaleSource);

            if(mappedMsgSrc != null)
                return MessageTemplateParser.parse(mappedMsgSrc, this, null);
        }

        // nothing found
        return null;
    }

    public String replacePlaceholders(String msg, @Nullable String locale){
        // Only an exact lower-cased key match selects a locale store here, without the
        // language-only fallback of findLocaleMapping; anything else uses the default store.
        final MessageStore localeMap = localeMaps.getOrDefault(locale != null ? locale.toLowerCase() : null, this.defaultMaps);
        final StringBuilder sb = new StringBuilder();
        int idStart = 0;
        // idEnd is true while outside a token, and idStart marks where the text not yet copied
        // begins.
        boolean idEnd = true;

        for(int index = 0; index < msg.length(); ++index){
            final char c = msg.charAt(index);

            // Trace for "a%x%b": the first '%' copies "a" and opens a token. The second reads id
            // "x" and appends its rendered template, or "%x%" if none is found. The tail "b" is
            // appended after the loop.
            if(c == '%'){
                if(idEnd){
                    idEnd = false;
                    sb.append(msg, idStart, index);
                }else{
                    final String id = msg.substring(idStart, index)
                            .toLowerCase();

                    if(MessageStore.isValidId(id)){
                        idEnd = true;

                        final MessageTemplate template = lookupMessage(localeMap, id);

                        if(template != null)
                            sb.append(template.render(null));
                        else
                            sb.append("%").append(id).append("%"); // else replace with raw text
                    }else{
                        // add raw text
                        sb.append(msg, idStart - 1, index);
                    }
                }

                idStart = index + 1;
            }
        }

        // idStart stays 0 only when the text contains no '%', so the text is returned as is.
        if(idStart == 0)
            return msg;

        // Puts back the '%' of a token left unclosed at the end of the text.
        if(!idEnd)
            sb.append('%');

        sb.append(msg.substring(idStart));

        return sb.toString();
    }

    public @Nullable MessageStore findLocaleMapping(String locale){
        locale = locale.toLowerCase();

        // exact locale
        MessageStore map = this.localeMaps.get(locale);

        if(map != null)
            return map;

        // default language of detected locale
        int underScoreIndex = locale.indexOf("_");

        if(underScoreIndex != -1){

            String language = locale.substring(0, underScoreIndex);

            for(Map.Entry<String, MessageStore> entry:this.localeMaps.entrySet()){
                int i = entry.getKey().indexOf("_");

                if(i != -1 && language.equals(entry.getKey().substring(0, i)))
                    return entry.getValue();
            }
        }

        // nothing found
        return null;
    }
}
