/*
 * Reads a properties asset that lists numbered shelf entries and rewrites the shelf table through
 * a ContentResolver to match it. loadPaperquidManifest opens and parses the asset and hands the
 * result to processAssetProperties, which empties the table and then writes each complete entry.
 * cleanDocumentBrowserConfiguration only empties the table.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.ShelfColumns;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DocumentBrowserConfigurationProcessor {

    /**
     * Each key is one of these bases plus "." and an index starting at 1, for example
     * paperquid.shelf.1.
     */
    private static final String PROPERTIES_TAG_CHANNEL_PARTNER_BASE = "paperquid.channel_partner";
    private static final String PROPERTIES_TAG_EDITOR_BASE          = "paperquid.editor";
    private static final String PROPERTIES_TAG_PUBLISHER_BASE       = "paperquid.publisher";
    private static final String PROPERTIES_TAG_SHELF_BASE           = "paperquid.shelf";

    private static final String TAG = "melvavan-" + DocumentBrowserConfigurationProcessor.class.getSimpleName();

    private ContentResolver contentResolver;

    public DocumentBrowserConfigurationProcessor(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public void loadPaperquidManifest(AssetManager assetManager, String filename) {
        Log.i(TAG, "Load the loacl Document Browser configuration.");

        // Load the asset file
        try {
            // If opening or parsing throws IOException, the error is logged and the table is not
            // touched, because the delete happens only inside processAssetProperties.
            InputStream inputStream = assetManager.open(filename);
            Properties properties = new Properties();
            properties.load(inputStream);
            inputStream.close();

            processAssetProperties(properties);

        } catch (IOException e) {
            Log.wtf(TAG, "Cannot load the deafult properties from the loacl Document Browser configuration.", e);
        }
    }

    /**
     * Replaces the shelf table with the numbered shelves found in the properties,
     * stopping at the first index with a missing or empty entry.
     */
    private boolean processAssetProperties(Properties properties) {

        // Every existing row is removed first, so shelves no longer listed in the file do not
        // remain enabled.
        contentResolver.delete(ShelfColumns.CONTENT_URI, null, null);

        boolean add = true;
        // Indexes must be contiguous. If entries 1, 2 and 4 exist, the loop stops at 3, and 4 is
        // never read.
        int i = 1;
        while(add) {

            ContentValues paperquidValues = new ContentValues();

            paperquidValues.put("channel_partner", properties.getProperty(PROPERTIES_TAG_CHANNEL_PARTNER_BASE + "." + i));
            paperquidValues.put("editor", properties.getProperty(PROPERTIES_TAG_EDITOR_BASE + "." + i));
            paperquidValues.put("publisher", properties.getProperty(PROPERTIES_TAG_PUBLISHER_BASE + "." + i));
            paperquidValues.put("shelf", properties.getProperty (PROPERTIES_TAG_SHELF_BASE + "." + i));
            // The index is advanced before the check, so the next pass reads the next number.
            i++;

            // add turns false as soon as any of the four values is missing or empty. That both
            // skips this entry and ends the loop, so an incomplete entry acts as the end of the
            // list.
            add &= !TextUtils.isEmpty(paperquidValues.getAsString("channel_partner"));
            add &= !TextUtils.isEmpty(paperquidValues.getAsString("editor"));
            add &= !TextUtils.isEmpty(paperquidValues.getAsString("publisher"));
            add &= !TextUtils.isEmpty(paperquidValues.getAsString("shelf"));

            if (add) {

                String where = "";
                where += "channel_partner" + "=?" + " AND ";
                where += "editor" + "=?" + " AND ";
                where += "publisher" + "=?" + " AND ";
                where += "shelf" + "=?";
                String[] whereArgs = new String[] {
                        paperquidValues.getAsString("channel_partner"),
                        paperquidValues.getAsString("editor"),
                        paperquidValues.getAsString("publisher"),
                        paperquidValues.getAsString("shelf")
                };

                Log.i(TAG, "Enable the shelf: " + paperquidValues.toString());

                // Update first, then insert. Because the table was just emptied, an update matches
                // only when the same four values appeared at an earlier index, so a repeated entry
                // rewrites one row instead of adding a second. A failed insert is logged and the
                // loop continues.
                int updatedRows = contentResolver.update(ShelfColumns.CONTENT_URI, paperquidValues, where, whereArgs);
                if (updatedRows <= 0) {
                    if (contentResolver.insert(ShelfColumns.CONTENT_URI, paperquidValues) == null) {
                        Log.e(TAG, "Paperquid record skiped: " + paperquidValues.toString());
                    }
                }
            }
        }

        return true;
    }


    public void cleanDocumentBrowserConfiguration() {
        Log.i(TAG, "Clean the Document Browser configuration.");

        contentResolver.delete(ShelfColumns.CONTENT_URI, null, null);
    }
}
