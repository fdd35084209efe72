/*
 * Villager skin data: a name, a glowing flag and a variant.
 */
package de.ralvoria.bedwars;

import java.util.concurrent.ThreadLocalRandom;

public class VillagerData extends SkinData implements HologramSpec {

	public String name = "";
	/**
	 * Each new instance picks a random variant from 0 to 15 unless setVariant overrides it.
	 */
	public int variant = ThreadLocalRandom.current().nextInt(16);
	public boolean glowing;

	@Override
	public VillagerData setName(String name) {
		this.name = name;
		return this;
	}

	public VillagerData setVariant(int variant) {
		this.variant = variant;
		return this;
	}
}
