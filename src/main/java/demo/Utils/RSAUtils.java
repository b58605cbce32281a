package demo.Utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1Padding with the app's public key. encrypt() seals a text for the server, which
 * opens it with its private key; decrypt() opens what the server encrypted with its private key.
 */
public class RSAUtils {

    /** The app's 2048-bit RSA public key: X.509 SubjectPublicKeyInfo, Base64. */
    public static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5bEeyUZ+sSWuDElX+kz0" +
            "2mbQxfAK2k9UKOGmLWjUbLXl+jVFBN14kWQvBarQFutp74pAUxNWv6Ztw4PMnuxj" +
            "hgRosQevcedjhRSd7o87qpc8nCV0Dj85x4UcQbmhTqkVqAZidq3pZ/vw8OMr/xtE" +
            "RWoH0peK64z+74ijz3xNMsT9mHE7t1GcanenTAQvSup/ACGuLXIZLg/UeRf5kPWC" +
            "7xKdwsNm0RzwpA77DKRbUsypuiudQ2at7AqwNwiUyeifJfDTvUFgvn3NCEjX6f+3" +
            "J6C2O5VUooIsc3uLXOlpVf+rhaxcXC3Qwyxl9yuAQLt4iSsPcAHDLnbF5LGH1LM9" +
            "zQIDAQAB";

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey());
        byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, publicKey());
        byte[] out = cipher.doFinal(Base64.decode(base64, Base64.NO_WRAP));
        return new String(out, StandardCharsets.UTF_8);
    }

    private static PublicKey publicKey() throws Exception {
        byte[] der = Base64.decode(PUBLIC_KEY, Base64.NO_WRAP);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }
}
