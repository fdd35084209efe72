/*
 * Links each skin variant to its handle class and its data class, and maps it to the public
 * HologramSkinType. Some variants share a data class or a public type. Mapping back through
 * ofSkinType therefore gives the plain HOLOGRAM and NPC variants for those.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramSkinType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

public enum SkinVariant {
	ARMOR_STAND(ArmorStandEntitySkin.class, ArmorStandData.class),
	HOLOGRAM(LinesHologramSkin.class, LinesData.class),
	HOLOGRAM_STATS(StatsHologramSkin.class, LinesData.class),
	NPC(NpcSkin.class, NpcData.class),
	NPC_SELF(SelfNpcSkin.class, NpcData.class),
	VILLAGER(VillagerSkin.class, VillagerData.class),
	LIVING(LivingSkin.class, LivingData.class),
	;

	public final Class<? extends HologramHandle<?>> skinClass;
	public final Class<? extends SkinData> dataClass;

	SkinVariant(Class<? extends HologramHandle<?>> skinClass, Class<? extends SkinData> dataClass){
		this.skinClass = skinClass;
		this.dataClass = dataClass;
	}

	public SkinData createData(){
		try{
			// The data class's public no-argument constructor is called by reflection. Any failure
			// is wrapped in a RuntimeException.
			return this.dataClass.getConstructor().newInstance();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	public HologramSkinType toSkinType(){
		switch(this){
			case ARMOR_STAND:
				return HologramSkinType.ARMOR_STAND;
			case HOLOGRAM:
			// The stats hologram and the self NPC are reported as the plain HOLOGRAM and NPC
			// types.
			case HOLOGRAM_STATS:
				return HologramSkinType.HOLOGRAM;
			case NPC:
			case NPC_SELF:
				return HologramSkinType.NPC;
			case VILLAGER:
				return HologramSkinType.VILLAGER;
			case LIVING:
				return HologramSkinType.LIVING;
			default:
				throw new SecurityException("Missing support for " + name());
		}
	}

	@Nullable
	public static SkinVariant ofSkinClass(Class<? extends HologramHandle<?>> skinClass){
		for(SkinVariant variant: values()){
			// Compares classes by identity, so only the exact class matches. A subclass or an
			// unlisted class returns null.
			if(variant.skinClass == skinClass)
				return variant;
		}
		return null;
	}

	public static SkinVariant ofSkinType(HologramSkinType skinType){
		switch(skinType){
			case ARMOR_STAND:
				return SkinVariant.ARMOR_STAND;
			// HOLOGRAM_STATS and NPC_SELF are never returned here, so a round trip through
			// toSkinType loses them.
			case HOLOGRAM:
				return SkinVariant.HOLOGRAM;
			case NPC:
				return SkinVariant.NPC;
			case VILLAGER:
				return SkinVariant.VILLAGER;
			case LIVING:
				return SkinVariant.LIVING;
			default:
				throw new SecurityException("Missing support for " + skinType.name());
		}
	}
}
