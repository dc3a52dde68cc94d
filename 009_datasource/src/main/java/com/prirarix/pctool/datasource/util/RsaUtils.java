package com.prirarix.pctool.datasource.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA 解密工具：密文由私钥加密（RSA/ECB/PKCS1Padding，Base64 编码，可分块），这里用公钥解密为 UTF-8 文本。
 * 只含公钥，不能生成密文。
 */
public class RsaUtils {

    private static final String ALGORITHM = "RSA";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * X.509 编码的 RSA 公钥 (Base64)
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl67ZWBQNJ+sdj3SQwuK0kanblG1RmYC/Mz9+nKuND7yW4HzzF8tfMCB85xHU1H+Ejl35UnqhYPZgGBRe+CkSHhlGTHc2rHonD7bUjPBzdNkQwd2DYflty+4BDqzPxC5OFS4FlusrKcPI04LTZcO9Tc+mhlxpasO28ptaNs+jZPtL67VriWJzROONlvGMa6md440g22DYmU/Zw2HB82IAYruAIDeljDyizTjxc0kDfOc85JTRdp9ZRLNov0EKgl9X/hlVx9q5Aigkia4PTcA1iZndfpWVoqDTiF2b/LMIvvkWQUTVIyryeyAVlV+tMg6IM30uEcW3rLGL1YWLN7j00QIDAQAB";

    private RsaUtils() {
    }

    /**
     * 解密
     *
     * @param cipherText Base64 编码的密文
     * @return 明文
     */
    public static String decrypt(String cipherText) throws GeneralSecurityException {
        PublicKey publicKey = KeyFactory.getInstance(ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        byte[] data = Base64.getMimeDecoder().decode(cipherText);
        // 密文按密钥长度分块
        int blockSize = ((RSAPublicKey) publicKey).getModulus().bitLength() / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.writeBytes(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
