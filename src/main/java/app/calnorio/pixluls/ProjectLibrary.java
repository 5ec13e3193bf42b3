/*
 * Stores each project as a 32-hex-digit .pixluls JSON file in one folder, with an id.meta.json
 * sidecar caching the project's summary. save checks size, structure, ownership and library
 * quotas, then writes atomically through a temporary file. list reuses a sidecar only while it
 * still matches its project file, and otherwise rebuilds it by parsing the project. Every public
 * operation runs under one static lock, and every path goes through child, which resolves it and
 * confines it to the library folder.
 */
package app.calnorio.pixluls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Directory-backed storage for complete .pixluls documents. */
final class ProjectLibrary {
    /**
     * The limit is checked against both the JSON string and its UTF-8 bytes on save, and against
     * file length and bytes read on every read.
     */
    static final int MAX_PROJECT_BYTES = 32 * 1024 * 1024;
    /**
     * save checks the count and total quotas against every other project file, leaving out the one
     * being replaced.
     */
    static final int MAX_PROJECTS = 25;
    static final long MAX_TOTAL_BYTES = 128L * 1024 * 1024;
    /**
     * The lock is static, so every instance in the process serializes disk access, even instances
     * that open the same folder.
     */
    private static final Object DISK_LOCK = new Object();
    private final File directory;

    ProjectLibrary(File location) throws IOException {
        synchronized (DISK_LOCK) {
            directory = location.getCanonicalFile();
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create the project library.");
            // These names match the files writeAtomic creates with createTempFile, so a write cut
            // short earlier leaves nothing behind after a restart.
            File[] files = directory.listFiles(); if (files != null) for (File file : files) if (file.getName().matches("library-.*\\.tmp")) file.delete();
        }
    }

