/*
 * Describes a setup template and installs it: plugin dependencies to download and bundled resource
 * files to copy into the data folder. apply does the work on the async task runner. It downloads
 * each missing dependency directly, falling back to SetupSession.downloadBytes, and loads
 * downloaded jars on the main thread. It then extracts every asset and updates the message files
 * when needed. Its callback fires once, with true only when no step threw; jar loading runs later
 * on the main thread, and its errors do not affect that result.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.ThrowingConsumer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

@Data @Builder(setterPrefix = "set") @AllArgsConstructor
public class Template {

    private final TemplateType type;
    private final String name;
    private final Dependency[] dependencies;
    private final Asset[] assets;

    /**
     * A linear scan that returns true if at least one asset has the given behavior.
     */
    public boolean hasBehavior(final Asset.AssetBehavior behavior) {
        for (Asset asset:this.assets)
            if (asset.behavior == behavior)
                return true;

        return false;
    }

    public void apply(final SetupWizard wizard, final Consumer<Boolean> onFinish) {
        // Runs off the main thread, so onFinish is also called from the async task runner.
        ServiceRegistry.asyncTaskRunner.execute(() -> {
            final Logger logger = de.ralvoria.bedwars.Logger.getLogger("TemplateApplier");

            logger.log(Level.INFO, "Started process of applying template " + this.name);

            boolean success = false;

            try {
                // download dependencies
                for (Dependency dep:this.dependencies) {
                    // A plugin that the plugin manager already knows under that name is not
                    // downloaded again.
                    if (Bukkit.getPluginManager().getPlugin(dep.getPluginName()) != null) {
                        logger.log(Level.INFO, "Skipped download of dependency " + dep.getPluginName() + " as it is already installed");

                        continue;
                    }

                    logger.log(Level.INFO, "Downloading dependency " + dep.getPluginName() + " (" + dep.source + ")");

                    final File file = dep.getLocalFile();
                    final URL url = dep.getDownloadUrl();

                    // create folders
                    file.getParentFile().mkdirs();

                    // transferFrom with Long.MAX_VALUE copies until the stream ends.
                    try (
                        final FileOutputStream fos = new FileOutputStream(file);
                        final ReadableByteChannel rbc = Channels.newChannel(url.openStream())) {
                        fos
                            .getChannel()
                            .transferFrom(rbc, 0, Long.MAX_VALUE);
                    } catch (Exception e) {
                        // On any direct download failure the file is requested through the setup
                        // connection; if that also returns nothing, the first exception is
                        // rethrown and the whole template fails.
                        final Optional<byte[]> fallbackResponse = wizard.getSession().downloadBytes(url);

                        if (!fallbackResponse.isPresent())
                            throw e;

                        Files.write(file.toPath(), fallbackResponse.get());
                    }

                    // Loading is queued on the main thread and not awaited, so later dependencies
                    // and assets are processed before it runs.
                    if (file.getName().endsWith(".jar")) {
                        Scheduler.runOnMainThread(() -> {
                            try {
                                final Plugin plugin = BukkitLookup.loadPluginFile(file);

                                if (plugin != null && !plugin.isEnabled()) {
                                    plugin.onLoad();

                                    Bukkit.getPluginManager().enablePlugin(plugin);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }

                // copy assets
                for (Asset asset:this.assets) {
                    final ThrowingConsumer<File> copy = (targetFile) -> {
                        // Resources come from a folder named after the template type; for example,
                        // HYPIXEL with shop.yml gives templates/hypixel/shop.yml.
                        final String source = "templates/" + this.type.name().toLowerCase() + "/" + asset.source;
                        // Used only for the log line, and strips the plugins folder prefix from
                        // the path.
                        final String pretty = targetFile.getAbsolutePath().replace(DataFiles.pluginsFolder.getAbsolutePath(), "");

                        logger.log(Level.INFO, "Copying over asset " + pretty);

                        IOUtil.extractResource(source, targetFile, true);
                    };

                    if (asset.behavior == Asset.AssetBehavior.GENERIC)
                        copy.accept(new File(DataFiles.dataFolder, asset.target));
                    else if (asset.behavior == Asset.AssetBehavior.MESSAGES) {
                        for (String filename:MessageFiles.getNames())
                            copy.accept(MessageFiles.getFile(filename));
                    }
                }

                // update message files
                if (hasBehavior(Asset.AssetBehavior.MESSAGES)) {
                    logger.log(Level.INFO, "Updating messages files with new entries");

                    MessageFiles.update(true);
                }

                logger.log(Level.INFO, "Success!");

                success = true;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "An error occurred while applying template " + this.name, e);
            } finally {
                // Reached on success and on failure alike, so the caller always hears back once.
                onFinish.accept(success);
            }
        });
    }

    @Data @AllArgsConstructor
    public static class Dependency {

        private final String
                pluginName,
                author,
                source, // some link (see toSourceUrl)
                target; // relative path to the data folder

        /**
         * A malformed link's exception is rethrown unchecked.
         */
        public URL toSourceUrl() {
            try {
                return new URL(this.source);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * Picks the download address from the lowercased source host. Vendor-host pages resolve
         * ./download against the page, so a source ending in /product/tweaks/ ends in
         * /product/tweaks/download. spigotmc.org resource pages map by id to the Spiget download
         * endpoint. Any other host throws IllegalStateException.
         */
        public URL getDownloadUrl() {
            try {
                final URL url = toSourceUrl();

                switch (url.getHost().toLowerCase()) {
                    case "plugin-vendor.example":
                        return url
                            .toURI()
                            .resolve("./download")
                            .toURL();

                    case "spigotmc.org":
                    case "www.spigotmc.org": {
                        // For a path of /resources/6245/ this yields 6245: the first slash is
                        // dropped and the second segment is taken.
                        String id = url.getPath()
                            .substring(1) // remove first slash
                            .split("/")[1]; // split by next slash

                        // A segment such as name.6245 keeps only the part after the first dot.
                        if (id.contains("."))
                            id = id.split("\\.")[1];

                        return new URL("https://api.spiget.org/v2/resources/" + id + "/download");
                    }

                    default:
                        throw new IllegalStateException("Unsupported host " + url.getHost());
                }
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * On Paper with minor version 19 and patch 3 or more, add-on jars go straight into the
         * plugins folder under their file name, so add-ons/Tweaks.jar becomes Tweaks.jar there;
         * every other target resolves against the data folder.
         */
        public File getLocalFile() {
            final ServerVersion2 version = ServerVersion.getCurrentHandler();

            if (version.isPaper()
                && version.getMinorVersion() == 19
                && version.getPatchVersion() >= 3
                && this.target.endsWith(".jar")
                && this.target.contains("add-ons/")
            )
                return new File(DataFiles.pluginsFolder, new File(this.target).getName());
            else
                return new File(DataFiles.dataFolder, this.target);
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
            throw (T) e;
        }
    }

    @Data
    public static class Asset {

        public enum AssetBehavior {

            GENERIC,

            MESSAGES
        }

        private final String source;
        private final String target;
        private final AssetBehavior behavior;

        /**
         * With one argument, source and target are the same name and the behavior is GENERIC.
         */
        public Asset(final String file) {
            this(file, AssetBehavior.GENERIC);
        }

        public Asset(final String file, final AssetBehavior behavior) {
            this(file, file, behavior);
        }

        public Asset(final String source, final String target) {
            this(source, target, AssetBehavior.GENERIC);
        }

        public Asset(final String source, final String target, final AssetBehavior behavior) {
            this.source = source;
            this.target = target;
            this.behavior = behavior;
        }
    }
}
