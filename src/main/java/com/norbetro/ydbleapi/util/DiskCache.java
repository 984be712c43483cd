/*
 * Stores byte arrays and Java-serialized objects as files in one directory, one file per key, and
 * evicts the least recently used files when a count or size limit is exceeded. DiskCache instances
 * are shared through a static map keyed by directory path and process id. Each owns a
 * DiskLruTracker that maps every file to its last-use time and keeps running totals of size and
 * count. Writes go through writeFile, which untracks the old file, rewrites it and tracks it
 * again, evicting older files first; reads go through getBytes, which refreshes the use time.
 * CacheEnvelope can prefix data with a creation time and lifetime so getBytes can drop expired
 * entries.
 */
package com.norbetro.ydbleapi.util;

import android.content.Context;
import android.os.Process;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 在/data/data/packagename/cache文件夹做缓存。使用LRU算法来清除文件
 */
public class DiskCache {
    /**
     * Keyed by absolute path plus "_" and the process id, so each directory gets one shared
     * instance per process.
     */
    private static Map<String, DiskCache> instances = new HashMap<>();
    private DiskCache.DiskLruTracker store;

    private DiskCache(File f, long maxSize, int maxCount) {
        // The directory must exist or be creatable; otherwise construction fails with a
        // RuntimeException.
        if(!f.exists() && !f.mkdirs()) {
            throw new RuntimeException("can\'t make dirs in " + f.getAbsolutePath());
        } else {
            this.store = new DiskCache.DiskLruTracker(f, maxSize, maxCount);
        }
    }

    public static DiskCache open(Context context, String dirName) {
        File f = new File(context.getCacheDir(), dirName);
        // The limits are 50,000,000 bytes and Integer.MAX_VALUE files, so the size limit is the
        // one that normally triggers eviction.
        return getInstance(f, 50000000L, 2147483647);
    }

    private static String processSuffix() {
        return "_" + Process.myPid();
    }

    public boolean remove(String key) {
        // Untracks the key's file, then deletes it; returns false when the file was absent or
        // could not be deleted.
        return this.store.deleteFile(key);
    }

