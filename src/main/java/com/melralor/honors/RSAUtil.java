/*
 * Turns a Base64 X.509 public key string into an RSA PublicKey and checks SHA256withRSA/PSS
 * signatures over text with that key. Both methods catch every exception and log it, then return
 * their starting value, null or false, so a caller cannot tell a malformed key or signature from a
 * failed check.
 */
package com.melralor.honors;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class RSAUtil
{
    public static PublicKey getPublicKey(String publicKeyStr) {
        PublicKey publicKey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] keyBytes = Base64.decode(publicKeyStr.getBytes(), Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            publicKey = keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            Log.e("TAG", "Exception: ", e);
        }
        // Stays null when the string is not Base64 or not an X.509 RSA key.
        return publicKey;
    }


    public static boolean verify(String content, PublicKey publicKey, String sign) {
        boolean verify = false;
        try {
            // Rebuilds the key through an RSA KeyFactory from its encoded form, so a key of
            // another algorithm fails here and the method returns false.
            byte[] encodedPublicKey = publicKey.getEncoded();
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey key = keyFactory.generatePublic(x509EncodedKeySpec);
            String algorithms = "SHA256withRSA/PSS";
            Signature signature = Signature.getInstance(algorithms);
            signature.initVerify(key);
            // Appending "" turns a null content into the text "null" before its bytes are signed;
            // the bytes use the platform default charset.
            signature.update((content + "").getBytes());
            verify = signature.verify(Base64.decode(sign.getBytes(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("TAG", "Exception: ", e);
        }
        return verify;
    }



}
