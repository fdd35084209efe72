/*
 * Holds one language's messages as a map from lowercased id to text. It loads them from a reader
 * as YAML or, when YAML parsing fails, through the bundled ConfigManager format, and writes them
 * back as YAML grouped into commented sections. Multi-line values are kept on one line joined by
 * the two characters backslash and n, which save splits again into a YAML list.
 * removeSharedEntries and mergeFrom reduce a bundle to its differences from another or fill its
 * gaps from one. changed records whether a load in onlyMissing mode added any id.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.ThrowingSupplier;
import de.ralvoria.bedwars.tools.YamlConfigurationDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessageBundle implements Cloneable {

    /**
     * Uppercase letters never match, so callers lowercase first; the empty string matches because
     * of the '*'.
     */
    final private static Pattern KEY_PATTERN = Pattern.compile("^([a-z_0-9])*$");
    /**
     * put, putMessage and get lowercase ids, but the map constructor and copy take the keys
     * exactly as given.
     */
    final private Map<String, String> messages;

    /**
     * Set only by load in onlyMissing mode when a new id is added; nothing in this class clears
     * it.
     */
    private boolean changed = false;
    private File file;
    private boolean enabled;

    public MessageBundle(){
        messages = new HashMap<>();
    }

    public MessageBundle(final Map<String, String> messages){
        this.messages = new HashMap<>(messages);
    }

    public @Nullable String get(final String id){
        return messages.get(id.toLowerCase());
    }

    public @Nullable String put(final String id, final String value){
        return putMessage(id, value, true);
    }

    /**
     * With overwrite false, an existing value is kept and returned, so a null result means the id
     * was newly added.
     */
    public @Nullable String putMessage(final String id, final String value, final boolean overwrite){
        if(overwrite)
            return messages.put(id.toLowerCase(), value);
        else
            return messages.putIfAbsent(id.toLowerCase(), value);
    }

    public boolean isEmpty(){
        return messages.isEmpty();
    }

    public void clear(){
        messages.clear();
    }

    /**
     * Drops each entry whose value equals the other bundle's value for the same id. Example: this
     * {a:"x", b:"y"} and other {a:"x", b:"z"} leaves {b:"y"}. The iterator's remove allows
     * deletion during the walk.
     */
    public void removeSharedEntries(final MessageBundle other){
        final Iterator<Map.Entry<String, String>> it = messages.entrySet().iterator();

        while(it.hasNext()){
            final Map.Entry<String, String> entry = it.next();
            final String value2 = other.messages.get(entry.getKey());

            if(Objects.equals(entry.getValue(), value2))
                it.remove();
        }
    }

    /**
     * Only ids missing here are filled; existing values always win.
     */
    public void mergeFrom(final MessageBundle other){
        for(Map.Entry<String, String> entry:other.messages.entrySet())
            messages.putIfAbsent(entry.getKey(), entry.getValue());
    }

    public Set<String> keySet(){
        return messages.keySet();
    }

    public void load(final ThrowingSupplier<Reader> streamSupplier, final Consumer<String> errorCallback) throws IOException {
        load(streamSupplier, errorCallback, false);
    }

    /**
     * The supplier is called once for YAML and again for the fallback parser, so it must return a
     * fresh reader on each call. Exceptions other than IOException are wrapped in IOException.
     */
    public void load(final ThrowingSupplier<Reader> streamSupplier, final Consumer<String> errorCallback, final boolean onlyMissing) throws IOException {
        final YamlConfiguration config = new YamlConfiguration();

        try {
            // try parsing YAML file
            try (final Reader is = streamSupplier.get()){
                config.load(is);
            }catch(InvalidConfigurationException e){
                // YAML error
                // try parsing config file
                int error;
                final ConfigManager cm = new ConfigManager(null);

                try (final Reader is = streamSupplier.get()) {
                    if (is instanceof  BufferedReader)
                        error = cm.load((BufferedReader) is);
                    else
                        error = cm.load(new BufferedReader(is));
                }

                // The fallback parse is rejected on a non-zero error code or when the first root
                // child is a description entry; the original YAML exception is then rethrown
                // inside an IOException.
                final boolean hadDublicates = !cm.getRootTree().getChilds().isEmpty() && cm.getRootTree().getChilds().get(0).getType() == Config.TYPE_DESCRIPTION;

                if (error != 0 || hadDublicates) {
                    // both parsers failed, rethrow the YAML error
                    throw new IOException(e);
                }

                cm.getRootTree().getConfigChilds().forEach(entry -> {
                    config.set(entry.getName().toLowerCase(), entry.getValue());
                });
            }

            // now we got a good config in our hands
            for(final String key:config.getKeys(false)){
                String value = null;

                if(config.isString(key))
                    value = config.getString(key);
                else if(config.isList(key))
                    value = String.join("\n", config.getStringList(key));
                else {
                    errorCallback.accept("Failed to add message \"" + key + "\": Values can only be a text or a list");
                    continue;
                }

                // Both doubled backslash-n sequences and real newlines end up as a single
                // backslash-n. A list ["A","B"] becomes "A", newline, "B", and then "A",
                // backslash, n, "B", before hex colors are translated.
                value = ParseUtil.translateHexColors(
                        value.replace("\\\\n", "\n")
                                .replace("\n", "\\n")
                );

                final String id = key.toLowerCase();

                if (!isValidKey(id)) {
                    errorCallback.accept("Failed to add message \"" + id + "\": Ids can only persists of the following characters: 0-9, _, a-z");
                    continue;
                }

                if (onlyMissing) {
                    if (putMessage(id, value, false) == null)
                        changed = true;
                } else
                    put(id, value);
            }
        }catch(final IOException e){
            throw e;
        }catch(final Exception e){
            throw new IOException(e);
        }
    }

    /**
     * Ids unknown to Message go to "Custom"; known ids go to the first category whose lowercased
     * prefix starts the id, or otherwise to the null key, written as "Miscellaneous". "Shop_D" is
     * checked before "Shop", so "shop_d_title" lands in Shop Layouts and "shop_title" in Shop.
     */
    public void save(final Writer wr) throws IOException {
        final Map<String, Map<String, String>> entries = new HashMap<>();
        final String[][] categories = new String[][] {
                { "Setup GUI",      "SetupGUI" },
                { "Shop Layouts",   "Shop_D" },
                { "Achievements",   "Achievements" },
                { "Shop",           "Shop" },
                { "Upgrade Shop",   "UpgradeShop" }
        };

        // collect different entries from each category
        messages.forEach((id, message) -> {
            String category = "Custom";

            if(Message.getById(id) != null){
                category = null;

                for(final String[] p:categories){
                    if(id.startsWith(p[1].toLowerCase())) {
                        category = p[0];
                        break;
                    }
                }
            }

            entries.compute(category, (category2, map) -> {
                if(map == null)
                    map = new LinkedHashMap<>();

                map.put(id, message);
                return map;
            });
        });

        // build yaml config file
        final YamlConfigurationDescriptor config = new YamlConfigurationDescriptor();
        // This reverses load: real newlines become backslash-n, colors return to ampersand codes,
        // and the text is split at backslash-n. One line is written as text, several lines as a
        // list, and null or empty ids are skipped.
        final BiConsumer<String, String> addMessage = (id, message) -> {
            if(id == null || id.isEmpty())
                return;

            message = ParseUtil.convertToAmpersandCodes(message.replace("\n", "\\n"));

            final String[] lines = message.split("\\\\n");

            if(lines.length == 1)
                config.set(id, message);
            else
                config.set(id, Arrays.asList(lines));
        };
        // A null map means the category holds no ids, so its header is omitted as well.
        final BiConsumer<String, Map<String, String>> addCategory = (category, map) -> {
            if(map == null)
                return;

            config.addEmptyLine();

            config.addEmptyLine();

            config.addComment("##########################");
            config.addComment("# " + category);
            config.addComment("##########################");

            if(category.equals("Custom"))
                map.forEach(addMessage);
            else{
                final List<String> ids = new ArrayList<>(map.keySet());

                // Built-in ids follow their Message ordinal, and ids without one sort last; the
                // Custom section keeps the map's iteration order instead.
                Collections.sort(ids, (id1, id2) -> {
                    final Message mk1 = Message.getById(id1);
                    final Message mk2 = Message.getById(id2);

                    return Integer.compare(
                            mk1 != null ? mk1.ordinal() : Integer.MAX_VALUE,
                            mk2 != null ? mk2.ordinal() : Integer.MAX_VALUE);
                });

                for(final String id:ids)
                    addMessage.accept(id, map.get(id));
            }
        };

        config.addComment("########################");
        config.addComment("# Visit the wiki page for further info: https://docs.example/messages");
        config.addComment("########################");

        config.addEmptyLine();

        // write to buffer
        addCategory.accept("Miscellaneous", entries.get(null));

        for(final String[] p:categories)
            addCategory.accept(p[0], entries.get(p[0]));

        addCategory.accept("Custom", entries.get("Custom"));

        // write out
        wr.write(config.saveToString());
    }

    /**
     * Only the message map is copied; file, enabled and changed start fresh in the new bundle.
     */
    public MessageBundle copy(){
        return new MessageBundle(messages);
    }

    public static boolean isValidKey(final String key){
        return KEY_PATTERN.matcher(key).matches();
    }

    public boolean isChanged(){
        return changed;
    }

    public File getFile(){
        return file;
    }

    public void setFile(final File file){
        this.file = file;
    }

    public boolean isEnabled(){ return enabled; }

    public void setEnabled(final boolean enabled){ this.enabled = enabled; }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
