// Stand-in for the Bukkit API (no registry here serves it): a plug-in's plugin.yml (name, main class, version, dependencies, commands, permissions).
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private String description;
    private String website;
    private String prefix;
    private String apiVersion;
    private List<String> authors = new ArrayList<>();
    private List<String> depend = new ArrayList<>();
    private List<String> softDepend = new ArrayList<>();
    private List<String> loadBefore = new ArrayList<>();
    private Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private List<Permission> permissions = new ArrayList<>();
    private PermissionDefault defaultPermission = PermissionDefault.OP;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(loadMap(new Yaml().load(stream)));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        this(loadMap(new Yaml().load(reader)));
    }

    private static Map<?, ?> loadMap(Object yaml) throws InvalidDescriptionException {
        if (!(yaml instanceof Map))
            throw new InvalidDescriptionException("plugin.yml is not a map");
        return (Map<?, ?>) yaml;
    }

    @SuppressWarnings("unchecked")
    private PluginDescriptionFile(Map<?, ?> map) throws InvalidDescriptionException {
        final Object name = map.get("name");
        if (name == null)
            throw new InvalidDescriptionException("name is not defined");
        this.name = name.toString().replace(' ', '_');
        if (!this.name.matches("[A-Za-z0-9 _.-]+"))
            throw new InvalidDescriptionException("name '" + this.name + "' contains invalid characters.");
        // Bukkit also refuses a main class inside the org.bukkit. package; this stub accepts it.
        final Object main = map.get("main");
        if (main == null)
            throw new InvalidDescriptionException("main is not defined");
        this.main = main.toString();
        final Object version = map.get("version");
        if (version == null)
            throw new InvalidDescriptionException("version is not defined");
        this.version = version.toString();
        this.description = asString(map.get("description"));
        this.website = asString(map.get("website"));
        this.prefix = asString(map.get("prefix"));
        this.apiVersion = asString(map.get("api-version"));
        if (map.get("author") != null)
            authors.add(map.get("author").toString());
        // Authors go through asList here, so spaces in them become underscores, which Bukkit does
        // only for plug-in names and dependencies.
        authors.addAll(asList(map.get("authors")));
        depend = asList(map.get("depend"));
        softDepend = asList(map.get("softdepend"));
        loadBefore = asList(map.get("loadbefore"));
        if (map.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) map.get("commands")).entrySet()) {
                final Map<String, Object> cmd = new LinkedHashMap<>();
                if (e.getValue() instanceof Map)
                    for (Map.Entry<?, ?> c : ((Map<?, ?>) e.getValue()).entrySet())
                        cmd.put(c.getKey().toString(), c.getValue());
                commands.put(e.getKey().toString(), cmd);
            }
        }
        if (map.get("default-permission") != null) {
            final PermissionDefault def = PermissionDefault.getByName(map.get("default-permission").toString());
            if (def == null)
                throw new InvalidDescriptionException("default-permission is invalid");
            defaultPermission = def;
        }
        // Bukkit keeps the raw permissions map and parses it only when getPermissions is first
        // called, logging bad nodes; here parsing happens now, and a bad node makes this
        // constructor throw an unchecked IllegalArgumentException.
        if (map.get("permissions") instanceof Map)
            permissions = Permission.loadPermissions((Map<?, ?>) map.get("permissions"), "Permission node '%s' in plugin description file for " + getFullName() + " is invalid", defaultPermission);
    }

    private static String asString(Object o) {
        return o == null ? null : o.toString();
    }

    private static List<String> asList(Object o) throws InvalidDescriptionException {
        final List<String> list = new ArrayList<>();
        if (o == null)
            return list;
        if (o instanceof Iterable) {
            for (Object e : (Iterable<?>) o)
                list.add(e.toString().replace(' ', '_'));
        } else if (o instanceof String) {
            // A lone string is taken as a one-element list here, where Bukkit reports such an
            // entry as being of the wrong type.
            list.add(((String) o).replace(' ', '_'));
        } else {
            throw new InvalidDescriptionException("list expected, got " + o);
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** The name and version, as in "Name v1.0". */
    public String getFullName() {
        return name + " v" + version;
    }

    public String getDescription() {
        return description;
    }

    public String getWebsite() {
        return website;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getAPIVersion() {
        return apiVersion;
    }

    public List<String> getAuthors() {
        return Collections.unmodifiableList(authors);
    }

    public List<String> getDepend() {
        return Collections.unmodifiableList(depend);
    }

    public List<String> getSoftDepend() {
        return Collections.unmodifiableList(softDepend);
    }

    public List<String> getLoadBefore() {
        return Collections.unmodifiableList(loadBefore);
    }

    /** The commands of plugin.yml: name to its settings (description, usage, aliases, permission...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public PermissionDefault getPermissionDefault() {
        return defaultPermission;
    }
}
