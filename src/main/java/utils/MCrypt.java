/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding. The key and the IV are built
 * once per instance from two fixed 16-character strings, giving a 128-bit key. encrypt returns raw
 * ciphertext bytes and bytesToHex turns them into lower-case hex. decrypt takes that hex form,
 * trims it and returns the plaintext bytes.
 */
package utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The wire encryption of the messages and the pin files: AES/CBC/PKCS5Padding with one key and one IV,
 * carried as lower-case hex.
 */
public class MCrypt {

    private static final String KEY = "q7Rt2WpX9vLm4KsB";
    private static final String IV = "Hd8nZ3cF6yJe1TgA";

    private final SecretKeySpec keySpec;
    private final IvParameterSpec ivSpec;

    public MCrypt() {
        keySpec = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES");
        ivSpec = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] encrypt(String text) throws Exception {
        // A new Cipher is made on every call, because a Cipher instance keeps state between init
        // and doFinal.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] decrypt(String code) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        // A wrong key, a changed ciphertext or a length that is not a multiple of 16 bytes makes
        // doFinal throw.
        return cipher.doFinal(hexToBytes(code.trim()));
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift handles negative bytes: for (byte) 0xA0, b >> 4 is -6, and &
            // 0xF turns that into 10, which prints as 'a'. So 0xA0 becomes "a0".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static byte[] hexToBytes(String str) throws Exception {
        // An odd length is rejected before any parsing, because each byte needs exactly two
        // digits.
        if (str.length() % 2 != 0) {
            throw new Exception("Odd hex length");
        }
        byte[] buffer = new byte[str.length() / 2];
        for (int i = 0; i < buffer.length; i++) {
            int hi = Character.digit(str.charAt(2 * i), 16);
            int lo = Character.digit(str.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for any character that is not a hex digit. Upper-case
            // digits are accepted too.
            if (hi < 0 || lo < 0) {
                throw new Exception("Not a hex string");
            }
            buffer[i] = (byte) ((hi << 4) | lo);
        }
        return buffer;
    }
}
