package com.prirarix.pctool.crt.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA encryption with a device's public key (X.509, Base64), as REST devices publish it.
 */
public final class RsaUtils {

    private RsaUtils() {
    }

    /**
     * Encrypts the UTF-8 text with RSA/PKCS#1 v1.5 and returns the cipher text in Base64.
     */
    public static String encryptByPublicKey(String text, String publicKeyBase64) throws GeneralSecurityException {
        byte[] keyBytes = Base64.getMimeDecoder().decode(publicKeyBase64);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