    /**
     * Returns null when the entry is missing or expired, or when deserialization fails; any expiry
     * header has already been stripped by getBytes.
     */
    public Object getObject(String key) {
        byte[] data = this.getBytes(key);
        if(data != null) {
            ByteArrayInputStream bytesIn = null;
            ObjectInputStream objectIn = null;

            Object e;
            try {
                bytesIn = new ByteArrayInputStream(data);
                objectIn = new ObjectInputStream(bytesIn);
                return objectIn.readObject();
            } catch (Exception ex) {
                ex.printStackTrace();
                e = null;
            } finally {
                if(bytesIn != null) {
                    try {
                        bytesIn.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                if(objectIn != null) {
                    try {
                        objectIn.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

            }

            return e;
        } else {
            return null;
        }
    }

    public static DiskCache getInstance(File f, long maxSize, int maxCount) {
        // getAbsoluteFile() concatenates as its path, so this lookup key matches the one stored
        // below.
        String key = f.getAbsoluteFile() + processSuffix();
        DiskCache result = instances.get(key);
        if(result == null) {
            result = new DiskCache(f, maxSize, maxCount);
            instances.put(f.getAbsolutePath() + processSuffix(), result);
        }

        return result;
    }

    public void writeFile(String key, byte[] bytes) {
        File cacheFile = this.store.fileFor(key);
        FileOutputStream fos = null;

        // Untracking first removes the old file's size from the totals before FileOutputStream
        // truncates the file. It also keeps the file out of the map, so trackFile cannot evict it
        // while making room.
        this.store.untrack(cacheFile);
        try {
            fos = new FileOutputStream(cacheFile);
            fos.write(bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // This runs in finally, so even after a failed write the file is tracked at whatever
            // size it now has.
            this.store.trackFile(cacheFile);
        }

    }

    public void putBytes(String key, byte[] data, int expireSecond) {
        // Prefixes the data with a text header holding the current time and expireSecond, which
        // getBytes checks and removes.
        byte[] header = DiskCache.CacheEnvelope.addHeader(expireSecond, data);
        this.writeFile(key, header);
    }

    public byte[] getBytes(String key) {
        RandomAccessFile file = null;
        byte[] bytes = null;

        try {
            // touch marks the file as just used, so each read moves the entry away from eviction.
            File e = this.store.touch(key);
            if(!e.exists()) {
                return null;
            }

            file = new RandomAccessFile(e, "r");
            bytes = new byte[(int)file.length()];
            file.read(bytes);
            // An expired entry is deleted and reported as missing.
            if(DiskCache.CacheEnvelope.isExpired(bytes)) {
                try {
                    file.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }

                this.remove(key);
                return null;
            }

            // Data without a valid header, such as a value written by put, is returned unchanged.
            bytes = DiskCache.CacheEnvelope.stripHeader(bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
            bytes = null;
        } finally {
            if(file != null) {
                try {
                    file.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }

        }

        return bytes;
    }

    public void put(String key, Serializable value) {
        // -1 means no expiry, so the serialized bytes are written without a header.
        this.putWithExpiry(key, value, -1);
    }

    public void putWithExpiry(String key, Serializable value, int expireSecond) {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;

        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(value);
            byte[] e = baos.toByteArray();
            // Any other value adds a header, including 0, with which the entry counts as expired
            // once the clock passes its creation millisecond.
            if(expireSecond != -1) {
                this.putBytes(key, e, expireSecond);
            } else {
                this.writeFile(key, e);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                oos.close();
            } catch (IOException ignored) {
            }

        }

    }

    public void clear() {
        // Deletes every file in the directory and clears the use-time map and the size total.
        this.store.clearAll();
    }

    /**
     * The header is the creation time in milliseconds padded to 13 digits, a '-', the lifetime in
     * seconds and a space, e.g. "1234567890123-60 " placed before the data.
     */
    private static class CacheEnvelope {
        private static byte[] stripHeader(byte[] data) {
            // Skips up to and including the first space, which ends the header.
            return hasHeader(data) ? copyRange(data, indexOf(data, ' ') + 1, data.length):data;
        }

        private static String[] parseHeader(byte[] data) {
            if(hasHeader(data)) {
                int colon = indexOf(data, ' ');
                // Bytes 0-12 hold the time, and the bytes from index 14 up to the first space hold
                // the lifetime, e.g. "1234567890123" and "60".
                String date = new String(copyRange(data, 0, 13));
                String expire = new String(copyRange(data, 14, colon));
                return new String[]{date, expire};
            } else {
                return null;
            }
        }

        private static boolean hasHeader(byte[] data) {
            // Requires more than 15 bytes, a '-' (byte 45) at index 13 and the first space after
            // index 14, so the lifetime has at least one character.
            return data != null && data.length > 15 && data[13] == 45 && indexOf(data, ' ') > 14;
        }

        private static boolean isExpired(byte[] data) {
            String[] parsed = parseHeader(data);
            if(parsed != null && parsed.length == 2) {
                String createTimeText = parsed[0];
                while(createTimeText.startsWith("0")) {
                    createTimeText = createTimeText.substring(1, createTimeText.length());
                }
                long createTime = Long.parseLong(createTimeText);
                long expire = Long.parseLong(parsed[1]);
                long current = System.currentTimeMillis();
                // An entry expires once now exceeds creation time plus lifetime in milliseconds:
                // created at 1234567890123 with 60 seconds, it expires after 1234567950123.
                return current > createTime + 1000L * expire;
            } else {
                // Data with no header never expires.
                return false;
            }
        }

        private static byte[] addHeader(int expireSecond, byte[] data) {
            byte[] header = buildHeader(expireSecond).getBytes();
            byte[] combined = new byte[header.length + data.length];
            System.arraycopy(header, 0, combined, 0, header.length);
            System.arraycopy(data, 0, combined, header.length, data.length);
            return combined;
        }

        private static int indexOf(byte[] source, char target) {
            for(int i = 0; i < source.length; ++i) {
                if(source[i] == target) {
                    return i;
                }
            }

            return -1;
        }

        private static byte[] copyRange(byte[] data, int start, int end) {
            int length = end - start;
            if(length < 0) {
                throw new IllegalArgumentException(start + " > " + end);
            } else {
                byte[] result = new byte[length];
                // When end runs past the data, the copy is shortened and the rest of the result
                // stays zero.
                System.arraycopy(data, start, result, 0, Math.min(data.length - start, length));
                return result;
            }
        }

        private static String buildHeader(int expire) {
            String createTime = "" + System.currentTimeMillis();

            // Padding keeps the '-' at index 13, which hasHeader relies on.
            while(createTime.length() < 13) {
                createTime = "0" + createTime;
            }

            return createTime + "-" + expire + " ";
        }
    }

    public class DiskLruTracker {
        /**
         * Maps each tracked file to its last-use time in milliseconds; evictOldest picks the
         * smallest value.
         */
        private final Map<File, Long> fileTimes = Collections.synchronizedMap(new HashMap<File, Long>());
        protected File dir;
        private final long maxSize;
        private final int maxCount;
        private final AtomicLong totalSize;
        private final AtomicInteger fileCount;

        private DiskLruTracker(File f, long maxSize, int maxCount) {
            this.dir = f;
            this.maxSize = maxSize;
            this.maxCount = maxCount;
            this.totalSize = new AtomicLong();
            this.fileCount = new AtomicInteger();
            // Existing files are counted on a background thread, so the totals right after
            // construction may not yet include them.
            this.scanExisting();
        }

        private boolean deleteFile(String key) {
            File f = this.fileFor(key);
            this.untrack(f);
            return f.delete();
        }

        private void untrack(File f) {
            // Only a tracked file changes the totals, so untracking an unknown file does nothing;
            // the size subtracted is the file's current length.
            if(this.fileTimes.remove(f) != null) {
                this.fileCount.addAndGet(-1);
                this.totalSize.addAndGet(-this.fileSize(f));
            }
        }

        private void scanExisting() {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    File[] files = DiskLruTracker.this.dir.listFiles();
                    if (files != null){
                        int count = 0;
                        int size = 0;
                        for(File f : files) {
                            size = (int)(size + DiskLruTracker.this.fileSize(f));
                            ++count;
                            // Existing files enter the map with their last-modified time as their
                            // last use.
                            DiskLruTracker.this.fileTimes.put(f, f.lastModified());
                        }

                        DiskLruTracker.this.totalSize.addAndGet((long)size);
                        DiskLruTracker.this.fileCount.addAndGet(count);
                    }
                }
            })).start();
        }

        private void trackFile(File f) {
            int count;
            // Evicts the oldest files until one more file fits under maxCount, lowering the size
            // and count total once per eviction.
            for(count = this.fileCount.get(); count + 1 > this.maxCount; count = this.fileCount.addAndGet(-1)) {
                long deletedSize = this.evictOldest();
                this.totalSize.addAndGet(-deletedSize);
            }

            this.fileCount.addAndGet(1);
            long addedSize = this.fileSize(f);

            long deletedSize;
            // Then evicts the oldest files while the new total would pass maxSize, stopping early
            // if no tracked file is left. With maxSize 100, a total of 90 and a 30-byte file,
            // evicting a 25-byte file leaves 65 + 30 = 95 and stops.
            for(long currentSize = this.totalSize.get(); currentSize + addedSize > this.maxSize && !this.fileTimes.isEmpty(); currentSize = this.totalSize.addAndGet(-deletedSize)) {
                deletedSize = this.evictOldest();
            }

            this.totalSize.addAndGet(addedSize);
            long now = System.currentTimeMillis();
            // The file's modification time and its map entry get the same value, so a later
            // directory scan orders it the same way.
            f.setLastModified(now);
            this.fileTimes.put(f, now);
        }

        private long evictOldest() {
            if(this.fileTimes.isEmpty()) {
                return 0L;
            } else {
                File oldest = null;
                Long oldestTime = null;
                Set<Map.Entry<File, Long>> entrySet = this.fileTimes.entrySet();
                // Iterating a synchronizedMap's entry set requires holding its lock; on equal
                // times the first entry seen wins.
                synchronized(this.fileTimes) {
                    for(Map.Entry<File, Long> entry : entrySet) {
                        if(oldest == null) {
                            oldest = entry.getKey();
                            oldestTime = entry.getValue();
                        } else {
                            Long candidateTime = entry.getValue();
                            if(candidateTime.longValue() < oldestTime.longValue()) {
                                oldest = entry.getKey();
                                oldestTime = candidateTime;
                            }
                        }
                    }
                }

                // The size is read before deletion, since File.length returns 0 once the file is
                // gone.
                long deletedSize = this.fileSize(oldest);
                // The entry is removed if the file was deleted or was already missing; the
                // measured size is returned in both cases.
                if(oldest.delete() || !oldest.exists()) {
                    this.fileTimes.remove(oldest);
                }

                return deletedSize;
            }
        }

        private File touch(String key) {
            File f = this.fileFor(key);
            // A missing file is left untracked, but the File is returned anyway so the caller can
            // check exists().
            if(f.exists()) {
                long now = System.currentTimeMillis();
                f.setLastModified(now);
                this.fileTimes.put(f, now);
            }
            return f;
        }

        private File fileFor(String key) {
            // Files are named by the decimal hash of the key, which may be negative, so keys with
            // equal hashCode share one file.
            File f = new File(this.dir, "" + key.hashCode());

            return f;
        }

        private void clearAll() {
            this.fileTimes.clear();
            this.totalSize.set(0L);
            File[] files = this.dir.listFiles();
            if (files != null){
                for(File f : files) {
                    f.delete();
                }
            }

        }

        private long fileSize(File f) {
            return f.length();
        }
    }
}
