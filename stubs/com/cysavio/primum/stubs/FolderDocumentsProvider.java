/*
 * Serves the folder documents under the app's files as a DocumentsProvider for tests, with each
 * document id an absolute file path.
 */
package com.cysavio.primum.stubs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the system's documents provider that the SAF pickers browse, which Robolectric
 * lacks: a small DocumentsProvider over the folder "documents" in the app's files. A document id is
 * the file's absolute path. Only what DocumentFile and ContentResolver call is here: a document,
 * its children, open and create.
 */
public class FolderDocumentsProvider extends DocumentsProvider {

    public static final String AUTHORITY = "com.cysavio.primum.stubs.documents";

    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    public File root;

    @Override
    public boolean onCreate() {
        root = new File(getContext().getFilesDir(), "documents");
        return root.mkdirs() || root.isDirectory();
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // The roots cursor has no rows, whereas Android's system document providers list their
        // roots.
        return new MatrixCursor(projection != null ? projection : new String[] {Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, existing(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        for (File child : existing(parentDocumentId).listFiles()) {
            addRow(cursor, child);
        }
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(existing(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File file = new File(existing(parentDocumentId), displayName);
        try {
            if (!file.createNewFile()) {
                throw new FileNotFoundException("Cannot create " + file);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return file.getAbsolutePath();
    }

    /**
     * Robolectric's ContentResolver calls the query form that DocumentsProvider refuses; Android
     * calls the Bundle form, which this hands the call on to.
     */
    @Implements(DocumentsProvider.class)
    public static class ShadowDocumentsProvider extends ShadowContentProvider {

        @RealObject
        private DocumentsProvider realProvider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Android's DocumentsProvider throws UnsupportedOperationException for this selection
            // form. Here the call is forwarded to the Bundle form, and selection, selectionArgs
            // and sortOrder are dropped.
            return realProvider.query(uri, projection, (Bundle) null, null);
        }
    }

    private static File existing(String documentId) throws FileNotFoundException {
        File file = new File(documentId);
        if (!file.exists()) {
            throw new FileNotFoundException("No document " + documentId);
        }
        return file;
    }

    private static void addRow(MatrixCursor cursor, File file) {
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath())
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE)
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }
}
