package com.norbetro.ydbleapi.codec;

import com.norbetro.ydbleapi.util.HexUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Digest of a file's content.
 */
public class FileDigest {

    /**
     * @param filePath file to read
     * @return lower-case hex MD5 of the file's content, or "" if the file can't be read
     */
    public static String md5(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return HexUtil.toHex(digest.digest());
        } catch (Exception e) {
            return "";
        }
    }
}
