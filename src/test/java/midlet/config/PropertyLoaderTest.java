/*
 * Loads a parsing fixture from the classpath into a fresh PropertyLoader before each test, then
 * checks how keys, values, escapes, continuation lines and comments come out.
 */
package midlet.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

public class PropertyLoaderTest {
    private PropertyLoader loader;

    @Before
    public void load() throws Exception {
        loader = new PropertyLoader();
        loader.load("/midlet/config/parsing.properties");
    }

    @Test
    public void keysEndAtTheFirstSeparatorOrWhitespace() {
        assertEquals("value one", loader.get("colon"));
        assertEquals("key-space value", loader.get("spaced"));
        // Trailing spaces of a value are kept.
        assertEquals("value with spaces  ", loader.get("equals"));
        // A key with no value, whether or not a separator follows, maps to an empty string rather
        // than null.
        assertEquals("", loader.get("empty"));
        assertEquals("", loader.get("lonely"));
    }

    @Test
    public void escapesAreResolvedInKeysAndValues() {
        assertEquals("tab\there\\", loader.get("esc aped=key"));
        assertEquals("caf\u00e8 \u00c8", loader.get("unicode"));
    }

    @Test
    public void continuationLinesJoinAndCommentsAreSkipped() {
        assertEquals("first second third", loader.get("multi"));
        // Lines starting with # or ! store no entry, not even under those characters as keys.
        assertNull(loader.get("#"));
        assertNull(loader.get("!"));
        // The continued text is joined into multi and is never read as a key of its own.
        assertNull(loader.get("second"));
    }
}
