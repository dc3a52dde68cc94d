package com.prirarix.pctool.crt.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.crt.template.constants.TemplateConstants;
import com.prirarix.pctool.crt.template.context.TemplateCacheIndex;
import com.prirarix.pctool.crt.template.context.TemplateCacheIndexLoader;
import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataIndex;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.entity.CollectEntry;
import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.TemplatePlatformEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateProtocolEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateTypeEnum;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.BsonUtils;
import com.prirarix.pctool.crt.template.utils.Zip4jCipherUtil;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A template package is an AES zip (the code's own password constant) holding one .bson file.
 */
class TemplatePackageTest {

    @TempDir
    Path tmp;

    private File pack(Path dir, String name, int version, String templateName) throws Exception {
        TemplateEntry entry = TemplateEntry.builder()
                .name(templateName)
                .templateCode(name)
                .type(TemplateTypeEnum.CUSTOM)
                .platform(TemplatePlatformEnum.INSPECT)
                .protocol(TemplateProtocolEnum.CLI)
                .version(version)
                .productInfo(Collections.singletonList(TemplateEntry.ProductInfo.builder()
                        .productLine("switch").productSerial("S57").productModel("S5750").productPlatform("11.x").build()))
                .build();
        FeatureEntry feature = FeatureEntry.builder().conclusion("CPU too high").faultLevel("high").build();
        feature.setId("F1");
        CollectEntry collect = CollectEntry.builder().name("version").cmd("show version").build();
        TemplateDto dto = TemplateDto.builder().templateEntry(entry)
                .featureEntries(Collections.singletonList(feature))
                .collectEntry(Collections.singletonList(collect))
                .build();
        File bson = tmp.resolve(name + "_v" + version + ".bson").toFile();
        BsonUtils.saveToBsonFile(bson, dto);
        File rjtpl = dir.resolve(name + "_v" + version + ".rjtpl").toFile();
        Zip4jCipherUtil.zipCipher(rjtpl, bson);
        Files.delete(bson.toPath());
        return rjtpl;
    }

    @Test
    void latestPackageOfATemplateIsUnzippedAndParsed() throws Exception {
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", tmp.toString());
        try {
            Path dir = Files.createDirectories(tmp.resolve("custom"));
            pack(dir, "T1", 1, "old");
            File latest = pack(dir, "T1", 2, "Switch health");
            // the package is encrypted: the bson is not readable in the zip
            assertFalse(new String(Files.readAllBytes(latest.toPath()), "ISO-8859-1").contains("Switch health"));

            Optional<TemplateDto> found = TemplateFileManager.getInstance()
                    .getLatestTemplateDtoByTemplateId(dir, "T1", TemplatePlatformEnum.INSPECT);

            assertTrue(found.isPresent());
            TemplateDto dto = found.get();
            assertEquals("Switch health", dto.getTemplateEntry().getName());
            assertEquals("T1", dto.getTemplateEntry().getId());
            assertEquals(latest.getAbsolutePath(), dto.getTemplateEntry().getClientAbsolutePath());
            assertEquals("F1", dto.getFeatureEntries().get(0).getId());
            assertEquals("show version", dto.getCollectEntry().get(0).getCmd());
            // "11.x" in the package covers the 11.4 platform of an S5750 over CLI
            assertTrue(dto.getTemplateEntry().matchProductInfo("s5750", "11.4", TemplateProtocolEnum.CLI.getValue()));
            assertFalse(dto.getTemplateEntry().matchProductInfo("s5750", "10.4", TemplateProtocolEnum.CLI.getValue()));
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    @Test
    void entriesLoadedFromTheExtractedDataAfterARestartKnowTheirTemplateFile() throws Exception {
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", tmp.toString());
        try {
            File template = pack(Files.createDirectories(TemplateConstants.STANDARD_TEMPLATE_DIR), "T1", 3, "Switch health");
            Files.createDirectories(TemplateBsonDataIndex.TEMPLATE_INDEX_PATH);
            TemplateBsonDataLoader.getInstance().loadCacheIndexFileOne(template, true);
            // a restart: the cache is empty and fills from the extracted .bson files
            Method clear = TemplateBsonDataIndex.class.getDeclaredMethod("clearCache");
            clear.setAccessible(true);
            clear.invoke(null);

            TemplateDto dto = TemplateBsonDataLoader.getInstance().getTemplateById("T1").get();
            assertEquals(template.getAbsolutePath(), dto.getTemplateEntry().getClientAbsolutePath());

            // after a restart a custom template is added first: it joins the others
            clear.invoke(null);
            TemplateBsonDataLoader.getInstance().loadCacheIndexFileOne(
                    pack(Files.createDirectories(TemplateConstants.CUSTOMER_TEMPLATE_DIR), "T2", 1, "Custom"), true);
            assertEquals(Set.of("T1", "T2"), TemplateBsonDataLoader.getInstance().getAll().stream()
                    .map(d -> d.getTemplateEntry().getId()).collect(Collectors.toSet()));
            assertEquals(template.getAbsolutePath(),
                    TemplateBsonDataLoader.getInstance().getTemplateById("T1").get().getTemplateEntry().getClientAbsolutePath());
            // a template file not extracted yet is read from the file itself, whose path the entry carries too
            File added = pack(TemplateConstants.STANDARD_TEMPLATE_DIR, "T3", 1, "New");
            assertEquals(added.getAbsolutePath(),
                    TemplateBsonDataLoader.getInstance().getTemplateById("T3").get().getTemplateEntry().getClientAbsolutePath());
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    @Test
    void cacheIndexIsBuiltFromEveryTemplateWhenNoneIsCachedYet() throws Exception {
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", tmp.toString());
        try {
            // the cache folder goes beside the template folders
            Files.createDirectories(tmp.resolve(Paths.get("workspace", "public", "template")));
            Path dir = Files.createDirectories(TemplateConstants.STANDARD_TEMPLATE_DIR);
            Set<String> ids = Set.of("IDX1", "IDX2", "IDX3", "IDX4");
            for (String id : ids) {
                pack(dir, id, 1, "template " + id);
            }

            TemplateCacheIndex.TemplateCacheData index = assertTimeoutPreemptively(Duration.ofSeconds(30),
                    () -> TemplateCacheIndexLoader.getInstance().getAll());

            assertTrue(index.getTemplateCacheMap().keySet().containsAll(ids), index.getTemplateCacheMap().keySet().toString());
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    @Test
    void templatesWhoseNamesHoldTheVersionMarkAreListedApart() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("names"));
        File vlan = pack(dir, "T_vlan", 1, "vlan");
        File voice = pack(dir, "T_voice", 2, "voice");

        assertEquals(Set.of(vlan, voice), Set.copyOf(TemplateFileManager.getInstance().listFilesRecurrences(dir)));
    }

    @Test
    void deletingATemplateRemovesEveryVersionOfIt() throws Exception {
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", tmp.toString());
        try {
            Path dir = Files.createDirectories(TemplateConstants.CUSTOMER_TEMPLATE_DIR);
            File older = pack(dir, "DEL1", 1, "old");
            File latest = pack(dir, "DEL1", 2, "new");

            TemplateFileManager.getInstance().deleteTemplateById("DEL1");

            // an older version left behind would come back as the template's latest
            assertFalse(latest.exists());
            assertFalse(older.exists());
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }
}
