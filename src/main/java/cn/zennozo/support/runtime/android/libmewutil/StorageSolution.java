/*
 * Manages the app's files: it deletes trees, creates directories, reads entries straight from the
 * installed APK as a zip archive, and extracts single entries or whole folders into the app's data
 * directory. Paths are built by joining a base directory from the application context (the APK
 * location, the data directory or the cache directory) with a subpath and passing the result
 * through normalizePath. When ContextSolution.getApplicationContext returns null, fixed Unix-style
 * roots are used instead. ensureResourceOutside and ensureResourcesOutside tie this together: each
 * maps an entry name to data/resource/<name>, copies it there and returns the destination.
 */
package cn.zennozo.support.runtime.android.libmewutil;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// storage solution
public class StorageSolution {

    /**
     * Deletes depth-first, so a directory is emptied before it is removed, and stops at the first
     * failure, leaving the remaining entries in place. A path that does not exist counts as
     * success.
     */
    public static boolean deleteFile(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File files[] = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (!deleteFile(f)) {
                            return false;
                        }
                    }
                }
            }
            return file.delete();
        } else {
            return true;
        }
    }

    /**
     * Returns false when the path exists as a regular file. Otherwise mkdirs creates any missing
     * parent directories too.
     */
    public static boolean makeDirectory(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.isDirectory();
        } else {
            return file.mkdirs();
        }
    }

    /**
     * Reads the APK entry as UTF-8 text, one line at a time, appending "\n" after each line. CRLF
     * line endings therefore become LF and a trailing newline is always added: "a\r\nb" becomes
     * "a\nb\n", and an empty entry gives "".
     */
    public static String getPackageResource(String path) throws IOException {
        InputStream fis = getPackageInputStream(path);
        StringBuilder buf = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF-8"))) {
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
                buf.append("\n");
            }
        }
        return buf.toString();
    }

    /**
     * Reads an entry straight from the installed APK; closing the stream closes the zip.
     */
    public static InputStream getPackageInputStream(String path) throws IOException {
        Context ctx = ContextSolution.getApplicationContext();
        if (null == ctx) {
            throw new IOException("Failed to get application context");
        }
        // The zip stays open for the caller and is closed either by the returned stream or, when
        // the entry is missing, right here before throwing.
        final ZipFile zipFile = new ZipFile(ctx.getApplicationInfo().sourceDir);
        ZipEntry entry = zipFile.getEntry(path);
        if (entry == null) {
            zipFile.close();
            throw new IOException("Resource not found: " + path);
        }
        return new FilterInputStream(zipFile.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                super.close();
                zipFile.close();
            }
        };
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public static void copyResource(String sourcePath, String destPath) throws IOException {
        sourcePath = normalizePath(sourcePath);
        destPath = normalizePath(destPath);
        File destFile = new File(destPath);

        // Clears whatever is at the destination, including a whole directory tree, before the
        // parent directory is created.
        deleteFile(destFile);
        if (!makeDirectory(destFile.getParent())) {
            throw new IOException("Failed to create directory of destination path");
        }

        Context ctx = ContextSolution.getApplicationContext();
        if (null == ctx) {
            throw new IOException("Failed to get application context");
        }
        try (ZipFile zipFile = new ZipFile(ctx.getApplicationInfo().sourceDir)) {
            ZipEntry sourceEntry = zipFile.getEntry(sourcePath);
            if (sourceEntry == null) {
                throw new IOException("Resource not found: " + sourcePath);
            }
            if (destFile.exists() && !destFile.isFile()) {
                if (!deleteFile(destFile)) {
                    throw new IOException("Failed to delete destination file");
                }
            }

            if (destFile.exists() && sourceEntry.getTime() == destFile.lastModified() && sourceEntry.getSize() == destFile.length()) {
                return;
            }

            try (InputStream in = zipFile.getInputStream(sourceEntry); FileOutputStream out = new FileOutputStream(destPath)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
            // Stamps the file with the entry's time so that the time-and-size comparison above can
            // match on a later call.
            if (!destFile.setLastModified(sourceEntry.getTime())) {
                throw new IOException("Failed to set last modified date");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public static void copyResources(String sourcePath, String destPath) throws IOException {
        sourcePath = normalizePath(sourcePath);
        destPath = normalizePath(destPath);

        File destFile = new File(destPath);
        if (destFile.exists()) {
            deleteFile(destFile);
        }
        if (!makeDirectory(destFile.getPath())) {
            throw new IOException("Failed to create directory");
        }

        Context ctx = ContextSolution.getApplicationContext();
        if (null == ctx) {
            throw new IOException("Failed to get application context");
        }
        try (ZipFile zipFile = new ZipFile(ctx.getApplicationInfo().sourceDir)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // The entry itself or one inside it as a folder; a sibling that only starts with
                // the same characters is not copied.
                if (entryName.equals(sourcePath) || entryName.startsWith(sourcePath + "/")) {
                    String restDestPath = entryName.substring(sourcePath.length());
                    String destEntryPath = destPath + restDestPath;
                    copyResource(entryName, destEntryPath);
                }
            }
        }
    }

    /**
     * Applies each rule once, in order: collapse repeated slashes, drop a trailing slash, remove
     * "/./", fold "/name/../", then drop a trailing "/name/.." and a trailing "/.". Examples:
     * "/data/app//base.apk/./assets/" becomes "/data/app/base.apk/assets", and "/a/b/../c" becomes
     * "/a/c".
     */
    private static String normalizePath(String path) {
        return path
                .replaceAll("/+", "/")
                .replaceAll("/$", "")
                .replaceAll("/\\./", "/")
                .replaceAll("/[^/]+/\\.\\./", "/")
                .replaceAll("/[^/]+/\\.\\.$", "")
                .replaceAll("/\\.$", "");
    }

    /**
     * Returns the installed APK's path, which the resource paths are based on. A fixed fallback
     * path is returned when there is no context or the package lookup fails.
     */
    public static String getExecutablePath() {
        Context ctx = ContextSolution.getApplicationContext();
        if (null != ctx) {
            PackageInfo packageInfo;
            try {
                packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException exception) {
                return "/usr/bin/mew_js";
            }
            return packageInfo.applicationInfo.sourceDir;
        } else {
            return "/usr/bin/mew_js";
        }
    }
    public static String getResourcePath() {
        return getResourcePath(".");
    }
    /**
     * A subpath starting with '/' is returned unchanged; any other is joined under the APK path.
     * The subpath must not be empty, since its first character is read.
     */
    public static String getResourcePath(String subpath) {
        if (subpath.charAt(0) == '/') {
            return subpath;
        } else {
            return normalizePath(getExecutablePath() + "/" + subpath);
        }
    }
    /**
     * Strips a leading slash because zip entry names are relative. For example, "/assets/a.js" is
     * copied from entry "assets/a.js" to dataDir/resource/assets/a.js, and that destination is
     * returned.
     */
    public static String ensureResourceOutside(String resourcePath) throws IOException {
        resourcePath = normalizePath(resourcePath);
        if (resourcePath.charAt(0) == '/') {
            resourcePath = resourcePath.substring(1);
        }
        String destPath = getHomePath("resource/" + resourcePath);
        copyResource(resourcePath, destPath);
        return destPath;
    }
    /**
     * Does the same for a folder, copying every entry under the folder through copyResources.
     */
    public static String ensureResourcesOutside(String resourcePath) throws IOException {
        resourcePath = normalizePath(resourcePath);
        if (resourcePath.charAt(0) == '/') {
            resourcePath = resourcePath.substring(1);
        }
        String destPath = getHomePath("resource/" + resourcePath);
        copyResources(resourcePath, destPath);
        return destPath;
    }
    public static String getHomePath() {
        return getHomePath(".");
    }
    /**
     * An absolute subpath is only normalized. Any other is placed under the package's dataDir, so
     * "." gives dataDir itself once the trailing "/." is removed. Without a context or package
     * info, /home is used as the base.
     */
    public static String getHomePath(String subpath) {
        if (subpath.charAt(0) == '/') {
            return normalizePath(subpath);
        } else {
            Context ctx = ContextSolution.getApplicationContext();
            if (null != ctx) {
                PackageInfo packageInfo;
                try {
                    packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException exception) {
                    return normalizePath("/home/" + subpath);
                }
                return normalizePath(packageInfo.applicationInfo.dataDir + "/" + subpath);
            } else {
                return normalizePath("/home/" + subpath);
            }
        }
    }
    public static String getDocumentPath() {
        return getDocumentPath(".");
    }
    /**
     * Document and library paths are the document and library folders under the home path.
     */
    public static String getDocumentPath(String subpath) {
        return getHomePath("document/" + subpath);
    }
    public static String getLibraryPath() {
        return getLibraryPath(".");
    }
    public static String getLibraryPath(String subpath) {
        return getHomePath("library/" + subpath);
    }
    public static String getTemporaryPath() {
        return getTemporaryPath(".");
    }
    /**
     * Places temporary paths under the cache directory's tmp folder, or under /tmp when there is
     * no application context.
     */
    public static String getTemporaryPath(String subpath) {
        Context ctx = ContextSolution.getApplicationContext();
        if (null != ctx) {
            return normalizePath(ctx.getCacheDir().getPath() + "/tmp/" + subpath);
        } else {
            return normalizePath("/tmp/" + subpath);
        }
    }
}
