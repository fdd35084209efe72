/*
 * Exercises the tag tree types. The compound helper builds a CompoundTag2 from alternating key and
 * tag arguments, while write and read pass a tag through DataOutput2 and DataInput2 as bytes that
 * carry the tag's type. The tests check that a round trip gives an equal tree and that accessors
 * for the wrong kind throw. They also check how subtract, merge and removePath change compounds.
 */
package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NbtTagTest {

    /**
     * Arguments alternate key, tag; an odd count makes the loop read past the array end at i + 1,
     * and a wrong type at either position fails the cast.
     */
    private static CompoundTag2 compound(Object... keysAndTags) {
        final CompoundTag2 compound = new CompoundTag2();

        for (int i = 0; i < keysAndTags.length; i += 2)
            compound.addEntry(new CompoundEntry((String) keysAndTags[i], (Tag<?>) keysAndTags[i + 1]));

        return compound;
    }

    private static byte[] write(Tag<?> tag) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeTagged writes the tag with its type, so readTagged can rebuild the right tag class
        // from the bytes alone.
        tag.writeTagged(new DataOutput2(bytes));
        return bytes.toByteArray();
    }

    private static Tag<?> read(byte[] bytes) {
        return Tag.readTagged(new DataInput2(new ByteArrayInputStream(bytes)));
    }

    @Test
    void itemDataIsReadBackAsWritten() {
        // Values sit at the edges of their ranges (a negative byte, Long.MIN_VALUE,
        // Integer.MAX_VALUE and MIN_VALUE), and the id holds a non-ASCII character, so sign
        // handling and string encoding both pass through the round trip.
        final CompoundTag2 data = compound(
                "id", new ItemIdTag("wool_é"),
                "count", new ByteTag2((byte) -3),
                "uses", new LongTagValue(Long.MIN_VALUE),
                "glow", new BooleanTag(true),
                "display", compound(
                        "lore", new ListTag(Arrays.<Tag<?>>asList(new ItemIdTag("a"), new IntTag2(-1))),
                        "colors", new IntArrayTag2(0, Integer.MAX_VALUE, Integer.MIN_VALUE)));

        final Tag<?> back = read(write(data));

        assertEquals(data, back);
        assertEquals("wool_é", ((CompoundTag2) back).getEntry("id").getValue().getString());
        // The int array must come back as ARRAY_INTEGER, not as a list of IntTag2, even when
        // nested two compounds deep.
        assertEquals(TagType.ARRAY_INTEGER, ((CompoundTag2) ((CompoundTag2) back).getEntry("display").getValue())
                .getEntry("colors").getValue().getType());
    }

    @Test
    void wrongKindsAreRefused() {
        assertThrows(IllegalStateException.class, () -> new ItemIdTag("5").getInt());
        assertThrows(IllegalStateException.class, () -> new IntTag2(5).getChildren());
        assertNull(compound("a", new IntTag2(1)).getEntryOfType("a", TagType.STRING));
        // A lone byte 99 cannot be read as a tag, and the failure surfaces as the unchecked
        // UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> read(new byte[] { 99 }));
    }

    @Test
    void subtractKeepsOnlyWhatTheOtherLacks() {
        final CompoundTag2 mine = compound(
                "same", new IntTag2(1),
                "own", new IntTag2(2),
                "tags", new ListTag(Arrays.<Tag<?>>asList(new ItemIdTag("x"), new ItemIdTag("y"))),
                "nested", compound("shared", new IntTag2(3), "extra", new IntTag2(4)),
                "gone", compound("shared", new IntTag2(5)));
        final CompoundTag2 other = compound(
                "same", new IntTag2(9),
                "tags", new ListTag(Arrays.<Tag<?>>asList(new ItemIdTag("x"))),
                "nested", compound("shared", new IntTag2(0)),
                "gone", compound("shared", new IntTag2(0)));

        // Trace: "same" exists in other with a different value and is still dropped, so subtract
        // goes by key, not value. "tags" keeps only "y", the element other's list lacks, and
        // "nested" keeps only "extra". "gone" disappears entirely because subtracting left it
        // empty.
        assertEquals(compound(
                "own", new IntTag2(2),
                "tags", new ListTag(Arrays.<Tag<?>>asList(new ItemIdTag("y"))),
                "nested", compound("extra", new IntTag2(4))), mine.subtract(other));
    }

    @Test
    void mergeJoinsCompoundsAndRemovePathDropsEmptiedParents() {
        final CompoundTag2 base = compound(
                "name", new ItemIdTag("old"),
                "display", compound("color", new IntTag2(1)));

        // merge overwrites "name" and adds "added". The two "display" compounds are joined key by
        // key, so color survives beside the new lore.
        base.merge(compound(
                "name", new ItemIdTag("new"),
                "display", compound("lore", new ItemIdTag("l")),
                "added", new IntTag2(7)));

        assertEquals(compound(
                "name", new ItemIdTag("new"),
                "display", compound("color", new IntTag2(1), "lore", new ItemIdTag("l")),
                "added", new IntTag2(7)), base);

        base.removePath("display.color");
        assertTrue(base.getEntry("display") != null);
        // Removing display.color leaves lore; removing lore too empties display, and removePath
        // then drops the emptied parent as well.
        base.removePath("display.lore");
        assertNull(base.getEntry("display"));
        // A path that runs through the non-compound "name" changes nothing and throws nothing.
        base.removePath("name.missing");
        assertEquals(compound("name", new ItemIdTag("new"), "added", new IntTag2(7)), base);
    }
}
