/*
 * Calls two static helpers of MainActivity directly. safeName must reduce any given file name to a
 * short plain one, and decodeBase64 must throw IOException on text that is not Base64.
 */
package app.calnorio.pixluls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityRulesTest {
    @Test
    public void safeNameKeepsOnlyAShortPlainFileName() {
        // Null and a name made only of dots both fall back to the default name. A path keeps only
        // its last part, and characters such as '<' or a newline become underscores.
        assertEquals("Pixluls.pixluls", MainActivity.safeName(null));
        assertEquals("Pixluls.pixluls", MainActivity.safeName("..."));
        assertEquals("name.png", MainActivity.safeName("C:\\pictures/../..name.png"));
        assertEquals("a_b_c.png", MainActivity.safeName("a<b\nc.png"));
        // The 196 x's plus ".png" make 200 characters. The result must be 180 long and still end
        // in "x.png", so the cut falls on the name and the extension survives.
        String cut = MainActivity.safeName("x".repeat(196) + ".png");
        assertEquals(180, cut.length());
        assertTrue(cut.endsWith("x.png"));
    }

    @Test
    public void decodeBase64RefusesWhatIsNotBase64() throws Exception {
        // A newline inside the text is tolerated. Null, the URL-safe '-' and a non-ASCII character
        // must each throw.
        assertArrayEquals("Pixluls".getBytes(StandardCharsets.UTF_8), MainActivity.decodeBase64("UGl4\nbHVscw=="));
        for (String bad : new String[] {null, "UGl4-bHVscw==", "UGl4bHVscw=\u00e9"}) {
            try {
                MainActivity.decodeBase64(bad);
                fail("Decoded " + bad);
            } catch (IOException expected) {
            }
        }
    }
}
