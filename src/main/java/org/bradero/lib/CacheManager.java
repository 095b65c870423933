/*
 * Keeps the "DW" cache directory under a size cap by deleting its least recently modified files
 * first. The constructor creates the directory and starts a background-priority HandlerThread. It
 * then posts a BackgroundWorker that first runs after five minutes and reposts itself every
 * minute. Each run totals the size of the whole directory tree. If the total is at or over
 * 150,000,000 bytes, it flattens every file in the tree, sorts them oldest first and deletes them
 * until the total falls below the cap.
 */
package org.bradero.lib;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.format.DateUtils;
import android.util.Log;

import com.bradero.game.BuildConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class CacheManager
{
    /**
     * Static and resolved once when the class loads, so every CacheManager instance trims the same
     * directory.
     */
    private static final File cacheDir = new File(SystemInfo.getCacheDir(), "DW");

    private HandlerThread workerThread;
    private Handler handler;
    private BackgroundWorker worker;

    public CacheManager()
    {
        if(!cacheDir.exists())
        {
            cacheDir.mkdirs();

            Log.w("DW", "Created cache directory " + cacheDir.toString());
        }

        // Each CacheManager starts its own thread. The handler built on its looper runs the worker
        // and the delayed reposts.
        workerThread = new HandlerThread("CacheManagerWorker", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();

        handler = new Handler(workerThread.getLooper());
        worker  = new BackgroundWorker(cacheDir, handler);

        // Take first turn after 5 minutes
        handler.postDelayed(worker, DateUtils.MINUTE_IN_MILLIS * 5);
    }

    /**
     * Static, so it holds no reference to the CacheManager. It keeps only the directory and the
     * handler it reposts itself on.
     */
    private static class BackgroundWorker implements Runnable
    {
        private File dir;
        private Handler handler;
        private Thread thread;

        BackgroundWorker(File dir, Handler handler)
        {
            this.dir = dir;
            this.handler = handler;
        }

        @Override
        public void run()
        {
            thread = Thread.currentThread();

            // 150 * 1000 * 1000 = 150,000,000 stays below the int limit of about 2.147e9, so it is
            // computed as an int without overflow and widened to long.
            CacheManager.trimCache(this.dir, 150 * 1000 * 1000);

            // Reposting stops only when the worker thread has been interrupted. Otherwise the next
            // trim runs one minute after this one finishes.
            if(!thread.isInterrupted())
                handler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
        }
    }

    static void trimCache(File dir, long maxDirSize)
    {
        evictOldest(dir, maxDirSize);
    }

    private static void evictOldest(File dir, long maxDirSize)
    {
        long dirSize = sizeOf(dir, true);

        // The check is strict, so a directory of exactly 150,000,000 bytes is still trimmed.
        if (dirSize < maxDirSize)
            return;

        File[] files = sortedFiles(dir);

        if (files == null)
            return;

        long freedSpace = 0;

        for (File file : files)
        {
            // The length is read before deleting, because a deleted file would report a length of
            // 0.
            freedSpace += file.length();

            file.delete();

            if(BuildConfig.IS_DEBUG)
                Log.i("DW", "CacheManager: deleted " + file.toString());

            // Example: dirSize 160M with oldest files of 4M and 7M. After the first, 156M is not
            // below 150M. After the second, 149M is, so the loop stops with two files deleted.
            if (dirSize - freedSpace < maxDirSize)
                break;
        }

        if(BuildConfig.IS_DEBUG)
            if (freedSpace > 0)
                Log.d("DW", "CacheManager: freed " + freedSpace + " bytes, " + files.length + " files considered");
    }

    /**
     * With recursive set, it descends into subdirectories and adds only regular-file lengths. A
     * directory that cannot be listed counts as 0.
     */
    private static long sizeOf(File dir, boolean recursive)
    {
        File[] files = dir.listFiles();
        long size = 0;

        if (files == null)
            return 0;

        if (!recursive)
        {
            for(File file : files)
            {
                if(file.isFile())
                    size += file.length();
            }
        }
        else
        {
            for(File file : files)
            {
                if (file.isFile())
                    size += file.length();

                if(file.isDirectory())
                    size += sizeOf(file, recursive);
            }
        }

        return size;
    }

    private static class FileModPair implements Comparable<FileModPair>
    {
        public File file;
        public long modified;

        public FileModPair(File data)
        {
            this.file = data;
            // lastModified is captured once, so the sort compares fixed values even if a file's
            // timestamp changes while sorting.
            this.modified = data.lastModified();
        }

        @Override
        public int compareTo(FileModPair o)
        {
            long val1 = this.modified;
            long val2 = o.modified;

            // Comparing instead of subtracting avoids long overflow and a lossy int cast. Smaller
            // timestamps sort first, so the oldest files come first.
            return val1 == val2 ? 0 : (val1 > val2) ? 1 : -1;
        }
    }

    /**
     * Depth-first. Only regular files are collected, so eviction deletes files and never
     * directories.
     */
    private static ArrayList<FileModPair> collectFiles(File dir)
    {
        ArrayList<FileModPair> files = new ArrayList<>();
        File[] fileList = dir.listFiles();

        if (fileList == null)
            return files;

        for (File file : fileList)
        {
            if (file.isFile())
                files.add(new FileModPair(file));
            else if (file.isDirectory())
                files.addAll(collectFiles(file));
        }

        return files;
    }

    private static File[] sortedFiles(File dir)
    {
        ArrayList<FileModPair> files = collectFiles(dir);
        Collections.sort(files);

        ArrayList<File> sortedFiles = new ArrayList<>();

        for (FileModPair fileModPair : files)
            sortedFiles.add(fileModPair.file);

        return sortedFiles.toArray(new File[0]);
    }
}
