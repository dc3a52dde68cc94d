package com.prirarix.pctool.framework.util.codec;

import com.prirarix.pctool.framework.util.properties.PropertiesUtils;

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
 * RSA 解密工具：密文由服务端私钥加密（RSA/ECB/PKCS1Padding，Base64 编码，可分块），用配置的公钥解密为 UTF-8 文本。
 * 公钥（X.509，Base64）由配置项 pctool-cloud.publickey 给出（见 {@link PropertiesUtils}）。
 */
public final class RsaUtils {

    /**
     * 公钥配置项
     */
    public static final String PUBLIC_KEY_PROPERTY = "pctool-cloud.publickey";

    private static final String ALGORITHM = "RSA";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private RsaUtils() {
    }

    /**
     * 解密
     *
     * @param cipherText Base64 编码的密文
     * @return 明文
     * @throws GeneralSecurityException 未配置公钥或解密失败
     */
    public static String decrypt(String cipherText) throws GeneralSecurityException {
        String key = PropertiesUtils.getString(PUBLIC_KEY_PROPERTY);
        if (key == null || key.trim().isEmpty()) {
            throw new GeneralSecurityException("No RSA public key configured: " + PUBLIC_KEY_PROPERTY);
        }
        PublicKey publicKey = KeyFactory.getInstance(ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(key)));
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
