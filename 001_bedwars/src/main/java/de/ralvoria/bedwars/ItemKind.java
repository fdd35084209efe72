package de.ralvoria.bedwars;

/**
 * Whether a material mapping stands for a block, an item or both. Lookups by Material pass the
 * kind they want; a BLOCK_AND_ITEM mapping matches either.
 */
public enum ItemKind {

    /**
     * The kind a lookup asks for.
     */
    BLOCK,
    ITEM,
    /**
     * What a mapping can be: it matches lookups for BLOCK and for ITEM.
     */
    BLOCK_AND_ITEM
}
