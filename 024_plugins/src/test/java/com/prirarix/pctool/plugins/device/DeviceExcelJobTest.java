package com.prirarix.pctool.plugins.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.plugins.device.controller.jshandler.DeviceJsHandler;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.device.service.DeviceService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Excel export and import. The handlers' first step is the Windows save/open dialog, so the jobs run from the
 * step below it: the file the dialog would return, handed to DeviceService, then confirmImport on the handler.
 */
class DeviceExcelJobTest {

    @TempDir
    Path tmp;

    private static List<Map<String, String>> columns(String... props) {
        List<Map<String, String>> columns = new ArrayList<>();
        for (String prop : props) {
            Map<String, String> column = new HashMap<>();
            column.put("prop", prop);
            column.put("visible", "true");
            columns.add(column);
        }
        return columns;
    }

    @Test
    void exportedDevicesImportIntoAnotherCustomer() throws Exception {
        DeviceJsHandler handler = DeviceTestEnv.make(DeviceJsHandler.class);
        DeviceService service = DeviceTestEnv.make(DeviceService.class);
        Customer from = DeviceListJobTest.addCustomer("Export from");
        Device keyNode = DeviceListJobTest.device(from.getId(), null, "edge-1", "10.1.1.1");
        keyNode.setIsNetNode("是");
        handler.addDeviceOne(keyNode);
        handler.addDeviceOne(DeviceListJobTest.device(from.getId(), null, "edge-2", "10.1.1.2"));
        DeviceDTO query = new DeviceDTO();
        query.setCustomerId(from.getId());
        List<String> ids = handler.getDevice(query).stream().map(DeviceDTO::getId).collect(Collectors.toList());

        File file = tmp.resolve("device.xls").toFile();
        assertTrue(service.exportDeviceToExcel(file, ids,
                columns("name", "ip", "protocol", "port", "type", "model", "serialNumber", "softwareVersion",
                        "groupName", "lastState", "patchVersion", "isUpload")));
        // the columns left out of the export are hidden: hardware version (13), not the serial number (12)
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(file))) {
            assertTrue(workbook.getSheetAt(0).isColumnHidden(13));
            assertFalse(workbook.getSheetAt(0).isColumnHidden(12));
        }

        Customer to = DeviceListJobTest.addCustomer("Import to");
        Map<String, Object> parsed = service.parseExcel(file, to.getId(), null);
        assertEquals("", parsed.get("msg"));
        @SuppressWarnings("unchecked")
        List<DeviceDTO> rows = (List<DeviceDTO>) parsed.get("list");
        assertEquals(Arrays.asList("10.1.1.1", "10.1.1.2"), rows.stream().map(DeviceDTO::getIp).sorted().collect(Collectors.toList()));
        assertEquals("secret", rows.get(0).getPassword());

        assertEquals(2, handler.confirmImport(rows, null));
        query.setCustomerId(to.getId());
        List<DeviceDTO> imported = handler.getDevice(query);
        assertEquals(Arrays.asList("edge-1", "edge-2"), imported.stream().map(DeviceDTO::getName).sorted().collect(Collectors.toList()));
        assertEquals(23, imported.get(0).getPort());
        // the key node column comes back as the device's key node flag
        assertEquals(Arrays.asList("否", "是"), imported.stream().map(DeviceDTO::getIsNetNode).sorted().collect(Collectors.toList()));
    }

    @Test
    void importRejectsRowsThatBreakTheRules() throws Exception {
        DeviceService service = DeviceTestEnv.make(DeviceService.class);
        Customer customer = DeviceListJobTest.addCustomer("Import rules");
        File file = tmp.resolve("import.xls").toFile();
        try (HSSFWorkbook workbook = new HSSFWorkbook(getClass().getResourceAsStream("/template/device_template.xls"));
             OutputStream out = new FileOutputStream(file)) {
            HSSFSheet sheet = workbook.getSheetAt(0);
            row(sheet, 2, "ok", "10.2.0.1", "ssh", "22", "gbk");
            row(sheet, 3, "bad ip", "10.2.0.300", "ssh", "22", "");
            row(sheet, 4, "bad type", "10.2.0.3", "http", "22", "");
            row(sheet, 5, "bad port", "10.2.0.4", "telnet", "23.0", "");
            row(sheet, 6, "bad encoding", "10.2.0.5", "telnet", "23", "latin1");
            workbook.write(out);
        }
        Map<String, Object> parsed = service.parseExcel(file, customer.getId(), null);
        @SuppressWarnings("unchecked")
        List<DeviceDTO> rows = (List<DeviceDTO>) parsed.get("list");
        assertEquals(Arrays.asList("ok"), rows.stream().map(DeviceDTO::getName).collect(Collectors.toList()));
        String msg = (String) parsed.get("msg");
        for (String expected : new String[] {"第2行：IP格式不正确", "第3行：连接方式不正确", "第4行：端口为空或不是数字", "第5行：编码格式错误"}) {
            assertTrue(msg.contains(expected), msg);
        }
    }

    private static void row(HSSFSheet sheet, int index, String name, String ip, String protocol, String port, String encoding) {
        HSSFRow row = sheet.createRow(index);
        row.createCell(0).setCellValue(name);
        row.createCell(1).setCellValue(ip);
        row.createCell(2).setCellValue(protocol);
        row.createCell(3).setCellValue(port);
        row.createCell(8).setCellValue(encoding);
    }
}
