/*
 * Local file helpers for the library. Most of them work under a root folder "norbetroRoot" inside
 * the app's external files directory, or its cache directory when external storage is unmounted.
 * `getRootDirectory` and `ensureSubDir` build that tree, and `appendFingerprintTemplate` appends
 * records into it. Other methods read files into bytes or text, delete and create paths, checksum
 * file contents, zip and unzip trees, and persist a `HashMap` with Java serialization in
 * app-private storage (`saveMap` writes what `loadMap` reads, by the same name). Errors are
 * handled in three ways: some methods log them and return null, false or an empty value, while
 * `readFileAsString`, `zipFile` and `addToZip` rethrow them unchanged through `sneakyThrow`.
 */
package com.norbetro.ydbleapi.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.norbetro.ydbleapi.protocol.ByteUtils;
import com.norbetro.ydbleapi.protocol.Checksum;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.http.util.EncodingUtils;

public class FileUtils {


    /**
     * Appends `record` to the end of "template.jpeg" in the fingerprint subfolder, so successive
     * calls accumulate records in call order. The folder and file are created on first use. Any
     * exception is logged and swallowed, so callers cannot tell whether the write happened.
     */
    public static void appendFingerprintTemplate(byte[] record, Context ctx) {
        Logger2.getInstance("FileUtils").debug("writeFpTemplateInFileByRdA content:" + ByteUtils.bytesToSpacedHex(record));
        String tempPath = ensureSubDir(ctx, "/fingerprint/");
        String filePath = tempPath + "template.jpeg";
        File file = new File(filePath);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            RandomAccessFile is = new RandomAccessFile(filePath, "rw");
            try {
                // Seeking to the current length positions the write after existing content;
                // without it, the "rw" mode would overwrite from byte 0.
                is.seek(is.length());
                is.write(record);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            Logger2.getInstance("FileUtils").debug("writeFpTemplateInFileByRdA e:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 读取指定目录下的所有文件名称
     *
     * @param dataDir
     * @return
     */
    public static List<String> listFileNames(String dataDir) {
        // Lists only regular files directly inside `dataDir`, not subfolders or their contents. A
        // missing path, a non-directory or an unreadable directory gives an empty list, not null.
        List<String> fileNames = new ArrayList<>();
        File file = new File(dataDir);
        if (!file.exists() || !file.isDirectory()) {
            return fileNames;
        }

        //遍历文件夹中的每个文件
        File[] files = file.listFiles();
        // `listFiles()` can return null on an I/O error even after the directory checks pass.
        if (files == null) {
            return fileNames;
        }

        for (File fileItem : files) {
            if (fileItem.isFile()) { //是个文件
                fileNames.add(fileItem.getName());
            }
        }
        return fileNames;
    }

    /**
     * 在 path 目录下解析文件，文件名带子目录时先创建子目录
     *
     * @param path
     * @return
     */
    public static File resolveFileWithDirs(String path, String fileName) {
        File file = null;
        // Backslashes are normalised so Windows-style names split the same way. For `path` "/x"
        // and name "a\\b\\c.bin", folders /x/a/b are created and /x/a/b/c.bin is returned. Only
        // folders are created here, never the file itself.
        fileName = fileName.replace("\\", "/");
        String[] strs = fileName.split("/");
        File dirFile = new File(path);
        if (strs.length > 1) {//文件包含文件夹
            for (int i = 0; i < strs.length - 1; i++) {
                String dir = strs[i];
                dirFile = new File(dirFile, dir);
            }
            //创建文件夹
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            String fileStr = strs[strs.length - 1];
            file = new File(dirFile, fileStr);
        } else {//文件就不带文件夹
            file = new File(dirFile, fileName);
        }
        return file;
    }

    /**
     * 获取外部存储的应用目录，不可用时返回缓存目录
     *
     * @param context
     * @return
     */
    public static String getExternalOrCacheDir(Context context) {
        // Falls back to the internal cache directory when storage is unmounted or
        // `getExternalFilesDir` returns null.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File outFile = context.getExternalFilesDir(null);
            if (outFile != null) {
                return outFile.getAbsolutePath();
            }
        }
        return context.getCacheDir().getAbsolutePath();
    }


    /**
     * 读取文件内容为二进制
     *
     * @param path
     * @return
     */
    public static byte[] readFileToBytes(String path) {
        // A missing file has length 0. Opening it then throws `FileNotFoundException`, which is
        // caught, and null is returned because the buffer was never allocated.
        long fileSize;
        File file = new File(path);
        fileSize = file.length();
        // Files over `Integer.MAX_VALUE` bytes cannot fit one array, so null is returned.
        if (fileSize > Integer.MAX_VALUE) {
            System.out.println("file too big...");
            return null;
        }

        FileInputStream fi = null;
        byte[] buffer = null;
        try {
            fi = new FileInputStream(file);
            buffer = new byte[(int) fileSize];
            int offset = 0;
            int numRead = 0;
            // `read` can return fewer bytes than asked, so it loops until the buffer is full or
            // end of stream.
            while (offset < buffer.length
                    && (numRead = fi.read(buffer, offset, buffer.length - offset)) >= 0) {
                offset += numRead;
            }
            // 确保所有数据均被读取
            if (offset != buffer.length) {
                throw new IOException("Could not completely read file "
                        + file.getName());
            }
            fi.close();
            return buffer;
        } catch (Exception e) {
            Logger2.getInstance("FileUtils").debug("toByteArray0 e:" + e.toString());
        } finally {
            closeQuietly(fi);
        }
        // Reached only after an exception. If the failure came after allocation, such as the
        // short-read check, the full-size, partly filled buffer is still returned rather than
        // null.
        return buffer;
    }

    /**
     * 以 UTF-8 读取文件内容为字符串
     *
     * @param path
     * @return
     */
    public static String readFileAsString(String path) {
        // Sizes the buffer from `available()` and reads once, then decodes as UTF-8. Any error is
        // rethrown unchanged via `sneakyThrow`, including checked ones like
        // `FileNotFoundException`, though none are declared.
        try {
            File file = new File(path);
            FileInputStream fin = new FileInputStream(file);
            byte[] buffer = new byte[fin.available()];
            fin.read(buffer);
            String res = EncodingUtils.getString(buffer, "UTF-8");
            fin.close();
            return res;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * 删除文件
     *
     * @param path
     */
    public static void deleteFile(String path) {
        // The result of `delete()` is ignored. Non-empty directories are not removed, since
        // `File.delete` fails on them.
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 创建目录：父目录不存在时先处理父目录，否则以 path 创建目录
     *
     * @param path
     * @return
     */
    public static File createParentDirs(String path) {
        File file = new File(path);
        // Missing ancestors are created first through recursion, then path itself.
        // A path with no parent component throws NullPointerException here.
        if (!file.getParentFile().exists()) {
            createParentDirs(file.getParentFile().getPath());
        }
        // `mkdirs` returns false if creation fails, but the `File` is returned either way.
        file.mkdirs();
        return file;
    }

    /**
     * 文件是否存在
     *
     * @param file
     * @return
     */
    public static boolean fileExists(File file) {
        return file.exists();
    }

    /**
     * 将文件转换成字节流
     *
     * @param file
     * @return byte[]
     */
    public static byte[] readFile(File file) {
        // Reads in 4096-byte chunks into a growing buffer. Returns null for a null argument or any
        // `IOException`, such as a missing file. `fileChecksum` relies on that null.
        if (file == null) {
            return null;
        }
        FileInputStream in = null;
        ByteArrayOutputStream out;
        try {
            in = new FileInputStream(file);
            out = new ByteArrayOutputStream(
                    4096);
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1)
                out.write(b, 0, n);
            in.close();
            out.close();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
        return null;
    }

    /**
     * 读取文件内容为字节数组，失败时返回 null
     *
     * @param filename
     * @return
     */
    public static byte[] toByteArray(String filename) {

        // Reads the whole file in 1 KB chunks. Errors are logged through `java.util.logging`, and
        // null is returned if opening or reading fails.
        File f = new File(filename);
        byte[] data = null;
        FileInputStream in = null;
        ByteArrayOutputStream bos = null;
        try {
            in = new FileInputStream(f);
            bos = new ByteArrayOutputStream();
            int buf_size = 1024;
            byte[] buffer = new byte[buf_size];
            int len;
            while (-1 != (len = in.read(buffer))) {
                bos.write(buffer, 0, len);
            }
            data = bos.toByteArray();
        } catch (IOException e) {
            Logger.getLogger("FileUtils").log(Level.SEVERE, null, e);
        } finally {
            // The nested `finally` closes the input stream even if closing the output stream
            // throws.
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                Logger.getLogger("FileUtils").log(Level.SEVERE, null, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Logger.getLogger("FileUtils").log(Level.SEVERE, null, e);
                    }
                }
            }
        }
        return data;
    }




    /**
     * Writes `filePath` (a file or a folder tree) into a new archive at `filePathName`, replacing
     * any existing file there. Any failure is rethrown unchanged via `sneakyThrow` after the
     * stream is closed quietly.
     */
    public static void zipFile(String filePath, String filePathName) {
        ZipOutputStream zipOutputStream = null;
        try {
            zipOutputStream = new ZipOutputStream(new FileOutputStream(filePathName));
            File temp = new File(filePath);
            Logger2.getInstance("FileUtils").info("---->"+temp.getParent()+"==="+temp.getAbsolutePath());
            // Splitting into parent folder and name makes the top-level entry just the name, so a
            // single file /a/log.txt is stored as "log.txt".
            addToZip(temp.getParent() + File.separator, temp.getName(), zipOutputStream);
            zipOutputStream.finish();
            zipOutputStream.close();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        } finally {
            closeQuietly(zipOutputStream);
        }

    }

    /**
     * Recursively adds `folderString + fileString`. Each file entry is named only by `fileString`,
     * its own name, so files from nested folders are stored flat. Zipping /a/logs holding x.txt
     * and sub/y.txt gives entries "x.txt" and "y.txt". An empty folder becomes a single entry of
     * its name plus a separator.
     */
    private static void addToZip(String folderString, String fileString, ZipOutputStream zipOutputStream) {
        try {
            Logger2.getInstance("FileUtils").info("folderString:"+folderString+"\nfileString:"+fileString+"\n==========================");
            if(zipOutputStream == null){
                return;
            }
            File folder = new File(folderString + fileString);
            if (folder.isFile()) {
                ZipEntry zipEntry = new ZipEntry(fileString);
                FileInputStream inputStream = new FileInputStream(folder);
                try {
                    zipOutputStream.putNextEntry(zipEntry);
                    int len ;
                    byte[] buffer = new byte[4096] ;
                    while((len = inputStream.read(buffer)) != -1){
                        zipOutputStream.write(buffer, 0, len);
                    }
                    zipOutputStream.closeEntry();
                } finally {
                    inputStream.close();
                }
            } else {
                // `list()` returns null for a missing path, which makes the next line throw
                // `NullPointerException`. That exception is then rethrown by the catch below.
                String fileList[] = folder.list();
                if (fileList.length <= 0) {
                    zipOutputStream.putNextEntry(new ZipEntry(fileString + File.separator));
                    zipOutputStream.closeEntry();
                }

                for (int i = 0; i < fileList.length; i++) {
                    addToZip(folderString + fileString + "/", fileList[i], zipOutputStream);
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }


    }
    /**
     * Extracts every entry of `zipFile` under `filePath`. It returns false on the first failure,
     * leaving already-extracted files in place, and returns true only after all entries are
     * written and the archive closes.
     */
    public static boolean unzip(String zipFile,String filePath){
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipFile);
        } catch (IOException e1) {
            Logger2.getInstance("FileUtils").info("upZip file ---->e: "+e1);
            e1.printStackTrace();
            return false;
        }
        Enumeration<? extends ZipEntry> entries =  zip.entries();
        File f = null;
        byte[] buffer = new byte[1024];
        OutputStream os = null;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        while(entries.hasMoreElements()){
            ZipEntry entry = (ZipEntry) entries.nextElement();
            if(entry.isDirectory()){
                // Directory entries are joined by plain string concatenation, so `filePath` needs
                // a trailing separator for them to land inside it. `mkdir` creates only the last
                // level.
                String dirPath = filePath + entry.getName();
                dirPath.trim();
                f = new File(dirPath);
                f.mkdir();
            }else{

                // File entries instead go through `resolveFileWithDirs`, which joins with `File`
                // and creates missing parent folders.
                f = resolveFileWithDirs(filePath,entry.getName());
                // 拒绝解压到目标目录之外的条目
                try {
                    // Adding the separator stops a sibling with a shared prefix from passing. For
                    // target "/data/out", a resolved "/data/outside/x" fails because the required
                    // prefix is "/data/out/".
                    if (!f.getCanonicalPath().startsWith(new File(filePath).getCanonicalPath() + File.separator)) {
                        closeQuietly(zip);
                        return false;
                    }
                } catch (IOException e) {
                    closeQuietly(zip);
                    return false;
                }
                try {
                    fos = new FileOutputStream(f);
                } catch (FileNotFoundException e) {
                    closeQuietly(zip);
                    return false;
                }//输出文件
                os = new BufferedOutputStream(fos);
                try {
                    bis = new BufferedInputStream(zip.getInputStream(entry));
                } catch (IOException e) {
                    closeQuietly(os, zip);
                    return  false;
                }

                int c ;

                try {
                    // Copies the entry in 1 KB chunks. Streams are closed per entry because `fos`,
                    // `os` and `bis` are reassigned on the next iteration.
                    while((c = bis.read(buffer,0,1024)) != -1){
                        os.write(buffer,0,c);
                    }

                    bis.close();
                    os.close();
                } catch (IOException e) {
                    closeQuietly(bis, os, zip);
                    return  false;
                }
            }
        }
        try {
            zip.close();
        } catch (IOException e) {
            return  false;
        }
        return true;
    }

    /**
     * 获取文件checksum
     * @param path
     * @return
     */
    public static int fileChecksum(String path) {
        // Returns 0 for an empty path, an unreadable file or an empty file, so 0 does not by
        // itself mean a computed checksum.
        if(TextUtils.isEmpty(path)) return 0;
        File file = new File(path);
        byte[] data = readFile(file);
        if (data == null || data.length == 0) return 0;
        return Checksum.compute(data);
    }

    /**
     * Reads a Java-serialized `HashMap` from app-private storage written by `saveMap` under the
     * same name. Any failure, including a missing file or a class mismatch, silently yields an
     * empty map.
     */
    public static HashMap<?, ?> loadMap(Context context, String name) {
        HashMap<?, ?> newMap = new HashMap<>();
        try {
            FileInputStream fi = context.openFileInput(name);
            ObjectInputStream is = new ObjectInputStream(fi);
            newMap = (HashMap) is.readObject();

            is.close();
            fi.close();
        } catch (Exception e) {
        }
        return newMap;
    }

    /**
     * Serializes `map` into app-private storage. `MODE_PRIVATE` replaces any previous content
     * under `name`. Keys and values must be `Serializable`, otherwise the resulting `IOException`
     * is only printed. A null map writes nothing.
     */
    public static void saveMap(Context context, HashMap<?, ?> map, String name) {
        if (map == null) return;
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        try {
            fos = context.openFileOutput(name, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(map);
            os.close();
            fos.close();
            Logger2.getInstance("FileUtils").log("向文件中写入数据");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(os, fos);
        }
    }

    /**
     * Returns the root path with a trailing slash. `mkdir` creates only the last level, relying on
     * the base directory from `getExternalOrCacheDir` already existing.
     */
    public static String getRootDirectory(Context ctx) {
        String norbetroRootDir = getExternalOrCacheDir(ctx) + "/norbetroRoot/";
        File norbetroData = new File(norbetroRootDir);
        if (!norbetroData.exists()) {
            norbetroData.mkdir();
        }
        return norbetroRootDir;
    }

    public static String ensureSubDir(Context ctx, String type) {
        // `type` is appended verbatim, so callers pass it with slashes (for example
        // "/fingerprint/") and get a path ending in a slash.
        String fileSubDir = FileUtils.getRootDirectory(ctx) + type;
        File file = new File(fileSubDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return fileSubDir;
    }

    /**
     * Null entries are skipped and only `IOException` from `close` is swallowed. Other runtime
     * exceptions still propagate and stop later closeables from being closed.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 不声明受检异常地重新抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because generic casts are erased, any throwable, checked or not, leaves here unchanged
        // without a `throws` clause. The `RuntimeException` return type lets callers write `throw
        // sneakyThrow(th)` so the compiler sees the branch end.
        throw (T) thrown;
    }
}
