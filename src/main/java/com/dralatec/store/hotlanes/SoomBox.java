package com.dralatec.store.hotlanes;

import com.dralatec.store.DralatecApp;

import java.io.File;
import java.util.List;

/**
 * This class is an interface between the Developer and Hotlanes FS.
 *
 * It handles the root folder on top of the local file system of the app. You can copy files
 * into it from the app's assets, duplicate it, list its contents and delete from it.
 *
 * This holds some convenience functions.
 */
public class SoomBox {

    /**
     * Destroys the application's root folder for the FS.
     * This is the public version of deleteRecursive
     *
     * WARNING: be extra careful! this is an irreversible action.
     */
    public static void destroy() {
        // Removes the whole root folder under the files dir, including every file that was copied
        // into it.
        HotlanesUtils.deleteRecursiveFromFS(HotlanesConfig.ROOT_FOLDER_NAME);
    }

    /**
     * Deletes a folder recursively.
     *
     * Delete a folder and all of it's files and subfolders recursively.
     *
     * @param relPath the app-relative path of the folder/file to delete in the root folder
     */
    public static void deleteRecursive(String relPath) {
        // An empty relPath gives "dralatec/", which resolves to the whole root folder.
        HotlanesUtils.deleteRecursiveFromFS(pathFromRoot(relPath));
    }

    /**
     * Copy file or directory from the app's assets to the file system.
     * The given relative path is relative to the root folder.
     *
     * @param relPath the app-relative path of the file/dir to copy from assets to the fs
     */
    public static void copyFileOrDirFromBundleToFS(String relPath) {
        // Always overwrites, so local edits to these files are replaced by the copy from assets.
        HotlanesUtils.copyFileOrDirFromAssetsToLocalFS(pathFromRoot(relPath), true);
    }

    /**
     * Gets the device absolute path of the root folder.
     *
     * For instance:
     * /data/data/com.your.game.package.name/files/dralatec
     *
     * @return the path to the root folder of this app in the FS.
     */
    public static String localPath() {
        // Built by joining strings rather than through a File, so the path is returned whether or
        // not the folder exists.
        return DralatecApp.getAppContext().getFilesDir().toString() + File.separator + HotlanesConfig.ROOT_FOLDER_NAME;
    }

    /**
     * Copies recursively the contents of srcPath to tgtPath. If srcPath is a file, tgtPath will
     * also be a file.
     *
     * @param srcPath the relative source path of the file/dir to copy from
     * @param tgtPath the relative target path of the file/dir to copy to
     * @param overwrite boolean flag indicating whether files should be overwritten or not.
     */
    public static void copyOnFS(String srcPath, String tgtPath, boolean overwrite) {
        HotlanesUtils.copyOnFS(pathFromRoot(srcPath), pathFromRoot(tgtPath), overwrite);
    }

    /**
     * Duplicates the root folder to the given path.
     *
     * @param dupName path relative to app's FS where to copy our root folder to.
     */
    public static void dupRootFolder(String dupName) {
        // The target is relative to the files dir, not to the root folder, unlike copyOnFS here.
        HotlanesUtils.copyOnFS(HotlanesConfig.ROOT_FOLDER_NAME, dupName, true);
    }

    /**
     * Lists the paths of all the files in the root folder and its sub-folders.
     *
     * @return path list of all contents in the root folder
     */
    public static List<String> list() {
        // Paths come back prefixed with the root folder name, not relative to it.
        return HotlanesUtils.getListPathsInLocalFS(HotlanesConfig.ROOT_FOLDER_NAME);
    }

    /**
     * Takes a relative path to the root folder and generates its path relative to the app's FS.
     *
     * @param relPath relative path to the root folder.
     * @return path relative to the app's FS.
     */
    private static String pathFromRoot(String relPath) {
        // relPath is not normalized, so a value containing ".." can resolve outside the root
        // folder.
        return HotlanesConfig.ROOT_FOLDER_NAME + File.separator + relPath;
    }
}
