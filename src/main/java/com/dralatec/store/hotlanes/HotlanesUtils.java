package com.dralatec.store.hotlanes;

import android.content.Context;
import android.content.res.AssetManager;

import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Private Hotlanes Utils Class.
 *
 * Contains all util functions that won't be exposed to the Developer.
 */
public class HotlanesUtils {

    /**
     * All paths in this class are taken relative to the app's private files directory.
     */
    private static final String TAG = "DRALATEC HotlanesUtils";

    /**
     * Gets the paths of all files that are in "filesDir/basePath" and all of its sub-dirs.
     *
     * @param basePath the base folder to go over its files
     * @return the list of paths of files in the given folder and of sub-dirs of the given folder
     */
    static synchronized List<String> getListPathsInLocalFS(String basePath) {
        File rootPath = DralatecApp.getAppContext().getFilesDir();
        File targetDir = new File(rootPath, basePath);
        // listFiles() yields null when the path is missing or not a directory, so such input gives
        // an empty list rather than an error.
        File[] list = targetDir.listFiles();
        if (list == null) {
            return new ArrayList<String>();
        }

        ArrayList<String> paths = new ArrayList<String>();
        for (File f : list) {
            if (f.isDirectory()) {
                // Directories are not listed themselves, only the files found under them, at any
                // depth.
                paths.addAll(getListPathsInLocalFS(basePath + "/" + f.getName()));
            } else {
                // Returned paths keep the basePath prefix, for example "dralatec/a/b.png".
                paths.add(basePath + "/" + f.getName());
            }
        }
        return paths;
    }

    /**
     * Copies recursively the contents of srcPath to tgtPath. If srcPath is a file, tgtPath will
     * also be a file.
     *
     * @param srcPath the source path of the file/dir to copy from
     * @param tgtPath the target path of the file/dir to copy to
     */
    static synchronized void copyOnFS(String srcPath, String tgtPath, boolean overwriteFiles) {
        File rootPath = DralatecApp.getAppContext().getFilesDir();

        File sourceLocation = new File (rootPath, srcPath);
        File targetLocation = new File (rootPath, tgtPath);

        // If we have a directory, then do a recursive copy of the path
        // In target location, create a folder if it does not exist
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                // Only the last level is created; a missing parent makes mkdir fail without notice
                // and the copies below it fail.
                targetLocation.mkdir();
            }

            // list() can return null, for instance when the directory cannot be read, and the loop
            // would then throw.
            String[] children = sourceLocation.list();
            for (int i =0; i < children.length; i++) {
                copyOnFS(srcPath + File.separator + children[i],tgtPath + File.separator + children[i], overwriteFiles);
            }
        } else {
            try {
                // A missing source is logged and skipped, so the copy goes on past it without
                // stopping the rest.
                copyFilePrivOnFS(new FileInputStream(sourceLocation), targetLocation, overwriteFiles);
            } catch (FileNotFoundException e) {
                StoreUtils.LogError(TAG, "I/O Exception (copyOnFS) " +e.getMessage());
            }
        }
    }

    private static void copyFilePrivOnFS(InputStream in, File targetLocation, boolean overwriteFiles) {
        // Without overwrite, an existing target is left untouched; the input stream is closed on
        // every path, the skipped one included.
        if (!targetLocation.exists() || overwriteFiles) {
            // Both streams are closed when the copy ends, also when an IOException stops it.
            try (in; OutputStream out = new FileOutputStream(targetLocation)) {

                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                // read() returns -1 at end of stream; a 0-length read would also end the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (IOException e) {
                StoreUtils.LogError(TAG, "I/O Exception (copyFilePrivOnFS) " + e.getMessage());
            }
        } else {
            try {
                in.close();
            } catch (IOException e) {
                StoreUtils.LogError(TAG, "I/O Exception (copyFilePrivOnFS) " + e.getMessage());
            }
        }
    }

    /**
     * Copies recursively the contents of path to the local FS. If path is a file, the target will
     * also be a file.
     *
     * @param path the source path of the file/dir to copy from
     * @param overwriteFiles boolean flag of whether we should overwrite existing files
     */
    static synchronized void copyFileOrDirFromAssetsToLocalFS(String path, boolean overwriteFiles) {
        Context context = DralatecApp.getAppContext();

        AssetManager assetManager = context.getAssets();
        StoreUtils.LogDebug(TAG, "copyFileOrDirFromAssetsToLocalFS() " + path);
        String assets[];
        try {
            // An empty list means path is a file, or a path that does not exist, which then fails
            // in open() below.
            assets = assetManager.list(path);
        } catch (IOException e) {
            StoreUtils.LogError(TAG, "Couldn't complete copyFileOrDirFromAssetsToLocalFS. error: " + e.getMessage());
            return;
        }

        File rootPath = DralatecApp.getAppContext().getFilesDir();
        File targetLocation = new File(rootPath, path);
        if (assets.length == 0) {
            try {
                copyFilePrivOnFS(assetManager.open(path), targetLocation, overwriteFiles);
            } catch (IOException e) {
                StoreUtils.LogError(TAG, "I/O Exception (copyFileOrDirFromAssetsToLocalFS) " +e.getMessage());
            }
        } else {
            if (!targetLocation.exists()) {
                // mkdirs also creates any missing parents, unlike mkdir in copyOnFS.
                boolean res = targetLocation.mkdirs();
                if(!res) {
                    StoreUtils.LogError(TAG, "could not create dir in target: " + path);
                }
            }

            String fullPath;
            for ( int i = 0; i < assets.length; ++i ) {
                // An empty path is the assets root; prefixing it with a separator would produce
                // "/name", which is not a valid asset path.
                if(path.equals("")) {
                    // assets dir
                    fullPath = "";
                } else {
                    fullPath = path + File.separator;
                }
                copyFileOrDirFromAssetsToLocalFS(fullPath + assets[i], overwriteFiles);
            }
        }
    }

    /**
     * Deletes a path from the FS.
     *
     * @param path the path to delete in the FS.
     * @return true if delete succeeded, otherwise false.
     */
    public static synchronized boolean deleteFileFromFS(String path) {
        try {
            File rootPath = DralatecApp.getAppContext().getFilesDir();
            File file = new File(rootPath, path);

            // File.delete() fails for a non-empty directory and returns false.
            return file.delete();
        }
        catch(Exception e) {
            StoreUtils.LogError(TAG, "There was an error on delete: " + e.getMessage());
        }

        return false;
    }

    /**
     * Deletes a folder and all of its sub-files and folder recursively.
     *
     * @param path the basepath of the folder to delete
     */
    public static synchronized void deleteRecursiveFromFS(String path)
    {
        try {
            File rootPath = DralatecApp.getAppContext().getFilesDir();
            File targetLocation = new File(rootPath, path);
            // Children are deleted first because a directory can only be deleted once it is empty.
            if ( targetLocation.isDirectory() )
                for ( File child : targetLocation.listFiles() )
                    deleteRecursiveFromFS(path + File.separator + child.getName());

            // The result of delete() is ignored, so failures give no sign to the caller.
            targetLocation.delete();
        }
        catch(Exception e) {
            StoreUtils.LogError(TAG, "There was an error on delete: " + e.getMessage());
        }
    }
}
