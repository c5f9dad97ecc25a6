package ZenlaRo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringHelperTest
{
    @Test
    void formatFillsZeroBasedPlaceholdersByPlainSubstitution()
    {
        // Repeated, out-of-order and argument-less placeholders; braces that are not placeholders.
        assertEquals("b a b {2} {x} {}", StringHelper.format("{1} {0} {1} {2} {x} {}", new Object[] { "a", "b" }));
        // A value holding a placeholder is not expanded again.
        assertEquals("{1}-z", StringHelper.format("{0}-{1}", new String[] { "{1}", "z" }));
    }
}
