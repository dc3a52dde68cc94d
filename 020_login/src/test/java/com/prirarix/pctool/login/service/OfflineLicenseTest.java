package com.prirarix.pctool.login.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.login.LocalCloud;
import com.prirarix.pctool.login.dto.LicenseApplyDto;
import com.prirarix.pctool.login.entity.User;
import com.prirarix.pctool.login.i18n.LoginNLSMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Random;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Offline login with a licence file (the step below the file dialog): the licence check stays.
 */
class OfflineLicenseTest {

    @BeforeAll
    static void cloud() throws Exception {
        LocalCloud.start();
    }

    @Test
    void licenceThatDoesNotVerifyIsRefused(@TempDir Path dir) throws Exception {
        // looks like a licence (Base64 of one RSA block, wrapped) but was not made with the licence key
        byte[] block = new byte[256];
        new Random(7).nextBytes(block);
        File lic = dir.resolve("license.lic").toFile();
        Files.writeString(lic.toPath(), Base64.getMimeEncoder().encodeToString(block));

        assertThrows(GeneralSecurityException.class, () -> new LicenseApplyService().getLicenseApplyDto(lic));
    }

    @Test
    void licenceOfAnotherMachineIsRefused() {
        LicenseApplyDto dto = new LicenseApplyDto();
        dto.setEsn("0" + "ab".repeat(32));

        BusinessException e = assertThrows(BusinessException.class, () -> new LicenseApplyService().validate(dto));
        assertEquals(LoginNLSMessage.login_license_error, e.getMessage());
    }

    @Test
    void licenceUserIsFoundByUserNumber() {
        UserService users = ContextInjectionFactory.make(UserService.class, LocalCloud.context);
        User user = new User();
        user.setUserId("LIC-0001");
        user.setUserName("ACME");
        user.setUserType(UserType.PARTENR);
        user.setIsLogin("1");
        users.saveOrUpdateUser(user);

        assertEquals("ACME", users.selectByUserId("LIC-0001").getUserName());
    }
}
