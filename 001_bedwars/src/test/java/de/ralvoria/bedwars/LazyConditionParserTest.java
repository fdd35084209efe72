/*
 * Checks that LazyConditionParser parses its condition text only when resolve is first called,
 * keeps the resulting ArenaConditionGroup, and hands a parse failure once to the consumer given to
 * its constructor.
 */
package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.exception.ArenaConditionParseException;

import org.junit.jupiter.api.Test;

class LazyConditionParserTest {

    @Test
    void conditionIsParsedOnceOnFirstUse() {
        final List<ArenaConditionParseException> errors = new ArrayList<>();
        // The text is an outer group holding two empty groups with spaces between the brackets,
        // which the parser must skip, so the outer group has 2 children.
        final LazyConditionParser parser = new LazyConditionParser("[ [ ] , [] ]", errors::add);

        final ArenaConditionGroup group = parser.resolve();

        assertEquals(2, group.getConditions().size());
        assertTrue(group.getConditions().get(0) instanceof ArenaConditionGroup);
        // assertSame, not assertEquals: a second resolve must return the very object the first
        // produced, so the text is not parsed again.
        assertSame(group, parser.resolve());
        assertTrue(errors.isEmpty());
    }

    @Test
    void brokenConditionIsReportedOnceAndYieldsNothing() {
        final List<ArenaConditionParseException> errors = new ArrayList<>();
        // "[[]" opens two groups but closes only one, so parsing has to fail with the
        // missing-bracket message.
        final LazyConditionParser parser = new LazyConditionParser("[[]", errors::add);

        assertNull(parser.resolve());
        // A second resolve still gives null while the error list stays at one entry, so a failed
        // parse is not retried or reported again.
        assertNull(parser.resolve());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage().contains("Missing closing ']'"), errors.get(0).getMessage());

        assertNull(LazyConditionParser.EMPTY.resolve());
    }
}
