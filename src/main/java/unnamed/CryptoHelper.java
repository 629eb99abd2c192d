/*
 * Encrypts and decrypts strings with an AES key kept in the app-private file lc_file, and carries
 * the ciphertext as uppercase hex. encrypt gets the key through loadKey(true), which calls
 * generateKeyFile to create the key file when it is absent. decrypt uses loadKey(false), so it
 * fails when no key was ever written. Both methods turn any failure into a null return instead of
 * an exception. toHexString and hexToBytes convert the cipher bytes to and from hex around the
 * cipher call.
 */
package unnamed;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoHelper {

    private Context context;

    public CryptoHelper(Context context) {
        this.context = context;
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first, and returns an empty string for
     * a null array. The 0xF mask removes sign extension. Example: byte -91 (0xA5) shifted right by
     * 4 gives -6, masking gives 10, so the output is "A5".
     */
    public static String toHexString(byte[] byteArray) {
        String hex;
        if (byteArray == null) {
            hex = "";
        } else {
            StringBuffer buffer = new StringBuffer(2 * byteArray.length);
            for (int i = 0; i < byteArray.length; ++i)
                buffer.append("0123456789ABCDEF".charAt(0xF & byteArray[i] >> 4)).append("0123456789ABCDEF".charAt(byteArray[i] & 0xF));
            hex = buffer.toString();
        }
        return hex;
    }

    // Reads the 16-byte key from the key file, optionally creating the file when it is missing.
    private byte[] loadKey(Boolean generateKeyFile) throws Exception {
        byte[] key;
        FileInputStream keyInput;
        try {
            // Opens the file from the app's private storage. A missing file raises
            // FileNotFoundException, which leads to the branch below.
            keyInput = context.openFileInput("lc_file");
        } catch (FileNotFoundException e) {
            if (generateKeyFile)
                keyInput = generateKeyFile();
            else
                keyInput = null;
        }
        // A null stream means the file was missing and creation was not requested. The bare
        // Exception is caught by encrypt or decrypt, which then return null.
        if (keyInput != null) {
            key = new byte[16];
            keyInput.read(key);
            keyInput.close();
        } else {
            throw new Exception();
        }
        return key;
    }

    /**
     * Parses each pair of characters as one base-16 byte. An odd trailing character is dropped
     * because the length is halved by integer division. Example: "FF" parses to 255, and byteValue
     * narrows it to -1. A non-hex pair throws NumberFormatException, which decrypt turns into
     * null.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; ++i)
            bytes[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16).byteValue();
        return bytes;
    }

    /**
     * Makes a 128-bit AES key and writes its 16 encoded bytes over any earlier key file. It then
     * returns a new input stream on that file for loadKey to read.
     */
    public final FileInputStream generateKeyFile()
            throws IOException, NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(random.generateSeed(16));
        keyGenerator.init(128, random);
        byte[] bytes = keyGenerator.generateKey().getEncoded();
        FileOutputStream keyOutput = context.openFileOutput("lc_file", Context.MODE_PRIVATE);
        try {
            keyOutput.write(bytes);
        } finally {
            keyOutput.close();
        }
        return context.openFileInput("lc_file");
    }

    public final String encrypt(String plainText) {
        String encrypted;
        try {
            SecretKeySpec key = new SecretKeySpec(loadKey(true), "AES");
            // The transformation "AES" names no mode or padding, so the provider defaults apply.
            // encrypt and decrypt must keep the same string, or ciphertext will not round-trip.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // getBytes here and new String in decrypt both use the platform default charset. A
            // null plainText throws inside the try, so the method returns null.
            encrypted = toHexString(cipher.doFinal(plainText.getBytes()));
        } catch (Exception e) {
            encrypted = null;
        }
        return encrypted;
    }

    public final String decrypt(String cipherText) {
        String decrypted;
        try {
            // Passing false means decrypt never creates a key. A missing key file gives null
            // rather than a new key that could not match the ciphertext.
            SecretKeySpec key = new SecretKeySpec(loadKey(false), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            decrypted = new String(cipher.doFinal(hexToBytes(cipherText)));
        } catch (Exception e) {
            decrypted = null;
        }
        return decrypted;
    }

}
