/*
 * Stand-in for Android's print service and its print dialog, which these machines lack. print()
 * takes the job as a user who presses print at once would: it runs the adapter through start,
 * layout with the given attributes, write of all pages into a temporary file, and finish. It keeps
 * the last job's attributes and document; nothing reaches a printer.
 */
package net.garvinix.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintService {
    private PrintAttributes attributes;
    private File document;

    @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes given) {
        attributes = given;
        adapter.onStart();
        adapter.onLayout(null, given, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { write(name, adapter); }
            @Override public void onLayoutFailed(CharSequence error) { adapter.onFinish(); }
            @Override public void onLayoutCancelled() { adapter.onFinish(); }
        }, new Bundle());
        return null;
    }

    private void write(String name, PrintDocumentAdapter adapter) {
        try {
            File file = File.createTempFile(name, ".pdf");
            ParcelFileDescriptor out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override public void onWriteFinished(PageRange[] pages) { document = file; done(); }
                @Override public void onWriteFailed(CharSequence error) { done(); }
                @Override public void onWriteCancelled() { done(); }
                private void done() {
                    try { out.close(); } catch (IOException ignored) {}
                    adapter.onFinish();
                }
            });
        } catch (IOException e) {
            adapter.onFinish();
        }
    }

    public PrintAttributes lastAttributes() { return attributes; }

    public File lastDocument() { return document; }
}
