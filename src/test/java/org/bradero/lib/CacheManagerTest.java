/*
 * Checks how CacheManager.trimCache deletes files under a temporary folder, oldest by modification
 * time first and in any subfolder, until the total size is below the limit. It also checks that
 * the folders left empty are kept. Three files of 10 bytes each, 30 bytes in all, are trimmed
 * against limits of 31, 30 and 11.
 */
package org.bradero.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String path, long modified) throws IOException
    {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        try(FileOutputStream out = new FileOutputStream(file))
        {
            // Every file holds exactly 10 bytes, so the sizes add up to 30 bytes and each deletion
            // removes 10.
            out.write(new byte[10]);
        }
        // The timestamps, in milliseconds, set the age order that trimCache follows: oldest, then
        // middle, then newest.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void trimDeletesOldestFilesAcrossSubdirectoriesUntilBelowLimit() throws IOException
    {
        // CacheManager places its folder through the running activity.
        Launch.device(Launch.GLES3, Environment.MEDIA_MOUNTED);
        Launch.launch(Launch.launchIntent());
        File newest = file("a/newest", 30_000);
        File oldest = file("b/c/oldest", 10_000);
        File middle = file("middle", 20_000);
        File root = folder.getRoot();

        // 30 bytes is already below 31, so nothing is deleted.
        CacheManager.trimCache(root, 31);
        assertTrue(oldest.exists() && middle.exists() && newest.exists());

        // 30 is not below 30, so only the oldest file goes and 20 bytes remain; its empty folder
        // b/c stays.
        CacheManager.trimCache(root, 30);
        assertTrue(!oldest.exists() && middle.exists() && newest.exists());
        assertTrue(new File(root, "b/c").isDirectory());

        // 20 is not below 11, so the middle file goes and 10 bytes remain, which is below 11.
        CacheManager.trimCache(root, 11);
        assertTrue(!middle.exists() && newest.exists());
        assertEquals(1, new File(root, "a").list().length);
    }
}
