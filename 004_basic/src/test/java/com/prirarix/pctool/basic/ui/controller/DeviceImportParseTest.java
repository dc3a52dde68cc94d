package com.prirarix.pctool.basic.ui.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.enums.DeviceType;
import com.prirarix.pctool.common.exception.PctoolException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * The batch import of the add-device dialog: the rows of the shipped device_template.xls (or a RIIP
 * export) read by DeviceImportController the way its import button does, minus the file dialog.
 */
class DeviceImportParseTest {

    private final DeviceImportController controller = new DeviceImportController();

    @Test
    void templateRowsBecomeDevicesAndBadRowsAreReported() throws Exception {
        byte[] xls = sheet(false, new Object[][] {
                {"核心", "192.168.1.1", "SSH", 22, "admin", "pw", "", "en", "", "prirarix_S", "交换机", "RG-S5750", "SN1"},
                {"坏地址", "192.168.1.300", "telnet", 23},
                {"出口", "192.168.1.4", "telnet", 23, "", "", "", "", "utf-8", "", "墙"},
                {},
                {"编码", "192.168.1.6", "telnet", 23, "", "", "", "", "big5"}});

        List<Device> devices = parse(xls);

        assertEquals(2, devices.size());
        Device core = devices.get(0);
        assertEquals("ssh", core.getProtocol());
        assertEquals(22, core.getPort());
        assertEquals("gbk", core.getEncoding());
        assertEquals(DeviceType.SWITCHER, core.getType());
        assertEquals("prirarix_S", core.getPluginId());
        assertEquals("SN1", core.getSerialNumber());
        Device gateway = devices.get(1);
        assertEquals(DeviceType.UNKNOWN, gateway.getType());
        assertEquals(List.of(gateway.getId()), field("typeErrorList"));
        List<String> errors = field("errorMsgList");
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).contains("192.168.1.300"));
        assertTrue(errors.get(1).contains("192.168.1.6"));
    }

    @Test
    void riipExportHasCustomerAndRegionBeforeTheType() throws Exception {
        byte[] xls = sheet(true, new Object[][] {
                {"r1", "10.1.1.1", "telnet", 23, "", "", "", "", "", "", "客户甲", "区域A", "路由器", "RSR20"}});

        Device device = parse(xls).get(0);

        assertEquals(DeviceType.ROUTER, device.getType());
        assertEquals("RSR20", device.getModel());
    }

    @Test
    void aRowWithoutPortStopsTheImport() throws Exception {
        byte[] xls = sheet(false, new Object[][] {{"a", "10.1.1.2", "telnet"}});

        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> parse(xls));
        assertEquals(PctoolException.class, e.getCause().getClass());
    }

    private List<Device> parse(byte[] xls) throws Exception {
        HSSFSheet sheet = (HSSFSheet) invoke("validateWorkbook", new Class<?>[] {InputStream.class},
                new ByteArrayInputStream(xls));
        boolean riip = (Boolean) invoke("isRiipExcelModel", new Class<?>[] {HSSFSheet.class}, sheet);
        List<Device> devices = new ArrayList<>();
        for (int i = 2; i <= sheet.getLastRowNum(); i++) {
            HSSFRow row = sheet.getRow(i);
            if ((Boolean) invoke("validateRow", new Class<?>[] {HSSFRow.class}, row)) {
                Device device = new Device();
                if ((Boolean) invoke("validateCellValue",
                        new Class<?>[] {HSSFRow.class, Device.class, boolean.class}, row, device, riip)) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    private Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = DeviceImportController.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(controller, args);
    }

    @SuppressWarnings("unchecked")
    private List<String> field(String name) throws Exception {
        java.lang.reflect.Field field = DeviceImportController.class.getDeclaredField(name);
        field.setAccessible(true);
        return (List<String>) field.get(controller);
    }

    /**
     * The shipped template (RIIP exports add "所属客户"/"所属区域" at columns 10 and 11) with the rows.
     */
    private static byte[] sheet(boolean riip, Object[][] rows) throws Exception {
        try (InputStream in = DeviceImportController.class.getResourceAsStream("/device_template.xls");
                HSSFWorkbook workbook = new HSSFWorkbook(in)) {
            HSSFSheet sheet = workbook.getSheetAt(0);
            if (riip) {
                sheet.getRow(1).createCell(10).setCellValue(new HSSFRichTextString("所属客户"));
                sheet.getRow(1).createCell(11).setCellValue(new HSSFRichTextString("所属区域"));
            }
            for (int i = 0; i < rows.length; i++) {
                HSSFRow row = sheet.createRow(2 + i);
                for (int c = 0; c < rows[i].length; c++) {
                    if (rows[i][c] instanceof Integer) {
                        row.createCell(c).setCellValue((Integer) rows[i][c]);
                    } else if (!"".equals(rows[i][c])) {
                        row.createCell(c).setCellValue(new HSSFRichTextString((String) rows[i][c]));
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            return out.toByteArray();
        }
    }
}
