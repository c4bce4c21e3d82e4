/*
 * Unit tests for TransferStore on a temporary folder, without an activity. begin stages a transfer
 * and returns its id, chunk appends base64 data, and finish returns the Entry once the declared
 * size is reached. abort, expiry and close delete the staged files. Reflection reaches the private
 * entries map and each Entry's created time, so transfers can be aged without waiting.
 */
package net.garvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransferStoreTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    File root;
    TransferStore store;

    @Before public void open() throws IOException {
        root = folder.newFolder("transfer");
        store = new TransferStore(root);
    }

    /**
     * Encodes size zero bytes. The encoded length is 4 × ceil(size / 3).
     */
    static String base64(int size) { return Base64.getEncoder().encodeToString(new byte[size]); }

    @Test public void atMostTwoOpenWithinTheSizeLimit() throws IOException {
        // A size equal to LIMIT is accepted, and a second open transfer makes two, so a third
        // begin is refused even for one byte.
        String first = store.begin("a", "text/plain", "share", TransferStore.LIMIT);
        store.begin("b", "text/plain", "download", 0);
        assertThrows(IOException.class, () -> store.begin("c", "text/plain", "share", 1));
        // Aborting one frees a slot. An oversized, negative or unknown-action begin is still
        // refused, while a valid one succeeds.
        store.abort(first);
        assertThrows(IOException.class, () -> store.begin("c", "text/plain", "share", TransferStore.LIMIT + 1));
        assertThrows(IOException.class, () -> store.begin("c", "text/plain", "share", -1));
        assertThrows(IOException.class, () -> store.begin("c", "text/plain", "open", 1));
        store.begin("c", "text/plain", "share", 1);
    }

    @Test public void chunksAreBoundedAndFinishNeedsTheExactCount() throws IOException {
        // 131,073 bytes is one full 131,072-byte chunk plus one byte.
        String id = store.begin("report.pdf", "application/pdf", "share", 131_073);
        // A chunk that decodes to 131,073 bytes is over the per-chunk cap.
        assertThrows(IOException.class, () -> store.chunk(id, base64(131_073)));
        // 180,004 characters is refused even though a full chunk encodes to only 174,764. Text
        // that is not base64 is refused too.
        assertThrows(IOException.class, () -> store.chunk(id, "A".repeat(180_004)));
        assertThrows(IOException.class, () -> store.chunk(id, "not base64!"));
        store.chunk(id, base64(131_072));
        // finish fails while one byte is missing, and two more bytes would overrun the declared
        // size.
        assertThrows(IOException.class, () -> store.finish(id));
        assertThrows(IOException.class, () -> store.chunk(id, base64(2)));
        store.chunk(id, Base64.getEncoder().encodeToString(new byte[] {7}));
        TransferStore.Entry entry = store.finish(id);
        assertEquals(131_073, entry.file.length());
        // The last byte, at index 131,072, is the one from the final chunk.
        assertEquals(7, Files.readAllBytes(entry.file.toPath())[131_072]);
        assertEquals("application/pdf", entry.mime);
        // finish removes the entry, so a second finish fails.
        assertThrows(IOException.class, () -> store.finish(id));
    }

    @Test public void abortExpiryAndCloseRemoveTheFiles() throws Exception {
        String id = store.begin("a.txt", "text/plain", "share", 3);
        // The aborted transfer's staged entry is the only one in root.
        File staged = root.listFiles()[0];
        store.abort(id);
        assertFalse(staged.exists());

        String old = store.begin("old.txt", "text/plain", "share", 3);
        String young = store.begin("young.txt", "text/plain", "share", 3);
        Field entries = TransferStore.class.getDeclaredField("entries"), created = TransferStore.Entry.class.getDeclaredField("created");
        entries.setAccessible(true);
        created.setAccessible(true);
        Map<?, ?> open = (Map<?, ?>) entries.get(store);
        // old is 600,001 ms past its creation and young 599,000 ms. The expiry cutoff lies between
        // the two.
        created.setLong(open.get(old), System.currentTimeMillis() - 600_001L);
        created.setLong(open.get(young), System.currentTimeMillis() - 599_000L);
        // Calling begin sweeps the expired entries, so chunks for old are refused while young
        // still accepts them.
        store.begin("new.txt", "text/plain", "share", 3);
        assertThrows(IOException.class, () -> store.chunk(old, base64(3)));
        store.chunk(young, base64(3));
        // close deletes the remaining transfers' files, leaving root empty.
        store.close();
        assertEquals(0, root.listFiles().length);
    }

    @Test public void oldTransferFoldersAreSweptAtStart() throws IOException {
        // Folders named as UUIDs are taken to be transfer folders. "keep" is not one and survives
        // whatever its age.
        File stale = new File(root, UUID.randomUUID().toString()), fresh = new File(root, UUID.randomUUID().toString()), other = new File(root, "keep");
        for (File dir : new File[] {stale, fresh, other}) {
            assertTrue(dir.mkdir());
            Files.write(new File(dir, "f.txt").toPath(), new byte[] {1});
            // stale is aged 86,400,000 ms and fresh 86,000,000 ms. The constructor's sweep cutoff
            // falls between the two.
            dir.setLastModified(System.currentTimeMillis() - (dir == fresh ? 86_000_000L : 86_400_000L));
        }
        new TransferStore(root);
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
        assertTrue(other.exists());
    }

    @Test public void namesAreMadeSafeAndOddTypesFallBack() throws IOException {
        // Path separators and ":*?" become underscores, and leading dots are stripped. A name that
        // is blank or made only of dots falls back to a default.
        assertEquals("a_b_c__d_.pdf", TransferStore.safeName("a/b\\c:*d?.pdf"));
        assertEquals("secret", TransferStore.safeName("..secret"));
        assertEquals("ce-hub-file", TransferStore.safeName("  "));
        assertEquals("ce-hub-file", TransferStore.safeName("..."));
        String name = "x".repeat(200) + ".pdf";
        // A 204-character name keeps only its last 150 characters, which preserves the extension.
        assertEquals(name.substring(54), TransferStore.safeName(name));
        // A MIME type with parameters does not pass as is and becomes application/octet-stream.
        String id = store.begin("a", "text/plain; charset=utf-8", "share", 0);
        assertEquals("application/octet-stream", store.finish(id).mime);
    }
}
