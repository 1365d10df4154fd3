/*
 * Tests the plugin calls that read and manage a session's files: chunks lists the finished chunks,
 * merged joins them into full.m4a, and remove deletes the session folder. Chunk files are made by
 * hand under the names RecorderService gives them, and each one is registered with
 * ShadowMediaExtractor so the merge can read it as one AAC track. Every call checks the id the
 * same way start does and rejects path-like ids.
 */
package app.calbetia.note;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SessionFilesTest extends PageTest {
    /** A chunk as RecorderService names it, holding the samples that the encoder wrote. */
    private File chunk(String id, String name, String samples) throws Exception {
        File f = new File(session(id), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), samples.getBytes());
        // Registers the file's path with ShadowMediaExtractor as one AAC track at 16000 Hz mono
        // whose samples are the same bytes, so merged can read them back.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getAbsolutePath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1), samples.getBytes());
        return f;
    }

    private String error(String method, String id) throws Exception {
        return call(method, "{\"id\":\"" + id + "\"}").getJSONObject("error").getString("message");
    }

    @Test
    public void chunksListsFinishedChunksAndDone() throws Exception {
        File first = chunk("s", "0_0_300000.m4a", "a");
        chunk("s", "1_300000_2000.m4a", "b");
        // Neither a part file nor full.m4a counts as a chunk, which is why only two entries are
        // listed.
        for (String other : new String[]{ "2.part.m4a", "full.m4a" }) chunk("s", other, "x");
        JSONObject r = call("chunks", "{\"id\":\"s\"}").getJSONObject("data");
        // No done file was written for s, yet done is true; it is false only for r below, the
        // session being recorded.
        assertTrue(r.getBoolean("done"));
        JSONArray list = r.getJSONArray("chunks");
        assertEquals(2, list.length());
        JSONObject c = list.getJSONObject(0);
        // index, start and dur come from the file name, and path is absolute.
        assertEquals("0 0 300000 " + first.getAbsolutePath(),
                c.get("index") + " " + c.get("start") + " " + c.get("dur") + " " + c.get("path"));
        assertEquals(300000, list.getJSONObject(1).getLong("start"));

        record("r");
        assertFalse(call("chunks", "{\"id\":\"r\"}").getJSONObject("data").getBoolean("done"));
        assertTrue(call("chunks", "{\"id\":\"s\"}").getJSONObject("data").getBoolean("done"));
        for (String id : new String[]{ "../x", "a/b" }) assertEquals("invalid id", error("chunks", id));
    }

    @Test
    public void mergedJoinsChunksByIndexOnceIntoFull() throws Exception {
        // Index 10 sorts after index 2 only when indexes are compared as numbers; as text 10 would
        // come first.
        chunk("s", "10_3000_1000.m4a", "BB");
        chunk("s", "2_2000_1000.m4a", "AAAA");
        String path = call("merged", "{\"id\":\"s\"}").getJSONObject("data").getString("path");
        File full = new File(session("s"), "full.m4a");
        assertEquals(full.getAbsolutePath(), path);
        String merged = new String(Files.readAllBytes(full.toPath()));
        // Six bytes are the samples of both chunks, 4 from chunk 2 plus 2 from chunk 10, with
        // chunk 2's first.
        assertEquals(6, merged.length());
        assertTrue(merged, merged.startsWith("AAAA"));

        chunk("s", "11_4000_1000.m4a", "CC");
        // A chunk added after the merge is ignored: the existing full.m4a is returned with its
        // content unchanged, so the merge happens only once.
        assertEquals(path, call("merged", "{\"id\":\"s\"}").getJSONObject("data").getString("path"));
        assertEquals(merged, new String(Files.readAllBytes(full.toPath())));
    }

    @Test
    public void mergedRejectsWithoutChunksOrOnUnreadableOnes() throws Exception {
        chunk("s", "0.part.m4a", "a");
        // A part file alone counts as no chunks.
        assertEquals("no chunks", error("merged", "s"));
        Files.write(new File(session("s"), "0_0_2000.m4a").toPath(), new byte[0]);
        // An empty chunk that has no registered track makes the merge fail with a message
        // beginning "merge failed: ", and no partial full.m4a is left behind.
        assertTrue(error("merged", "s").startsWith("merge failed: "));
        assertFalse(new File(session("s"), "full.m4a").exists());
        assertEquals("invalid id", error("merged", "../x"));
    }

    @Test
    public void removeDeletesTheSession() throws Exception {
        chunk("s", "0_0_2000.m4a", "a");
        chunk("s", "done", "");
        assertTrue(call("remove", "{\"id\":\"s\"}").getBoolean("success"));
        assertFalse(session("s").exists());
        // session("") is the rec folder itself, so this shows that nothing at all remains after
        // remove.
        assertArrayEquals(new String[0], session("").list());
        assertEquals("invalid id", error("remove", "../x"));
    }
}
