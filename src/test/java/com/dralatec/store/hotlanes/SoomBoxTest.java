/*
 * Tests SoomBox file handling under the app's files directory. setUp resets storage and copies the
 * bundled "storefront" folder into the local path, where its only file is an index.html containing
 * changeViewToItem. The cases check the local path and the file list, that copyOnFS keeps an
 * existing target unless told to overwrite and closes its source when it skips, and that
 * dupRootFolder, deleteRecursive and destroy copy, empty and remove the root.
 */
package com.dralatec.store.hotlanes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.store.DralatecApp;
import com.dralatec.store.TestHighway;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoomBoxTest {

    private File files;

    @Before
    public void setUp() throws Exception {
        TestHighway.setUp();
        files = DralatecApp.getAppContext().getFilesDir();
        SoomBox.copyFileOrDirFromBundleToFS("storefront");
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(files, path).toPath()));
    }

    @Test
    public void copyFromBundleAndList() throws Exception {
        // The local root is the dralatec folder inside the files directory.
        assertEquals(new File(files, "dralatec").getPath(), SoomBox.localPath());
        // Listed paths are relative to the files directory and include the dralatec prefix.
        assertEquals(Arrays.asList("dralatec/storefront/index.html"), SoomBox.list());
        assertTrue(read("dralatec/storefront/index.html").contains("changeViewToItem"));
    }

    @Test
    public void copyOnFSOverwritesOnlyWhenAsked() throws Exception {
        // The first copy creates copy/index.html under the root; it is then edited so an overwrite
        // would show.
        SoomBox.copyOnFS("storefront", "copy", false);
        Files.write(new File(files, "dralatec/copy/index.html").toPath(), "edited".getBytes());

        // With overwrite false, the edited file is kept.
        SoomBox.copyOnFS("storefront", "copy", false);
        assertEquals("edited", read("dralatec/copy/index.html"));
        String source = new File(files, "dralatec/storefront/index.html").getCanonicalPath();
        // On Linux, /proc/self/fd holds one link for each descriptor the process has open, and
        // getCanonicalPath resolves each link to its file.
        for (File openFile : new File("/proc/self/fd").listFiles()) {
            assertFalse("the skipped copy left its source open", source.equals(openFile.getCanonicalPath()));
        }
        // With overwrite true, the bundled content replaces the edit.
        SoomBox.copyOnFS("storefront", "copy", true);
        assertTrue(read("dralatec/copy/index.html").contains("changeViewToItem"));
    }

    @Test
    public void dupDeleteAndDestroy() throws Exception {
        // The copy is placed beside the root, at files/backup, not inside dralatec.
        SoomBox.dupRootFolder("backup");
        assertTrue(read("backup/storefront/index.html").contains("changeViewToItem"));

        SoomBox.deleteRecursive("storefront");
        assertEquals(Arrays.asList(), SoomBox.list());
        // Deleting the only folder leaves the root directory in place.
        assertTrue(new File(files, "dralatec").exists());

        SoomBox.destroy();
        // destroy removes the root directory itself.
        assertFalse(new File(files, "dralatec").exists());
    }
}
