// Stand-in for the Bukkit API (no registry here serves it): a configuration in YAML, on snakeyaml.
// ConfigurationSerializable objects are written as maps with their "==" type key and read back as objects.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static final String COMMENT_PREFIX = "# ";
    private static final String BLANK_CONFIG = "{}\n";

    private final DumperOptions yamlOptions = new DumperOptions();
    private final LoaderOptions loaderOptions = new LoaderOptions();
    private final Representer yamlRepresenter = new BukkitRepresenter(yamlOptions);
    private final Yaml yaml;

    public YamlConfiguration() {
        // The indent is fixed at 2 in this stub. Bukkit's YamlConfiguration sets the indent from
        // options().indent() on each save, and its options() returns YamlConfigurationOptions
        // rather than FileConfigurationOptions.
        yamlOptions.setIndent(2);
        yamlOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yamlOptions.setWidth(80);
        yamlRepresenter.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        yaml = new Yaml(new BukkitConstructor(loaderOptions), yamlRepresenter, yamlOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        String header = buildHeader();
        String dump = yaml.dump(getValues(false));
        if (dump.equals(BLANK_CONFIG))
            dump = "";
        return header + dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        final Map<?, ?> input;
        try {
            final Object loaded = yaml.load(contents);
            if (loaded != null && !(loaded instanceof Map))
                throw new InvalidConfigurationException("Top level is not a Map.");
            input = (Map<?, ?>) loaded;
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        final String header = parseHeader(contents);
        if (!header.isEmpty())
            options().header(header);
        if (input != null)
            convertMapsToSections(input, this);
    }

    protected void convertMapsToSections(Map<?, ?> input, ConfigurationSection section) {
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            final String key = entry.getKey().toString();
            final Object value = entry.getValue();
            if (value instanceof Map)
                convertMapsToSections((Map<?, ?>) value, section.createSection(key));
            else
                section.set(key, value);
        }
    }

    /** The leading comment lines of the text, without their "# ". */
    protected String parseHeader(String input) {
        final String[] lines = input.split("\r?\n", -1);
        final StringBuilder result = new StringBuilder();
        boolean readingHeader = true;
        boolean foundHeader = false;
        for (int i = 0; i < lines.length && readingHeader; i++) {
            final String line = lines[i];
            // Any line starting with "#" counts as a header line here, and the first two
            // characters are cut off. So "#abc" gives "bc". Bukkit counts only lines that start
            // with "# ".
            if (line.startsWith("#")) {
                if (i > 0)
                    result.append('\n');
                if (line.length() > COMMENT_PREFIX.length())
                    result.append(line.substring(COMMENT_PREFIX.length()));
                foundHeader = true;
            } else if (foundHeader && line.isEmpty()) {
                result.append('\n');
            } else if (foundHeader) {
                readingHeader = false;
            }
        }
        return result.toString().trim();
    }

    protected String buildHeader() {
        // copyHeader() is never read in this stub, so the header of a file-based defaults
        // configuration is not used. Bukkit, with copyHeader on, returns the defaults' built
        // header first.
        final String header = options().header();
        if (header == null || header.isEmpty())
            return "";
        final StringBuilder builder = new StringBuilder();
        for (String line : header.split("\r?\n", -1))
            builder.append(COMMENT_PREFIX).append(line).append('\n');
        return builder.append('\n').toString();
    }

    public static YamlConfiguration loadConfiguration(File file) {
        final YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (java.io.FileNotFoundException ignored) {
        } catch (IOException | InvalidConfigurationException ex) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        final YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }

    /** Reads maps that carry a "==" type key as the serializable objects they stand for. */
    private static final class BukkitConstructor extends SafeConstructor {

        BukkitConstructor(LoaderOptions options) {
            super(options);
            final org.yaml.snakeyaml.constructor.Construct mapConstruct = yamlConstructors.get(Tag.MAP);
            yamlConstructors.put(Tag.MAP, new ConstructCustomObject(mapConstruct));
        }

        private static final class ConstructCustomObject extends org.yaml.snakeyaml.constructor.AbstractConstruct {
            private final org.yaml.snakeyaml.constructor.Construct delegate;

            ConstructCustomObject(org.yaml.snakeyaml.constructor.Construct delegate) {
                this.delegate = delegate;
            }

            @Override
            public Object construct(Node node) {
                if (node.isTwoStepsConstruction())
                    throw new YAMLException("Unexpected referential mapping structure. Node: " + node);
                final Map<?, ?> raw = (Map<?, ?>) delegate.construct(node);
                if (raw.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                    final Map<String, Object> typed = new LinkedHashMap<>(raw.size());
                    for (Map.Entry<?, ?> entry : raw.entrySet())
                        typed.put(entry.getKey().toString(), entry.getValue());
                    try {
                        return ConfigurationSerialization.deserializeObject(typed);
                    } catch (IllegalArgumentException ex) {
                        throw new YAMLException("Could not deserialize object", ex);
                    }
                }
                return raw;
            }

            @Override
            public void construct2ndStep(Node node, Object object) {
                throw new YAMLException("Unexpected referential mapping structure. Node: " + node);
            }
        }
    }

    /** Writes sections as maps and serializable objects as maps with their "==" type key. */
    private static final class BukkitRepresenter extends Representer {

        BukkitRepresenter(DumperOptions options) {
            super(options);
            this.multiRepresenters.put(ConfigurationSection.class, new RepresentConfigurationSection());
            this.multiRepresenters.put(ConfigurationSerializable.class, new RepresentConfigurationSerializable());
        }

        private final class RepresentConfigurationSection implements Represent {
            @Override
            public Node representData(Object data) {
                return representMapping(Tag.MAP, ((ConfigurationSection) data).getValues(false), DumperOptions.FlowStyle.AUTO);
            }
        }

        private final class RepresentConfigurationSerializable implements Represent {
            @Override
            public Node representData(Object data) {
                final ConfigurationSerializable serializable = (ConfigurationSerializable) data;
                final Map<String, Object> values = new LinkedHashMap<>();
                values.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(serializable.getClass()));
                values.putAll(serializable.serialize());
                return representMapping(Tag.MAP, values, DumperOptions.FlowStyle.AUTO);
            }
        }
    }
}
