/*
 * Keeps the list of module entries and loads it from, or saves it to, a JSON file whose top-level
 * "modules" array holds one object per entry. Saving writes a hidden temp file next to the target
 * and then moves it over the target, and loading first removes any leftover temp file. The list
 * lives only in memory between load and save; add, remove and removeById change it without
 * touching the file.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.Gson;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonArray;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModuleStore {

    private final File file;
    private List<ModuleEntry> modules = new ArrayList<>();

    public ModuleStore(final File file) {
        this.file = file;
    }

    /**
     * A missing file, an empty JSON document or a missing "modules" array each leave the list
     * empty without an error.
     */
    public void load() throws IOException {
        this.modules.clear();

        if (!this.file.exists())
            return;

        this.tempFile().delete();

        try (final FileReader reader = new FileReader(this.file)) {
            final JsonObject obj = BedwarsGlobals.gson.fromJson(reader, JsonObject.class);

            if (obj == null)
                return;

            final JsonArray arr = obj.getAsJsonArray("modules");

            if (arr == null)
                return;

            for (JsonElement ob:arr) {
                final JsonObject mapObj = ob.getAsJsonObject();
                final ModuleEntry moduleEntry = new ModuleEntry();

                // An entry lacking one of these keys makes get return null and loading fail with
                // an exception, keeping the entries read before it.
                moduleEntry.id = mapObj.get("id").getAsShort();
                moduleEntry.name = mapObj.get("name").getAsString();
                moduleEntry.version = mapObj.get("version").getAsInt();
                moduleEntry.checksum = mapObj.get("checksum").getAsLong();

                this.modules.add(moduleEntry);
            }
        }
    }

    public void save() throws IOException {
        final Gson gson = BedwarsGlobals.prettyGson;
        final File tmp = this.tempFile();

        // If writing throws, the move never happens, so the existing file stays as it was.
        try (FileWriter writer = new FileWriter(tmp)) {
            final JsonObject jsonArr = new JsonObject();
            final JsonArray moduleArr = new JsonArray();

            for (ModuleEntry moduleEntry:this.modules) {
                final JsonObject obj = new JsonObject();

                obj.addProperty("id", moduleEntry.id);
                obj.addProperty("name", moduleEntry.name);
                obj.addProperty("version", moduleEntry.version);
                obj.addProperty("checksum", moduleEntry.checksum);

                moduleArr.add(obj);
            }

            jsonArr.add("modules", moduleArr);

            gson.toJson(jsonArr, writer);
        }

        com.google.common.io.Files.move(tmp, this.file);
    }

    public Collection<ModuleEntry> getAll() {
        // Returns the live list, so changes made through it show up in the next save.
        return this.modules;
    }

    public void add(final ModuleEntry moduleEntry) {
        // Drops any entry with the same id first, so the store holds at most one entry per id and
        // the new one goes to the end.
        this.removeById(moduleEntry.id);

        this.modules.add(moduleEntry);
    }

    public boolean removeById(final int id) {
        boolean removed = false;

        for (ModuleEntry moduleEntry:this.modules) {
            if (moduleEntry.id == id) {
                this.modules.remove(moduleEntry);
                removed = true;
                // Stopping right after the removal avoids continuing the iteration over a list
                // that was just changed, which would throw ConcurrentModificationException.
                break;
            }
        }

        return removed;
    }

    private File tempFile() {
        return new File(this.file.getParentFile(), "." + this.file.getName() + ".tmp");
    }

    public boolean remove(ModuleEntry module) {
        // ModuleEntry does not override equals, so this removes only that exact object, not
        // another entry with the same fields.
        return this.modules.remove(module);
    }
}
