package com.prirarix.pctool.login.controller.jshandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.prirarix.pctool.login.LocalCloud;
import com.prirarix.pctool.login.dto.LicenseApplyDto;
import com.prirarix.pctool.login.entity.Region;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Licence application: the form's region list, and the handler puts this machine's ESN into the application and
 * returns it as a QR code of the cloud's application page.
 */
class LoginJsHandlerTest {

    @BeforeAll
    static void cloud() throws Exception {
        LocalCloud.start();
    }

    @Test
    void regionListComesFromTheBundle() throws Exception {
        List<Region> regions = new LoginJsHandler().getRegionData();
        assertEquals(34, regions.size());
        assertEquals("北京市", regions.get(0).getLabel());
    }

    @Test
    void applicationQrCodeCarriesThisMachinesEsn() throws Exception {
        LicenseApplyDto dto = new LicenseApplyDto();
        dto.setCustomerName("ACME");
        dto.setCustomerContactPerson("Li");
        dto.setCustomerContactPhone("0571-8888888");
        dto.setReceiveLicenseEmail("li@acme.example");

        String png = new LoginJsHandler().createQrcode(dto);

        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
                ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png))))))).getText();
        // ESN = '0' + sha256(CPU id + mainboard serial), as the stand-in wmic reports them
        String esn = "0" + DigestUtils.sha256Hex("BFEBFBFF000906EA" + "TESTBOARD0001");
        assertEquals(esn, dto.getEsn());
        assertEquals(LocalCloud.base + "/anno/lic/index.html?" + dto.toGetParam().replace(" ", "%20"), text);
    }
}
