package demo.Utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding for the game API's request and answer bodies. The AES key is the first 16
 * bytes of the key string's UTF-8; text is UTF-8; the ciphertext travels as Base64 without line
 * breaks.
 */
public class AESUtils {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encrypt(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec(key));
        byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String base64) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keySpec(key));
        byte[] out = cipher.doFinal(Base64.decode(base64, Base64.NO_WRAP));
        return new String(out, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec keySpec(String key) {
        return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), 0, 16, "AES");
    }
}
