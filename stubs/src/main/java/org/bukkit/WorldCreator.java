// Stand-in for the Bukkit API (no registry here serves it): the settings for creating or loading a world.
package org.bukkit;

import java.util.Random;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {

    private final String name;
    private long seed = new Random().nextLong();
    private World.Environment environment = World.Environment.NORMAL;
    private ChunkGenerator generator;
    private WorldType type = WorldType.NORMAL;
    private boolean generateStructures = true;
    private String generatorSettings = "";

    public WorldCreator(String name) {
        if (name == null)
            throw new IllegalArgumentException("World name cannot be null");
        this.name = name;
    }

    public WorldCreator copy(World world) {
        // Copies only seed, environment and generator in this stub, whereas the Bukkit class also
        // takes the world's type and structure setting from it.
        seed = world.getSeed();
        environment = world.getEnvironment();
        generator = world.getGenerator();
        return this;
    }

    public WorldCreator copy(WorldCreator creator) {
        seed = creator.seed;
        environment = creator.environment;
        generator = creator.generator;
        type = creator.type;
        generateStructures = creator.generateStructures;
        generatorSettings = creator.generatorSettings;
        return this;
    }

    public String name() {
        return name;
    }

    public long seed() {
        return seed;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    public World.Environment environment() {
        return environment;
    }

    public WorldCreator environment(World.Environment env) {
        this.environment = env;
        return this;
    }

    public WorldType type() {
        return type;
    }

    public WorldCreator type(WorldType type) {
        this.type = type;
        return this;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public WorldCreator generatorSettings(String generatorSettings) {
        this.generatorSettings = generatorSettings;
        return this;
    }

    public String generatorSettings() {
        return generatorSettings;
    }

    public WorldCreator generateStructures(boolean generate) {
        this.generateStructures = generate;
        return this;
    }

    public boolean generateStructures() {
        return generateStructures;
    }

    /** Creates or loads the world through the server. */
    public World createWorld() {
        return Bukkit.createWorld(this);
    }
}
