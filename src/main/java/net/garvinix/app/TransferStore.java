/*
 * Receives files in stages and writes each one into its own directory under a root folder, named
 * by a random UUID. begin validates the request, opens the output file and returns the id; chunk
 * appends Base64 pieces; finish closes the file once exactly the announced byte count has arrived
 * and returns the Entry, which the store then stops tracking. At most two transfers may be open at
 * once.
 */
package net.garvinix.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class TransferStore {
    /**
     * 25 MiB, or 26,214,400 bytes, the largest announced size that begin accepts.
     */
    public static final long LIMIT = 25L * 1024L * 1024L;

    public static final class Entry {
        public final File file;
        public final String mime;
        public final String action;
        final long expected;
        long received;
        final long created = System.currentTimeMillis();
        final OutputStream out;
        Entry(File f, String m, String a, long e) throws IOException { file = f; mime = m; action = a; expected = e; out = new FileOutputStream(file); }
    }

    private final Map<String, Entry> entries = new HashMap<>();
    private final File root;

    public TransferStore(File root) throws IOException {
        this.root = root;
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("تعذر تجهيز الملفات");
        File[] old = root.listFiles();
        // Deletes the plain files, then the directory, for each UUID-named directory last modified
        // 24 hours (86,400,000 ms) or more ago.
        if (old != null) for (File d : old) if (d.isDirectory() && d.getName().matches("[a-f0-9-]{36}") && System.currentTimeMillis() - d.lastModified() >= 86_400_000L) { File[] files = d.listFiles(); if (files != null) for (File f : files) if (f.isFile()) f.delete(); d.delete(); }
    }

    public static String safeName(String raw) {
        // Replaces separators, reserved and control characters with underscores and strips leading
        // dots, e.g. "..a/b.txt" becomes "a_b.txt"; over 150 characters, only the last 150 are
        // kept, so the extension survives.
        String value = raw.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("^\\.+", "").trim();
        if (value.isEmpty()) value = "ce-hub-file";
        return value.length() > 150 ? value.substring(value.length() - 150) : value;
    }

    public synchronized String begin(String name, String mime, String action, long size) throws IOException {
        // Stale transfers are purged first so they do not count toward the two-entry cap.
        expire();
        if (entries.size() >= 2 || size < 0 || size > LIMIT) throw new IOException("حجم الملف أو عدد العمليات أكبر من المسموح");
        if (!action.equals("share") && !action.equals("download")) throw new IOException("عملية غير متاحة");
        // Anything other than a simple type/subtype token of at most 150 characters becomes
        // application/octet-stream.
        String safeMime = mime.length() <= 150 && mime.matches("[a-zA-Z0-9!#$&^_.+\\-]+/[a-zA-Z0-9!#$&^_.+\\-]+") ? mime : "application/octet-stream";
        String id = UUID.randomUUID().toString();
        File dir = new File(root, id);
        if (!dir.mkdir()) throw new IOException("تعذر تجهيز الملف");
        entries.put(id, new Entry(new File(dir, safeName(name)), safeMime, action, size));
        return id;
    }

    public synchronized void chunk(String id, String encoded) throws IOException {
        Entry e = entry(id);
        // 180,000 characters decode to at most 135,000 bytes, so the 131,072-byte check below
        // still applies.
        if (encoded.length() > 180_000) throw new IOException("جزء الملف كبير");
        byte[] data;
        try { data = Base64.getDecoder().decode(encoded); } catch (IllegalArgumentException ignored) { throw new IOException("بيانات الملف غير صحيحة"); }
        if (data.length > 128 * 1024 || e.received + data.length > e.expected) throw new IOException("حجم الملف غير مطابق");
        e.out.write(data); e.received += data.length;
    }

    public synchronized Entry finish(String id) throws IOException {
        Entry e = entry(id);
        // A short transfer leaves the entry open, so the caller can keep sending or abort.
        if (e.received != e.expected) throw new IOException("لم يكتمل نقل الملف");
        e.out.close();
        entries.remove(id);
        return e;
    }

    public synchronized void abort(String id) {
        Entry e = entries.remove(id);
        if (e != null) {
            try { e.out.close(); } catch (IOException ignored) {}
            e.file.delete();
            e.file.getParentFile().delete();
        }
    }

    private Entry entry(String id) throws IOException {
        Entry e = entries.get(id);
        if (e == null) throw new IOException("انتهت عملية الملف");
        return e;
    }

    private void expire() {
        // Iterates over a copy of the keys because abort removes entries from the map; anything
        // older than 600,000 ms is aborted.
        for (String id : new ArrayList<>(entries.keySet())) {
            if (System.currentTimeMillis() - entries.get(id).created > 600_000L) abort(id);
        }
    }

    public synchronized void close() {
        for (String id : new ArrayList<>(entries.keySet())) abort(id);
    }
}
