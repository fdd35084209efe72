/*
 * Gives worlds a generator whose chunks get no populators and whose fixed spawn point sits at x 0,
 * y 100, z 0, overriding the generators of the classes above it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.Annotations.ExtensionMarker;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.ChunkGenerator;

public abstract class VoidVersionAdapter extends HeightVersionAdapter {

    public VoidVersionAdapter(int threadPoolThreads) {
        super(threadPoolThreads);
    }

    @Override
    public org.bukkit.generator.ChunkGenerator createChunkGenerator(){
        return new VoidChunkGenerator();
    }

    @ExtensionMarker
    static class VoidChunkGenerator extends org.bukkit.generator.ChunkGenerator {

        private VoidChunkGenerator() {}

        @Override
        public List<BlockPopulator> getDefaultPopulators(World world) {
            return Collections.emptyList();
        }

        @Override
        public boolean canSpawn(World world, int x, int z) {
            return true;
        }

        @Override
        public Location getFixedSpawnLocation(World world, Random random) {
            return new Location(world, 0, 100, 0);
        }
    }
}
