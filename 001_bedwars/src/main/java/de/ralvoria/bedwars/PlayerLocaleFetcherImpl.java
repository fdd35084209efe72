/*
 * Builds a Locale from the raw locale string that the server version layer reports for a player,
 * splitting it into language, country and variant.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.message.PlayerLocaleFetcher;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PlayerLocaleFetcherImpl extends PlayerLocaleFetcher{

    @Override
    public Plugin getPlugin(){
        return MBedwars.instance;
    }

    @Override
    public @Nullable Locale fetch(Player player){
        final String str = fetchAsString(player);

        // An absent or empty string yields null rather than a locale.
        if(str == null || str.isEmpty())
            return null;

        int index = 0;
        String language = "";
        String country = "";
        String variant = "";
        StringBuilder sb = new StringBuilder(8);

        // trailing separator so that the last part is taken as well
        for(char character:(str + "_").toCharArray()){
            if(character == '-' || character == '_' || character == '#'){
                if(sb.length() == 0)
                    continue;

                String value = sb.toString();

                switch(index){
                    case 0:
                        language = value;
                        break;
                    case 1:
                        country = value;
                        break;
                    case 2:
                        variant = value;
                        break;
                }

                index++;

                // Anything after the third part is ignored.
                if(index == 3)
                    break;

                sb.setLength(0);
            }else{
                sb.append(character);
            }
        }

        // Also reached when the string consists only of separators.
        if(language.isEmpty()) // must have a language
            return null;

        return new Locale(language, country, variant);
    }

    @Override
    public @Nullable String fetchAsString(Player player){
        return ServerVersion.getNms().getLocale(player);
    }
}
