/*
 * Names, finds and deletes downloaded update files. A file's name depends only on the URL and
 * version, so a finished download can be found again on a later run.
 */
package com.common.app.aidl;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * 由下载地址和版本号的MD5得到文件名，临时文件以.tmp结尾
     */
    public static String getAppMD5Name(String url, String version, boolean temp) {
        try {
            // Hashes the URL and version joined together, in the platform's default charset. Java
            // platforms must support MD5, so the catch only rethrows the exception unchecked.
            byte[] digest = MessageDigest.getInstance("MD5").digest((url + version).getBytes());
            // Signum 1 keeps the number positive, and %032x pads it to 32 hex digits, so a digest
            // that starts with a zero byte still gives a full-length name.
            return String.format("%032x", new BigInteger(1, digest)) + (temp ? ".tmp" : ".apk");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 文件名已带扩展名，temp不影响路径
     */
    public static String getAppDownloadPath(String folder, String name, boolean temp) {
        return folder + File.separator + name;
    }

    /**
     * 已下载完整的apk路径，不存在时返回null
     */
    public static String makeApkDownloadedPath(String url, String folder, String version) {
        String path = getAppDownloadPath(folder, getAppMD5Name(url, version, false), false);
        return new File(path).exists() ? path : null;
    }

    /**
     * Deletes children depth-first because File.delete fails on a non-empty directory. listFiles
     * returns null for a plain file or an unreadable path, which then gets a single delete
     * attempt.
     */
    public static void deleteDir(String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDir(file.getPath());
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }
}
