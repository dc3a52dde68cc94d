package com.prirarix.pctool.license.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.login.dto.LicenseApplyDto;
import com.prirarix.pctool.login.util.QrCodeUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Offline licence (the steps below the import and apply dialogs): a licence file must verify with the licence key
 * and name this machine; the application QR code carries this machine's ESN. "wmic" is the test stand-in on PATH
 * (src/test/bin), which reports CPU BFEBFBFF000906EA and mainboard TESTBOARD0001.
 */
class LicenseApplyServiceTest {

    private static final String THIS_MACHINE = "0" + sha256("BFEBFBFF000906EA" + "TESTBOARD0001");

    @Test
    void aLicenceThatDoesNotVerifyOrNamesAnotherMachineIsRefused(@TempDir Path dir) throws Exception {
        // Base64 of one RSA block, wrapped as licence files are, but not made with the licence key
        byte[] block = new byte[256];
        new Random(18).nextBytes(block);
        File lic = dir.resolve("license.lic").toFile();
        Files.writeString(lic.toPath(), Base64.getMimeEncoder().encodeToString(block));
        LicenseApplyService service = new LicenseApplyService();
        assertThrows(GeneralSecurityException.class, () -> service.getLicenseApplyDto(lic));

        LicenseApplyDto other = new LicenseApplyDto();
        other.setEsn("0" + sha256("another machine"));
        PctoolException refused = assertThrows(PctoolException.class, () -> service.validate(other));
        assertEquals("电子序列号不一致，请使用当前电脑申请授权！", refused.getMessage());
    }

    @Test
    void theApplicationQrCodeCarriesThisMachinesEsn() throws Exception {
        LicenseApplyService service = new LicenseApplyService();
        service.postConstruct();
        for (int i = 0; i < 100 && service.getEsnNumber().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(THIS_MACHINE, service.getEsnNumber());

        // what LicenseApplyController.getLicenseApplyDto and LicenseQrcodeController.createQrcode make of the form
        LicenseApplyDto dto = new LicenseApplyDto();
        dto.setCustomerName("ACME");
        dto.setApplyPerson("Li Lei");
        dto.setEsn(service.getEsnNumber());
        dto.setApplyDate(new Date());
        byte[] png = QrCodeUtils.encodeQrCode("http://cloud/anno/lic/index.html?" + dto.toGetParam().replaceAll(" ", "%20"), 400, 400);
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))))).getText();
        assertTrue(scanned.contains("&sn=" + THIS_MACHINE + "&"), scanned);
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
