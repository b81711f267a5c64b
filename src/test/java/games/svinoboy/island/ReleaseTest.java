/*
 * Checks Release.valid and Release.newer at their edges. The package must match in full,
 * versionCode must be at least 1, and versionName must have two to four dotted parts, with the
 * first part at most five digits. Code 15 counts as newer and 14 does not.
 */
package games.svinoboy.island;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReleaseTest {
    @Test public void validAndNewerAtTheirEdges() {
        assertTrue(Release.valid("games.svinoboy.island", 1, "1.0"));
        assertTrue(Release.valid("games.svinoboy.island", 1, "12345.1.2.3"));
        assertFalse(Release.valid("games.svinoboy", 1, "1.0"));
        assertFalse(Release.valid("games.svinoboy.island", 0, "1.0"));
        assertFalse(Release.valid("games.svinoboy.island", 1, "1"));
        assertFalse(Release.valid("games.svinoboy.island", 1, "1.2.3.4.5"));
        assertFalse(Release.valid("games.svinoboy.island", 1, "123456.1"));
        assertFalse(Release.newer(14));
        assertTrue(Release.newer(15));
    }
}
