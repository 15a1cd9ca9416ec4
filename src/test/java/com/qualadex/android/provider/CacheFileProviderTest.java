/*
 * Registers CacheFileProvider under its authority in Robolectric. It writes "shot" to the
 * share-screenshot file in the cache directory and creates a file named secret in the files
 * directory. It then expects the resolver to read the cache file back, and to throw
 * IllegalArgumentException for a path that climbs out of the cache.
 */
package com.qualadex.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CacheFileProviderTest {

    @Test
    public void servesCacheFilesAndRefusesNamesOutsideTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CacheFileProvider.class, CacheFileProvider.AUTHORITY);
        ContentResolver resolver = context.getContentResolver();
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), CacheFileProvider.SHARE_SCREENSHOT_NAME))) {
            out.write("shot".getBytes(StandardCharsets.UTF_8));
        }
        // The secret file really exists, so the refusal below cannot come from a missing file.
        new File(context.getFilesDir(), "secret").createNewFile();

        // The name is joined straight onto the authority, so the path separator has to come from
        // SHARE_SCREENSHOT_NAME itself.
        Uri shared = Uri.parse("content://" + CacheFileProvider.AUTHORITY + CacheFileProvider.SHARE_SCREENSHOT_NAME);
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(shared, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals("shot", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // appendPath percent-encodes the slashes, so "../files/secret" travels as one encoded
        // segment. The provider must still refuse it rather than open files/secret.
        Uri outside = new Uri.Builder().scheme("content").authority(CacheFileProvider.AUTHORITY)
                .appendPath("../files/secret").build();
        assertThrows(IllegalArgumentException.class, () -> resolver.openFileDescriptor(outside, "r"));
    }
}
