/*
 * Shared helpers for the SDK. readFile and writeFile handle whole UTF-8 files in app-private
 * storage, encrypt and decrypt convert strings to and from a Base64 AES-CBC form, and two methods
 * forward log lines. JBCPScanService reads stored event definitions with readFile followed by
 * decrypt. Both return null on failure, so one null test covers both steps. encrypt and decrypt
 * share the key from key() and the layout of a 16-byte IV followed by the ciphertext.
 */
package com.galdelia.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SDK内部の共通処理: アプリ領域のファイル読み書き、保存データの暗号化、ログ出力。
 */
public class Util {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SEED = "com.galdelia.storage";
    private static final int IV_LENGTH = 16;

    /**
     * アプリ領域のファイルを読み込みます。
     * @return 内容。ファイルが無い、または読めない場合null
     */
    public static String readFile(Context context, String fileName) {
        // A missing file raises FileNotFoundException, an IOException, so it also yields null.
        // Reading goes in 4096-byte chunks until read returns -1.
        try (FileInputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * アプリ領域のファイルへ書き込みます(上書き)。
     */
    public static boolean writeFile(Context context, String data, String fileName) {
        // MODE_PRIVATE replaces any existing content. Null data throws NullPointerException rather
        // than returning false.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e("Util", "writeFile " + fileName, e);
            return false;
        }
    }

    /**
     * 文字列をAESで暗号化し、IVを先頭に付けてBase64にします。
     * @return 暗号文。nullや失敗時はnull
     */
    public static String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV per call makes equal plaintexts encrypt differently. decrypt
            // recovers the IV from the first 16 bytes.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // For example, 5 plaintext bytes pad to one 16-byte block. With the IV that makes 32
            // bytes, which encode as 44 Base64 characters.
            byte[] all = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, all, 0, IV_LENGTH);
            System.arraycopy(body, 0, all, IV_LENGTH, body.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.e("Util", "encrypt", e);
            return null;
        }
    }

    /**
     * encryptの逆変換です。
     * @return 平文。nullや壊れたデータはnull
     */
    public static String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] all = Base64.decode(encrypted, Base64.NO_WRAP);
            // Sixteen bytes or fewer leave no ciphertext after the IV. A wrong key or damaged
            // padding throws a GeneralSecurityException, and invalid Base64 throws
            // IllegalArgumentException; both are caught below and return null.
            if (all.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, IV_LENGTH));
            byte[] body = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            return new String(body, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        // SHA-256 gives 32 bytes; the first 16 form an AES-128 key. It is recomputed on each call
        // and comes out the same each time.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    public static void logD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logV(String tag, String message) {
        Log.v(tag, message);
    }
}
