// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the kinds of data a data fixer knows.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public class DataConverterTypes {

    public static final DSL.TypeReference s = () -> "player";
    public static final DSL.TypeReference t = () -> "block_entity";
    public static final DSL.TypeReference u = () -> "item_stack";
    public static final DSL.TypeReference w = () -> "data_components";
    public static final DSL.TypeReference x = () -> "data_component";
    public static final DSL.TypeReference B = () -> "entity_chunk";
    public static final DSL.TypeReference C = () -> "entity_tree";
    public static final DSL.TypeReference D = () -> "entity_name";
    public static final DSL.TypeReference E = () -> "entity";
    public static final DSL.TypeReference F = () -> "block_name";
}
