package com.prirarix.pctool.plugins.toolkit;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.plugins.toolkit.util.BatchUpgradeUtils;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The batch software upgrade's templates on the management server (no server here): the device's
 * credentials are encrypted with the server's RSA public key (Base64 of a PKCS#1 key) before a template is saved.
 */
class BatchUpgradeJobTest {

    @Test
    void aCredentialThatCannotBeEncryptedFailsInsteadOfBeingSavedEmpty() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        RSAPublicKey key = (RSAPublicKey) generator.generateKeyPair().getPublic();
        String serverKey = Base64.getEncoder().encodeToString(
                new org.bouncycastle.asn1.pkcs.RSAPublicKey(key.getModulus(), key.getPublicExponent()).getEncoded());
        // a device stored without a super password
        assertThrows(BusinessException.class, () -> BatchUpgradeUtils.publicEncrypt(null, serverKey));
    }
}
