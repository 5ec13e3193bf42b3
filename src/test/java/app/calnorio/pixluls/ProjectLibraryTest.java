/*
 * Tests ProjectLibrary on a temporary directory without Android: the project count limit,
 * dimension checks, format checks, and how an unreadable stored file is listed. Failed saves must
 * throw IOException whose message names the reason.
 */
package app.calnorio.pixluls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectLibraryTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds project JSON with the given size and with empty objects as its layers and frames.
     */
    private static String project(String documentId, int width, int height, int layers, int frames) {
        StringBuilder json = new StringBuilder("{\"format\":\"pixluls\",\"version\":1,\"documentId\":\"" + documentId
                + "\",\"name\":\"Cat\",\"width\":" + width + ",\"height\":" + height + ",\"layers\":[");
        for (int layer = 0; layer < layers; layer++) json.append(layer == 0 ? "{}" : ",{}");
        json.append("],\"frames\":[");
        for (int frame = 0; frame < frames; frame++) json.append(frame == 0 ? "{}" : ",{}");
        return json.append("]}").toString();
    }

    /**
     * The save must throw, and the message must contain the expected words; otherwise the
     * assertion shows the actual message.
     */
    private static void refused(ProjectLibrary library, String id, String json, String message) throws Exception {
        try {
            library.save(id, json);
            fail("Saved " + json);
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }

    @Test
    public void holdsAtMostTwentyFiveProjects() throws Exception {
        ProjectLibrary library = new ProjectLibrary(folder.newFolder("library"));
        String first = null;
        for (int count = 0; count < ProjectLibrary.MAX_PROJECTS; count++) {
            String id = library.save("", project("d" + count, 8, 8, 1, 1));
            if (first == null) first = id;
        }
        refused(library, "", project("extra", 8, 8, 1, 1), "25 projects");
        // At the limit, saving over an existing id is still allowed and keeps that id; only new
        // projects are refused.
        assertEquals(first, library.save(first, project("d0", 16, 16, 1, 1)));
        assertEquals(25, library.list().length());
    }

    @Test
    public void refusesProjectsOutsideTheSupportedDimensions() throws Exception {
        ProjectLibrary library = new ProjectLibrary(folder.newFolder("library"));
        library.save("", project("edge", 1024, 1024, 4, 1));
        refused(library, "", project("a", 0, 8, 1, 1), "dimensions");
        refused(library, "", project("b", 1025, 8, 1, 1), "dimensions");
        refused(library, "", project("c", 8, 8, 0, 1), "dimensions");
        // 1024 by 1024 with four layers passes, but a second frame fails even though each single
        // value stays in range.
        refused(library, "", project("d", 1024, 1024, 4, 2), "dimensions");
        // Changing the format field makes the file no Pixluls project at all.
        refused(library, "", project("e", 8, 8, 1, 1).replace("\"pixluls\"", "\"other\""), "Invalid Pixluls project");
    }

    @Test
    public void listsADamagedFileAsNeedingRecovery() throws Exception {
        File directory = folder.newFolder("library");
        ProjectLibrary library = new ProjectLibrary(directory);
        String id = library.save("", project("doc", 8, 8, 1, 1));
        // Stored files are named by id plus ".pixluls". Overwriting one with cut-off JSON
        // simulates damage.
        Files.write(new File(directory, id + ".pixluls").toPath(), "{\"broken".getBytes(StandardCharsets.UTF_8));
        JSONObject entry = library.list().getJSONObject(0);
        assertEquals("Project needs recovery", entry.getString("name"));
        assertTrue(entry.getBoolean("error"));
    }
}
