package ZenlaRo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringHelperTest
{
    @Test
    void formatFillsZeroBasedPlaceholdersByPlainSubstitution()
    {
        assertEquals("Couldn't convert 'x' to type 'DATE'",
            StringHelper.format("Couldn't convert '{0}' to type '{1}'", new String[] { "x", "DATE" }));
        assertEquals("$.data.rowtype[3].Name",
            StringHelper.format("$.data.rowtype[{0}].{1}", new String[] { "3", "Name" }));
        assertEquals("[DB].[S].[P].[@P]", StringHelper.format("[{0}].[{1}].[{2}].[@{3}]", new String[] { "DB", "S", "P", "P" }));
        assertEquals("attempt [2] after finding error: boom",
            StringHelper.format("attempt [{0}] after finding error: {1}", 2, "boom"));
        // Repeated, out-of-order and argument-less placeholders; braces that are not placeholders.
        assertEquals("b a b {2} {x} {}", StringHelper.format("{1} {0} {1} {2} {x} {}", new Object[] { "a", "b" }));
        // A value holding a placeholder is not expanded again.
        assertEquals("{1}-z", StringHelper.format("{0}-{1}", new String[] { "{1}", "z" }));
    }
}
