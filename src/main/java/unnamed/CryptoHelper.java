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

    public CryptoHelper(Context paramContext) {
        this.context = paramContext;
    }

    public static String toHexString(byte[] byteArray) {
        int i;
        String str;
        if (byteArray == null) {
            str = "";
        } else {
            StringBuffer localStringBuffer = new StringBuffer(2 * byteArray.length);
            for (i = 0; i < byteArray.length; ++i)
                localStringBuffer.append("0123456789ABCDEF".charAt(0xF & byteArray[i] >> 4)).append("0123456789ABCDEF".charAt(byteArray[i] & 0xF));
            str = localStringBuffer.toString();
        }
        return str;
    }

    // Reads the 16-byte key from the key file, optionally creating the file when it is missing.
    private byte[] loadKey(Boolean generateKeyFile) throws Exception {
        byte[] localObject;
        FileInputStream localFileInputStream;
        try {
            localFileInputStream = context.openFileInput("lc_file");
        } catch (FileNotFoundException localFileNotFoundException) {
            if (generateKeyFile)
                localFileInputStream = generateKeyFile();
            else
                localFileInputStream = null;
        }
        if (localFileInputStream != null) {
            localObject = new byte[16];
            localFileInputStream.read((byte[]) localObject);
            localFileInputStream.close();
        } else {
            throw new Exception();
        }
        return localObject;
    }

    public static byte[] hexToBytes(String hex) {
        byte[] arrayOfByte = new byte[hex.length() / 2];
        for (int i = 0; i < arrayOfByte.length; ++i)
            arrayOfByte[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16).byteValue();
        return arrayOfByte;
    }

    public final FileInputStream generateKeyFile()
            throws IOException, NoSuchAlgorithmException {
        KeyGenerator localKeyGenerator = KeyGenerator.getInstance("AES");
        SecureRandom localSecureRandom = SecureRandom.getInstance("SHA1PRNG");
        localSecureRandom.setSeed(localSecureRandom.generateSeed(16));
        localKeyGenerator.init(128, localSecureRandom);
        byte[] bytes = localKeyGenerator.generateKey().getEncoded();
        FileOutputStream localFileOutputStream = context.openFileOutput("lc_file", 0);
        try {
            localFileOutputStream.write(bytes);
        } finally {
            localFileOutputStream.close();
        }
        return context.openFileInput("lc_file");
    }

    public final String encrypt(String paramString) {
        String localObject;
        try {
            SecretKeySpec key = new SecretKeySpec(loadKey(Boolean.valueOf(true)), "AES");
            Cipher localCipher = Cipher.getInstance("AES");
            localCipher.init(Cipher.ENCRYPT_MODE, key);
            localObject = toHexString(localCipher.doFinal(paramString.getBytes()));
        } catch (Exception localException) {
            localObject = null;
        }
        return localObject;
    }

    public final String decrypt(String encrypt) {
        String localObject;
        try {
            SecretKeySpec key = new SecretKeySpec(loadKey(Boolean.valueOf(false)), "AES");
            Cipher localCipher = Cipher.getInstance("AES");
            localCipher.init(Cipher.DECRYPT_MODE, key);
            localObject = new String(localCipher.doFinal(hexToBytes(encrypt)));
        } catch (Exception localException) {
            localObject = null;
        }
        return localObject;
    }

}
