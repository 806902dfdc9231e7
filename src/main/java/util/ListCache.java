package util;

import android.content.Context;

import java.io.File;

import app.util.FileUtils;

/**
 * One text file per name in the "lists" folder of the app cache. It is fresh for the given number
 * of seconds after it was saved.
 */
public class ListCache {

    private final File file;
    private final int seconds;

    public ListCache(Context context, String name, int seconds) {
        this.file = new File(FileUtils.getCacheFile(context, "lists"), name);
        this.seconds = seconds;
    }

    public boolean isFresh() {
        return file.exists() && System.currentTimeMillis() - file.lastModified() < seconds * 1000L;
    }

    public String read() {
        return FileUtils.readFileToString(file);
    }

    public void save(String content) {
        FileUtils.writeStringToFile(file, content, false);
    }

    /**
     * Deletes every cached list whose name starts with the prefix.
     */
    public static void clear(Context context, String prefix) {
        File[] files = FileUtils.getCacheFile(context, "lists").listFiles();
        if (files == null) {
            return;
        }
        for (File cached : files) {
            if (cached.getName().startsWith(prefix)) {
                cached.delete();
            }
        }
    }

}
