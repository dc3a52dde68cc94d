package com.prirarix.pctool.plugins.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.plugins.toolkit.handle.AclContentHandle;
import com.prirarix.pctool.plugins.toolkit.handle.AclInformationHandle;
import com.prirarix.pctool.plugins.toolkit.handle.ConfigIndexHandle;
import com.prirarix.pctool.plugins.toolkit.handle.RouteContrastHandle;
import com.prirarix.pctool.plugins.toolkit.handle.SwitchInfoHandle;
import com.prirarix.pctool.plugins.toolkit.handle.VlanTrimToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.ToolkitService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The offline config/log tools, called the way their pages call the handles that
 * ToolkitService registered (the file the open dialog would return is written here). Route contrast and
 * switch info run their TextFSM templates in jython with the bundle's site-packages.
 */
class AnalysisToolsJobTest {

    private static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        ToolkitTestEnv.toolkitService();
        dir = Files.createDirectories(Path.of("analysis"));
    }

    private static <T> T handle(Class<T> type) {
        return type.cast(ToolkitService.HANDLES.stream().filter(type::isInstance).findFirst().orElseThrow());
    }

    private static File write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8).toFile();
    }

    private static String xlsText(File xls) throws Exception {
        try (HSSFWorkbook workbook = new HSSFWorkbook(Files.newInputStream(xls.toPath()));
             ExcelExtractor extractor = new ExcelExtractor(workbook)) {
            return extractor.getText();
        }
    }

    @Test
    void aclCommandsAndAclLogMatch() {
        AclContentHandle acl = handle(AclContentHandle.class);
        String commands = acl.aclFlowCount("tcp", "192.168.1.0 0.0.0.255", "10.1.1.1", "Gi0/1", "Gi0/2");
        assertTrue(commands.contains("10 permit tcp 192.168.1.0 0.0.0.255 host 10.1.1.1"), commands);
        assertTrue(commands.contains("10 permit tcp host 10.1.1.1 192.168.1.0 0.0.0.255"), commands);
        assertTrue(commands.contains("int Gi0/2"), commands);

        String acls = "ip access-list extended web\n 10 permit tcp 192.168.1.0 0.0.0.255 host 10.1.1.1 eq 80\n"
                + " 20 deny ip any any\n";
        String result = acl.aclContent(acls, "tcp", "192.168.1.5", "1234", "10.1.1.1", "80");
        String forward = result.substring(result.indexOf("正向流量匹配:"), result.indexOf("反向流量匹配:"));
        assertTrue(forward.contains("10 permit tcp 192.168.1.0/24 '' host 10.1.1.1 eq 80"), result);
    }

    @Test
    void aclLogMatchesAnyDestinationAndOnlyTheExactHost() {
        String acls = "ip access-list extended web\n 10 permit tcp host 10.1.1.10 any\n"
                + " 20 permit tcp any eq 1234 any\n";
        String result = handle(AclContentHandle.class).aclContent(acls, "tcp", "10.1.1.1", "1234", "10.2.2.2", "80");
        String forward = result.substring(result.indexOf("正向流量匹配:"), result.indexOf("反向流量匹配:"));
        assertTrue(forward.contains("20 permit tcp any eq 1234 any ''"), result);
        assertFalse(forward.contains("10 permit"), result);
    }

    @Test
    void vlanTrimKeepsOnlyLearnedVlansOffTheUplink() throws Exception {
        File log = write("sw1.log", String.join("\n",
                "SW1#show mac-address-table",
                "Vlan        MAC Address          Type     Interface",
                "10         0001.0001.0001   DYNAMIC     GigabitEthernet 0/1",
                "20         0002.0002.0002   DYNAMIC     GigabitEthernet 0/1",
                "30         0003.0003.0003   DYNAMIC     GigabitEthernet 0/2",
                "1          00aa.00aa.00aa   DYNAMIC     GigabitEthernet 0/24",
                "SW1#show arp detail",
                "IP Address       MAC Address     Type     Age(min)  Interface",
                "192.168.1.254    00aa.00aa.00aa  Dynamic  5         VLAN 1 ",
                "SW1#show run",
                "hostname SW1", "!",
                "interface GigabitEthernet 0/1", " switchport mode trunk", "!",
                "interface GigabitEthernet 0/2", " switchport mode trunk", " switchport trunk allowed vlan 2-100", "!",
                "interface GigabitEthernet 0/24", " switchport mode trunk", "!",
                "ip route 0.0.0.0 0.0.0.0 192.168.1.254", "!",
                "SW1#", ""));
        Map<String, String> result = handle(VlanTrimToolkitHandle.class).analyseLog(log.getPath(), "UTF-8");
        String config = result.get("configTxt");
        assertTrue(config.contains("interface GigabitEthernet 0/1\r\nswitchport trunk allowed vlan only 10,20\r\n"), String.valueOf(result));
        assertTrue(config.contains("interface GigabitEthernet 0/2\r\nswitchport trunk allowed vlan only 30\r\n"), config);
        // the uplink (next hop of the default route, through ARP and the MAC table) is left alone
        assertFalse(config.contains("0/24"), config);
        assertTrue(new File(result.get("xlsFile")).isFile());
    }

    @Test
    void configIndexFilterShowsMatchesWithTheirParentAndReplaces() throws Exception {
        File config = write("run.txt", "hostname SW1\r\ninterface GigabitEthernet 0/1\r\n description uplink\r\n"
                + " switchport mode trunk\r\ninterface GigabitEthernet 0/2\r\n description server\r\n"
                + " switchport access vlan 10\r\nend\r\n");
        String result = handle(ConfigIndexHandle.class).filter(config.getPath(), "vlan 10", "vlan 10", "vlan 20");
        assertEquals("interface GigabitEthernet 0/2\n description server\n switchport access vlan 20", result.replace("\r", ""));
    }

    @Test
    void configCompareListsWhatFile2AddsAndRemoves() throws Exception {
        String before = "hostname SW1\r\n!\r\nrouter bgp 100\r\n address-family ipv4\r\n  network 10.1.0.0 mask 255.255.0.0\r\n"
                + " exit-address-family\r\n!\r\nip route 0.0.0.0 0.0.0.0 10.0.0.1\r\n!\r\nend\r\n";
        String after = before.replace("bgp 100", "bgp 200").replace("10.0.0.1\r\n", "10.0.0.1\r\nip route 10.9.0.0 255.255.0.0 10.0.0.2\r\n");
        String result = handle(ConfigIndexHandle.class).contrast(write("cfg1.txt", before).getPath(), write("cfg2.txt", after).getPath());
        String block = "address-family ipv4\n exit-address-family\nnetwork 10.1.0.0 mask 255.255.0.0\n";
        assertEquals("配置2新增配置:\nrouter bgp 200\n" + block + "ip route 10.9.0.0 255.255.0.0 10.0.0.2\n"
                + "配置2删减配置:\nrouter bgp 100\n" + block.trim(), result);
    }

    @Test
    void configCompareListsSecondLevelBlocksWithTheirOwnLines() throws Exception {
        String before = "hostname SW1\r\n!\r\nrouter bgp 100\r\n address-family ipv4\r\n  network 10.1.0.0 mask 255.255.0.0\r\n"
                + " exit-address-family\r\n address-family vpnv4 vrf a\r\n  network 10.7.0.0 mask 255.255.0.0\r\n"
                + " exit-address-family\r\n!\r\nend\r\n";
        String after = before.replace("10.1.0.0", "10.2.0.0").replace(" vrf a\r\n  network 10.7", " vrf b\r\n  network 10.8");
        String result = handle(ConfigIndexHandle.class).contrast(write("cfg3.txt", before).getPath(), write("cfg4.txt", after).getPath());
        String added = result.substring(0, result.indexOf("配置2删减配置:"));
        String removed = result.substring(result.indexOf("配置2删减配置:"));
        // a block only one file has comes with its lines; a block both have shows each file's lines once, in its own section
        assertTrue(added.contains(" address-family vpnv4 vrf b\n  network 10.8.0.0 mask 255.255.0.0"), result);
        assertTrue(removed.contains(" address-family vpnv4 vrf a\n  network 10.7.0.0 mask 255.255.0.0"), result);
        assertTrue(added.contains(" address-family ipv4\n  network 10.2.0.0 mask 255.255.0.0"), result);
        assertTrue(removed.contains(" address-family ipv4\n  network 10.1.0.0 mask 255.255.0.0"), result);
        assertFalse(added.contains("10.1.0.0") || added.contains("10.7.0.0") || removed.contains("10.2.0.0") || removed.contains("10.8.0.0"), result);
    }

    /** An AC's dump with two AMs of one micro-AP slot each; AM-1's map summary lists two MAPs. */
    private static String apDump(String version) {
        StringBuilder dump = new StringBuilder("hostname AC1\r\n!\r\nAC1#show version all slot\r\n");
        for (int am = 1; am <= 2; am++) {
            dump.append("AP(AM-").append(am).append(")'s version:\r\n")
                    .append("  Hardware version    : 1.00\r\n")
                    .append("  Software version    : AP_RGOS 11.9(6)W3B1, Release(1)\r\n")
                    .append("  Serial number       : G1AM000").append(am).append("\r\n")
                    .append("  MAC address         : 0001.0001.000").append(am).append("\r\n")
                    .append("  Product ID          : AM5528\r\n")
                    .append("    Slot 1\r\n")
                    .append("      Hardware version    : 1.00\r\n")
                    .append("      Software version    : AP_RGOS ").append(version).append(", Release(1)\r\n")
                    .append("      Serial number       : G1MP000").append(am).append("\r\n")
                    .append("      MAC address         : 00aa.0000.000").append(am).append("\r\n");
        }
        return dump.append("AC1#show device map summary\r\n")
                .append("AM(AM-1)'s Map Information\r\n")
                .append("10.0.0.2   0001.0001.0001   1   MAP-1   10.0.0.11   00aa.0000.0001   MAP5528   1h   online\r\n")
                .append("10.0.0.2   0001.0001.0001   2   MAP-2   10.0.0.12   00aa.0000.0002   MAP5528   1h   online\r\n")
                .append("AC1#show device map list\r\n")
                .append("  MAP-1   00aa.0000.0001   online\r\n")
                .append("  MAP-2   00aa.0000.0002   online\r\n")
                .append("AC1#").toString();
    }

    @Test
    void apUpgradeComparisonShowsEachAmAndItsMaps() throws Exception {
        Map<String, String> result = handle(AclInformationHandle.class)
                .contrast(write("ac-before.log", apDump("11.9(6)W3B1")).getPath(), write("ac-after.log", apDump("11.9(6)W3B2")).getPath());
        String text = xlsText(new File(result.get("file")));
        // both AMs are compared, and the current version is the one after the upgrade
        assertTrue(line(text, "G1MP0001").endsWith("升级成功\tAP_RGOS 11.9(6)W3B2, Release(1)"), text);
        assertTrue(line(text, "G1MP0002").endsWith("升级成功\tAP_RGOS 11.9(6)W3B2, Release(1)"), text);
        // the map summary of the CRLF dump fills the map sheet, whose AM columns are merged there
        assertTrue(text.contains("MAP-1\t10.0.0.11") && text.contains("MAP-2\t10.0.0.12"), text);
        try (HSSFWorkbook workbook = new HSSFWorkbook(Files.newInputStream(Path.of(result.get("fileBefore"))))) {
            assertEquals(3, workbook.getSheet("极光主机信息").getNumMergedRegions());
            assertEquals(0, workbook.getSheet("智分AP").getNumMergedRegions());
        }
    }

    @Test
    void routeContrastMarksChangedMissingAndNewRoutes() throws Exception {
        String before = "SW1#show ip route\r\n\r\nCodes:  C - Connected, S - Static, O - OSPF\r\n\r\n"
                + "S*    0.0.0.0/0 [1/0] via 10.0.0.1\r\n"
                + "C     10.0.0.0/24 is directly connected, GigabitEthernet 0/1\r\n"
                + "O     172.16.1.0/24 [110/2] via 10.0.0.2, 00:01:02, GigabitEthernet 0/1\r\n"
                + "O     172.16.2.0/24 [110/2] via 10.0.0.2, 00:01:02, GigabitEthernet 0/1\r\nSW1#";
        String after = before.replace("172.16.1.0/24 [110/2]", "172.16.1.0/24 [110/3]")
                .replace("172.16.2.0/24", "172.16.3.0/24");
        Map<String, String> result = handle(RouteContrastHandle.class)
                .contrast(write("before.log", before).getPath(), write("after.log", after).getPath());
        String text = xlsText(new File(result.get("xlsFile")));
        assertTrue(line(text, "0.0.0.0/0").contains("完全匹配"), text);
        assertTrue(line(text, "172.16.1.0/24").contains("差异"), text);
        assertTrue(line(text, "172.16.2.0/24").contains("未匹配"), text);
        assertTrue(line(text, "172.16.3.0/24").startsWith("新增"), text);
    }

    private static String line(String text, String part) {
        return text.lines().filter(l -> l.contains(part)).findFirst().orElse("");
    }

    @Test
    void switchInfoTabulatesInterfacesAndRoutes() throws Exception {
        File log = write("core.log", "CORE#show run\r\nhostname CORE\r\n!\r\ninterface GigabitEthernet 0/1\r\n"
                + " description to-access\r\n no switchport\r\n ip address 10.0.0.254 255.255.255.0\r\n!\r\nend\r\n"
                + "CORE#show ip route\r\n\r\nO     172.16.1.0/24 [110/2] via 10.0.0.2, 00:01:02, GigabitEthernet 0/1\r\nCORE#");
        String xls = handle(SwitchInfoHandle.class).collect(log.getPath());
        String text = xlsText(dir.resolve(xls).toFile());
        assertTrue(text.contains("GigabitEthernet 0/1"), text);
        assertTrue(text.contains("10.0.0.254"), text);
        assertTrue(text.contains("172.16.1.0/24"), text);
    }

    @Test
    void md5OfTheChosenFile() throws Exception {
        // Md5VerifyToolkitHandle.getFileMd5 hands the file its (Windows) open dialog returned to this
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.getMd5(write("abc.bin", "abc")));
    }
}