    JSONArray list() throws Exception {
        synchronized (DISK_LOCK) {
            List<JSONObject> projects = new ArrayList<>();
            for (File file : projects()) {
                // projects() only returns names of 32 hex digits plus ".pixluls", so the first 32
                // characters are the id.
                String id = file.getName().substring(0, 32);
                JSONObject cached = null;
                try {
                    JSONObject candidate = parse(read(child(id + ".meta.json"), 8192));
                    // The sidecar counts only while its id, byte count and fileModified all match
                    // the project file, so any change to the file forces a rebuild.
                    if (id.equals(candidate.optString("id")) && candidate.optLong("bytes", -1L) == file.length() && candidate.optLong("fileModified", -1L) == file.lastModified())
                        cached = candidate;
                } catch (Exception ignored) { }
                JSONObject summary;
                if (cached != null) summary = cached;
                else try {
                    // A full parse rebuilds the summary, and the rewritten sidecar is only a
                    // cache, so a failed write is ignored. If the parse or validation fails, a
                    // placeholder flagged with error takes the summary's place.
                    summary = describe(parse(read(file, MAX_PROJECT_BYTES)), id, file.length(), file.lastModified());
                    try { writeAtomic(child(id + ".meta.json"), summary.toString().getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
                } catch (Exception failed) { summary = new JSONObject().put("id", id).put("name", "Project needs recovery").put("width", 0).put("height", 0).put("layers", 0).put("frames", 0).put("modified", file.lastModified()).put("bytes", file.length()).put("error", true); }
                projects.add(summary);
            }
            // Newest first, by the stored modified time.
            Collections.sort(projects, (a, b) -> Long.compare(b.optLong("modified"), a.optLong("modified")));
            JSONArray result = new JSONArray(); for (JSONObject item : projects) result.put(item); return result;
        }
    }

    String save(String id, String json) throws Exception {
        synchronized (DISK_LOCK) {
            // UTF-8 never yields fewer bytes than a string has chars, so an over-long string is
            // rejected before it is encoded.
            if (json == null || json.length() > MAX_PROJECT_BYTES) throw new IOException("Project exceeds 32 MiB.");
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_PROJECT_BYTES) throw new IOException("Project exceeds 32 MiB.");
            JSONObject project = parse(json); validate(project);
            // A dashless random UUID gives 32 lowercase hex digits, which is the form project()
            // accepts.
            if (id == null || id.isEmpty()) id = UUID.randomUUID().toString().replace("-", "");
            File destination = project(id);
            if (destination.isFile()) {
                // An existing copy with a documentId may only be overwritten by the same document.
                // A missing or empty documentId allows the overwrite.
                String existingDocument = parse(read(destination, MAX_PROJECT_BYTES)).optString("documentId", "");
                if (!existingDocument.isEmpty() && !existingDocument.equals(project.optString("documentId", "")))
                    throw new IOException("That saved copy belongs to another document. Save a new library copy.");
            }
            long total = bytes.length; int count = 0;
            // Leaving out the destination keeps a replaced file's old size out of the total.
            // Example: with 25 other projects a new id is refused, but overwriting one of them
            // counts only 24.
            for (File existing : projects()) if (!existing.equals(destination)) { count++; total += existing.length(); }
            if (count >= MAX_PROJECTS) throw new IOException("Library has 25 projects. Export and remove one before adding another.");
            if (total > MAX_TOTAL_BYTES) throw new IOException("Library exceeds 128 MiB. Export and remove an older project.");
            writeAtomic(destination, bytes);
            // The length and mtime are read after the write, which are the same values list()
            // compares against.
            JSONObject metadata = describe(project, id, destination.length(), destination.lastModified());
            try { writeAtomic(child(id + ".meta.json"), metadata.toString().getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
            return id;
        }
    }

    JSONObject open(String id) throws Exception { synchronized (DISK_LOCK) { return parse(read(project(id), MAX_PROJECT_BYTES)); } }

    void delete(String id) throws Exception {
        synchronized (DISK_LOCK) {
            // The project file is removed first, so a failure leaves at worst a stale sidecar that
            // list() never reads without its project.
            File project = project(id); if (project.exists() && !project.delete()) throw new IOException("Cannot remove that project.");
            File metadata = child(id + ".meta.json"); if (metadata.exists() && !metadata.delete()) throw new IOException("Cannot remove project metadata.");
        }
    }

    private List<File> projects() throws IOException {
        List<File> result = new ArrayList<>(); File[] files = directory.listFiles(); if (files == null) throw new IOException("Cannot read the project library.");
        // Keeps only files whose canonical path equals their plain absolute path, so entries that
        // resolve somewhere else are skipped.
        for (File file : files) if (file.isFile() && file.getName().matches("[0-9a-f]{32}\\.pixluls")) { File canonical = child(file.getName()); if (canonical.equals(file.getAbsoluteFile())) result.add(canonical); }
        return result;
    }

    private static JSONObject parse(String value) throws Exception {
        JSONTokener tokener = new JSONTokener(value); Object json = tokener.nextValue();
        // nextClean returning 0 means only whitespace follows the object, so trailing content is
        // rejected.
        if (!(json instanceof JSONObject) || tokener.nextClean() != 0) throw new IOException("Invalid project JSON.");
        return (JSONObject) json;
    }

    private static void validate(JSONObject project) throws Exception {
        if (!"pixluls".equals(project.optString("format")) || project.optInt("version") != 1) throw new IOException("Invalid Pixluls project.");
        int width = project.optInt("width"), height = project.optInt("height");
        JSONArray layers = project.optJSONArray("layers"), frames = project.optJSONArray("frames");
        // The long cast matters because 1024 x 1024 x 32 x 128 overflows int. Example: 64x64 with
        // 4 layers and 8 frames gives 131072 cells, within the 4,194,304 cap.
        if (width < 1 || width > 1024 || height < 1 || height > 1024 || layers == null || layers.length() < 1 || layers.length() > 32
                || frames == null || frames.length() < 1 || frames.length() > 128
                || (long) width * height * layers.length() * frames.length() > 4_194_304L) throw new IOException("Project exceeds supported dimensions.");
    }

    private static JSONObject describe(JSONObject project, String id, long bytes, long modified) throws Exception {
        // describe validates again, so list() turns a damaged file into a recovery placeholder
        // instead of a summary.
        validate(project); String name = project.optString("name", "Untitled"); if (name.length() > 100) name = name.substring(0, 100);
        return new JSONObject().put("id", id).put("documentId", project.optString("documentId"))
                .put("name", name).put("width", project.getInt("width")).put("height", project.getInt("height"))
                .put("layers", project.getJSONArray("layers").length()).put("frames", project.getJSONArray("frames").length())
                .put("modified", modified).put("fileModified", modified).put("bytes", bytes);
    }

    private File project(String id) throws IOException {
        if (id == null || !id.matches("[0-9a-f]{32}")) throw new IOException("Invalid project identifier.");
        return child(id + ".pixluls");
    }

    private File child(String name) throws IOException {
        // Canonicalizing and then comparing the parent rejects any name containing separators or
        // "..".
        File file = new File(directory, name).getCanonicalFile(); if (!directory.equals(file.getParentFile())) throw new IOException("Invalid library path.");
        return file;
    }

    private static String read(File file, int limit) throws IOException {
        // The early length check avoids reading an oversized file. The running count below still
        // catches a file that grows during the read.
        if (file.length() > limit) throw new IOException("Project file is too large.");
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384]; int read; while ((read = input.read(buffer)) != -1) {
                if ((long) output.size() + read > limit) throw new IOException("Project file is too large.");
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private void writeAtomic(File destination, byte[] bytes) throws IOException {
        // Creating the temporary file in the same folder lets the move act as a rename on the same
        // filesystem.
        File temporary = File.createTempFile("library-", ".tmp", directory);
        try {
            // The data is synced to disk before the move, so the destination never points at
            // unflushed bytes.
            try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(bytes); output.getFD().sync(); }
            // The atomic move is tried first. If the filesystem does not support it, a plain
            // replacing move is used instead, and the finally clause deletes the temporary file if
            // either move fails.
            try { Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException unsupported) { Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        } finally { temporary.delete(); }
    }
}
