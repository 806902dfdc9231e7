/*
 * File helpers built around the app cache directory: getCacheFile resolves it, and temp-file
 * creation and old-file cleanup both use it. Other methods copy files and streams, read and write
 * text files, and find a picture location. Most methods report failure with null, false or 0; the
 * copy methods throw IOException instead.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;

public abstract class FileUtils {
    /**
     * Deletes regular files, never subdirectories, last modified at or before now - minAgeSeconds.
     * With minAgeSeconds 3600 and now 10000, anything modified at second 6400 or earlier goes. If
     * minAgeSeconds is 0 or less, every file qualifies; a positive limit stops after that many
     * deletions.
     */
    public static int deleteOldCacheFiles(Context context, String path, int minAgeSeconds, int limit) {
        File cache = getCacheFile(context, path);
        if(cache != null && cache.isDirectory()) {
            int deleted = 0;
            int nowSeconds = (int) ((new Date()).getTime()/1000);

            for(File file : cache.listFiles())
                if(minAgeSeconds <= 0 || (int) ((new Date(file.lastModified())).getTime()/1000) <= nowSeconds-minAgeSeconds) {
                    if(!file.isDirectory())
                        if(file.delete())
                            ++deleted;

                    if(limit > 0 && deleted == limit) break;
                }

            return deleted;
        } else {
            return 0;
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        try(FileInputStream inputStream = new FileInputStream(source);
            FileOutputStream outputStream = new FileOutputStream(target)) {
            FileChannel src = inputStream.getChannel();
            FileChannel dst = outputStream.getChannel();
            // Sends the whole source in one transferTo call. Both streams are closed, and the
            // target is truncated when opened.
            src.transferTo(0, src.size(), dst);
        }
    }

    /**
     * Only the source is closed; the caller's stream stays open and is not flushed here.
     */
    public static void copyFileToStream(File source, OutputStream outputStream) throws IOException {
        try(FileInputStream fs = new FileInputStream(source)) {
            byte[] buffer = new byte[8192];
            int length;

            while((length = fs.read(buffer)) > 0)
                outputStream.write(buffer, 0, length);
        }
    }

    /**
     * Neither stream is closed; the caller owns both.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        int n;
        byte[] barray = new byte[1024];

        while((n = is.read(barray)) != -1)
            os.write(barray, 0, n);
    }

    public static File getPublicPictureFile(Context context, String fileName, boolean deleteExisting) {
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)) return null;

        File listDirectory;
        // From API 29 the folder sits in the app's own external pictures directory; before that,
        // at the root of external storage.
        if(Build.VERSION.SDK_INT >= 29)
            listDirectory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Picturebox");
        else
            listDirectory = new File(Environment.getExternalStorageDirectory(), "Picturebox");

        if(!listDirectory.exists() && !listDirectory.mkdirs()) {
            return null;
        } else {
            File file = new File(listDirectory, fileName);
            // Only the path is returned; the file itself is not created.
            if(deleteExisting && file.exists())
                file.delete();

            return file;
        }
    }

    public static File getCacheFile(Context context, String subDirectoryName) {
        String path = null;

        // External cache is preferred when storage is mounted; otherwise the internal cache is
        // used. The subdirectory is not created here.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File cacheDir = context.getExternalCacheDir();

            if(cacheDir != null)
                path = cacheDir.getPath();
        }

        if(TextUtils.isEmpty(path)) {
            File cacheDir = context.getCacheDir();
            if(cacheDir != null)
                path = cacheDir.getPath();
        }

        if(subDirectoryName != null && !subDirectoryName.isEmpty())
            path += File.separator + subDirectoryName;

        return path != null ? new File(path) : null;
    }

    /**
     * Returns the text after the last dot: "a.tar.gz" gives "gz" and "name." gives "". No dot
     * gives null.
     */
    public static String getFileExtension(String fileName) {
        int dotPosition = fileName.lastIndexOf(".");
        if(dotPosition == -1)
            return null;

        return fileName.substring(dotPosition+1);
    }

    public static String readFileToString(File file) {
        String line;
        StringBuilder stringBuilder = new StringBuilder();

        try(BufferedReader reader = new BufferedReader(new FileReader(file.getPath()))) {
            // readLine drops line terminators, so "a\nb" comes back as "ab".
            while((line = reader.readLine()) != null)
                stringBuilder.append(line);
        } catch(IOException e) {
            e.printStackTrace();
            return null;
        }

        return stringBuilder.toString();
    }

    public static File createTempFile(Context context, String subDirectoryName, String suffix) {
        return createTempFileIn(context, subDirectoryName, null, suffix);
    }

    public static File createTempFileIn(Context context, String subDirectoryName, String prefix, String suffix) {
        try {
            // A random 10-character prefix meets File.createTempFile's 3-character minimum.
            if(prefix == null)
                prefix = AppUtils.randomAlphanumeric(10);

            File cacheFile = null;

            if(subDirectoryName != null && !subDirectoryName.isEmpty()) {
                cacheFile = getCacheFile(context, subDirectoryName);
                if(cacheFile != null && !cacheFile.exists())
                    cacheFile.mkdirs();
            }

            // "tmp" becomes ".tmp". A null suffix lets File.createTempFile use its default ".tmp".
            if(suffix != null && !suffix.isEmpty())
                suffix = "." + suffix;

            // A null directory, when no subdirectory is named, puts the file in the system temp
            // directory.
            return File.createTempFile(prefix, suffix, cacheFile);
        } catch(IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeStringToFile(File file, String string, boolean append) {
        try {
            // Creates missing parent directories and an empty file before writing. append picks
            // appending over overwriting.
            if(!file.exists()) {
                File parentDirectory = file.getParentFile();
                if(!parentDirectory.exists())
                    parentDirectory.mkdirs();
                file.createNewFile();
            }

            if(file.exists()) {
                try(BufferedWriter writer = new BufferedWriter(new FileWriter(file.getPath(), append))) {
                    writer.write(string);
                }
                return true;
            }
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }
}
