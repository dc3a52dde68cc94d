package com.prirarix.pctool.plugins.toolkit.config_gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.datasource.beetl.config.BeetlSQLConfig;
import com.prirarix.pctool.dbsqls.service.InitDBService;
import com.prirarix.pctool.framework.handle.CefFieldFinder;
import com.prirarix.pctool.framework.handle.CefJavaMethod;
import com.prirarix.pctool.plugins.toolkit.config_gen.activator.ConfigGenActivator;
import com.prirarix.pctool.plugins.toolkit.config_gen.controller.jshandler.ConfigGenTaskJsHandler;
import com.prirarix.pctool.plugins.toolkit.config_gen.dao.ConfigGenTaskDao;
import com.prirarix.pctool.plugins.toolkit.config_gen.dao.ConfigGenTaskRecordDao;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.ConfigGenTask;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.ConfigGenTaskRecord;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums.ConfigTemplateSourceEnum;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums.VariableExcelTypeEnum;
import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.ConfigGenTaskCreateDto;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.ConfigGenTaskRecordDto;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.ConfigGenTaskRecordUploadDto;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.ConfigGenTemplateDto;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo.ConfigGenTaskRecordVo;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo.ConfigGenTaskVo;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo.ConfigGenTemplateVo;
import com.prirarix.pctool.plugins.toolkit.config_gen.service.ConfigGenTaskRecordService;
import com.prirarix.pctool.plugins.toolkit.config_gen.service.ConfigGenTaskService;
import com.prirarix.pctool.plugins.toolkit.config_gen.service.ConfigGenTemplateService;
import com.prirarix.pctool.plugins.toolkit.config_gen.utils.VariableExcelUtil;
import com.prirarix.pctool.plugins.toolkit.service.ToolkitService;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;

import org.beetl.sql.core.SQLManager;
import org.beetl.sql.core.engine.PageQuery;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.cloud.CloudStandIn;

/**
 * The config generator's jobs through its services, as its handlers call them once a dialog has returned a file:
 * a fresh H2 with the program's schema in a temp working dir, a signed-in user and the cloud stand-in that the
 * settings point at.
 */
class ConfigGenJobsTest {

    static Path home;

    static CloudStandIn cloud;

    static IEclipseContext context;

    @BeforeAll
    static void start() throws Exception {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        home = Files.createTempDirectory("config-gen-test");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtil.del(home.toFile())));
        System.setProperty("user.dir", home.toString());
        Path data = home.resolve("cloud");
        write(data.resolve("anno/heartbeat/test"), "");
        cloud = new CloudStandIn(0, data);
        cloud.start();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
        Path settings = home.resolve("pctool.properties");
        write(settings, "pctool.base-url=http://127.0.0.1:" + cloud.getPort() + "\npctool-cloud.appid=pctool\npctool-cloud.appkeycipher="
                + Base64.getEncoder().encodeToString(cipher.doFinal("key".getBytes(StandardCharsets.UTF_8)))
                + "\npctool-cloud.publickey=" + Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()) + "\n");
        System.setProperty("pctool.config", settings.toString());

        new ConfigGenActivator().start(null);
        UserDto user = new UserDto();
        user.setUserId("u1");
        user.setUserName("tester");
        user.setUserType(UserType.ORIGINAL_ENGINEER);
        UserUtils.setUser(user);
        SQLManager sqlManager = BeetlSQLConfig.config();
        sqlManager.executeUpdate("create table if not exists db_version (module_id varchar(50) not null primary key,"
                + " version_id varchar(50) default '', is_visible boolean default true, feature_id varchar(100) default '')", null);
        try (Connection connection = sqlManager.getDs().getMaster();
                Reader script = new InputStreamReader(InitDBService.class.getResourceAsStream("/sql/do/1.0.0.sql"), StandardCharsets.UTF_8)) {
            RunScript.execute(connection, script);
        }
        context = EclipseContextFactory.create();
        context.set(SQLManager.class, sqlManager);
    }

    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static <T> T make(Class<T> clazz) {
        return ContextInjectionFactory.make(clazz, context);
    }

    @Test
    void eachVariableRowGivesItsOwnConfigFile() throws Exception {
        ConfigGenTaskService tasks = make(ConfigGenTaskService.class);
        String taskUid = "20240101120000";
        String command = "hostname %hostname%\nvlan %vid%\n ip address %gw% 255.255.255.0";
        // the downloadable variable template, filled in: one device per row, the second without a gateway
        List<Map<String, Object>> rows = List.of(
                Map.of("deviceIp", "10.0.0.1", "deviceSn", "SN1", "deviceName", "sw1", "devicePosition", "A1",
                        "hostname", "core-1", "vid", "10", "gw", "10.0.10.1"),
                Map.of("deviceIp", "10.0.0.2", "deviceSn", "SN2", "deviceName", "sw2", "devicePosition", "A2",
                        "hostname", "core-2", "vid", "20", "gw", ""));
        File xlsx = home.resolve("variables.xlsx").toFile();
        FileUtil.writeBytes(VariableExcelUtil.variableExcel(VariableExcelTypeEnum.ROWS, List.of("hostname", "vid", "gw"), rows), xlsx);
        tasks.uploadVariableFile(taskUid, xlsx);

        assertEquals(2, tasks.createVariableConfigPreview(1L, taskUid, command, 1, 10, true).getTotalRow());

        ConfigGenTaskCreateDto create = new ConfigGenTaskCreateDto();
        create.setTaskUid(taskUid);
        create.setTaskName("core");
        create.setTaskType("CREATE");
        create.setQuantityType("multi");
        create.setExportFileType("ip");
        create.setCommand(command);
        create.setCommandHtml(command);
        tasks.createVariableConfigResult(create);

        Path result = home.resolve("workspace/u1/config-gen/" + taskUid + "/result");
        assertEquals("hostname core-1\nvlan 10\n ip address 10.0.10.1 255.255.255.0", Files.readString(result.resolve("10.0.0.1.txt")));
        // a blank value keeps its placeholder
        assertEquals("hostname core-2\nvlan 20\n ip address %gw% 255.255.255.0", Files.readString(result.resolve("10.0.0.2.txt")));
        ConfigGenTaskVo task = tasks.taskList().stream().filter(t -> t.getTaskName().equals("core-" + taskUid)).findFirst().get();
        assertEquals(2, task.getNum());
        assertEquals(List.of("hostname", "vid", "gw"), tasks.getVariableParams(task.getId()));
        assertEquals(List.of("10.0.0.1.txt", "10.0.0.2.txt"),
                tasks.taskRecordList(task.getId()).stream().map(r -> r.getFileName()).sorted().collect(Collectors.toList()));
    }

    @Test
    void aTaskWithoutANameIsRefused() {
        ConfigGenTaskCreateDto create = new ConfigGenTaskCreateDto();
        create.setTaskUid("20240101130000");
        create.setTaskName("");
        create.setCommand("vlan %vid%");
        // validate() answers true for input the handler refuses
        assertTrue(create.validate());
    }

    @Test
    void aRecordEditThatFailedIsNotStoredByTheNextEdit() throws Exception {
        ConfigGenTaskService tasks = make(ConfigGenTaskService.class);
        String taskUid = "20240101140000";
        String command = "hostname %hostname%";
        List<Map<String, Object>> rows = List.of(
                Map.of("deviceIp", "10.1.0.1", "deviceSn", "SN1", "deviceName", "sw1", "devicePosition", "A1", "hostname", "edge-1"),
                Map.of("deviceIp", "10.1.0.2", "deviceSn", "SN2", "deviceName", "sw2", "devicePosition", "A2", "hostname", "edge-2"));
        File xlsx = home.resolve("edit-variables.xlsx").toFile();
        FileUtil.writeBytes(VariableExcelUtil.variableExcel(VariableExcelTypeEnum.ROWS, List.of("hostname"), rows), xlsx);
        tasks.uploadVariableFile(taskUid, xlsx);
        ConfigGenTaskCreateDto create = new ConfigGenTaskCreateDto();
        create.setTaskUid(taskUid);
        create.setTaskName("edit");
        create.setTaskType("CREATE");
        create.setQuantityType("multi");
        create.setExportFileType("ip");
        create.setCommand(command);
        create.setCommandHtml(command);
        tasks.createVariableConfigResult(create);
        ConfigGenTaskVo task = tasks.taskList().stream().filter(t -> t.getTaskName().equals("edit-" + taskUid)).findFirst().get();
        List<ConfigGenTaskRecordVo> records = tasks.taskRecordList(task.getId()).stream()
                .sorted((a, b) -> a.getFileName().compareTo(b.getFileName())).collect(Collectors.toList());
        // the first record's stored config is gone
        ConfigGenTaskRecordDao recordDao = make(ConfigGenTaskRecordDao.class);
        ConfigGenTaskRecord gone = recordDao.getById(records.get(0).getId());
        FileUtil.del(home.resolve("workspace/u1/config-gen/" + taskUid + "/config/detail/" + gone.getBsonPath()));

        ConfigGenTaskRecordDto rename = new ConfigGenTaskRecordDto();
        rename.setId(gone.getId());
        rename.setFileName("renamed");
        assertEquals(ConfigGenNLSMessage.config_gen_task_details_config_file_not_found, tasks.updateRecode(rename));
        ConfigGenTaskRecordDto other = new ConfigGenTaskRecordDto();
        other.setId(records.get(1).getId());
        other.setFileName("sw2");
        other.setCommand("hostname edge-2b");
        assertEquals("", tasks.updateRecode(other));

        assertEquals("10.1.0.1.txt", recordDao.getById(gone.getId()).getFileName());
        assertEquals("sw2.txt", recordDao.getById(other.getId()).getFileName());
    }

    @Test
    void handlerJoinsTheToolboxAtStartAndAnswersThePage() {
        // made as MainApp makes the jsHandlerItems singletons: its @PostConstruct registers the tool (the
        // Toolbox service's own handles need the bundle's files, so it is made plainly here)
        context.set(ToolkitService.class, new ToolkitService());
        ConfigGenTaskJsHandler handler = make(ConfigGenTaskJsHandler.class);
        assertTrue(ToolkitService.HANDLES.contains(handler) && handler.useful("config_gen_tool"));

        String name = ConfigGenTaskJsHandler.class.getName();
        CefJavaMethod bridge = CefJavaMethod.bindObject((CefFieldFinder) Map.<String, Object>of(name, handler)::get);
        String preview = bridge.call(1L, new CefJavaMethod.Function(name + "#previewTemplate", "{\"command\":\"vlan %vid%\\n name %n% %vid%\"}"));
        assertTrue(preview.contains("\"variable\":[\"vid\",\"n\"]"), preview);
    }

    @Test
    void localTemplatesStayApartFromTheOnesSyncedFromTheCloud() throws Exception {
        ConfigGenTemplateService templates = make(ConfigGenTemplateService.class);
        templates.save("my-vlan", "vlan %vid%", "<p>vlan %vid%</p>", ConfigTemplateSourceEnum.LOCAL);
        // shared to the cloud's library
        ConfigGenTemplateDto shared = new ConfigGenTemplateDto();
        shared.setTemplateName("cloud-acl");
        shared.setProductLine("switch");
        shared.setCommand("acl %n%");
        shared.setCommandHtml("<p>acl %n%</p>");
        templates.uploadConfigTemplate(shared);
        templates.syncServerTemplateToLocal();
        // a second sync replaces the cloud copies
        templates.syncServerTemplateToLocal();

        List<ConfigGenTemplateVo> local = templates.queryLocalConfigTemplate();
        List<ConfigGenTemplateVo> server = templates.queryServerConfigTemplate();
        assertEquals(List.of("my-vlan"), local.stream().map(ConfigGenTemplateVo::getName).collect(Collectors.toList()));
        assertEquals(List.of("cloud-acl"), server.stream().map(ConfigGenTemplateVo::getName).collect(Collectors.toList()));
        assertEquals("vlan %vid%", templates.getLocalTemplateCommand(local.get(0).getId()).getCommand());
        assertEquals("<p>acl %n%</p>", templates.getLocalTemplateCommand(server.get(0).getId()).getCommandHtml());
    }

    @Test
    void recordsNotYetUploadedArePagedAndSentToTheCloud() throws Exception {
        ConfigGenTaskRecordDao recordDao = make(ConfigGenTaskRecordDao.class);
        ConfigGenTask task = ConfigGenTask.builder().taskName("edge-1").taskType("CREATE").customerName("acme").build();
        task.setId("t-edge");
        task.setIsDelete(false);
        task.setCreateDate(new Date());
        make(ConfigGenTaskDao.class).insert(task);
        List<ConfigGenTaskRecord> records = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            ConfigGenTaskRecord record = ConfigGenTaskRecord.builder().taskId(task.getId()).deviceIp("10.9.0." + i)
                    .fileName("edge" + i + ".txt").isUpload(false).build();
            record.setId("r-edge-" + i);
            record.setIsDelete(false);
            records.add(record);
        }
        recordDao.insertBatch(records);

        PageQuery<ConfigGenTaskRecordUploadDto> page = recordDao.queryByIsUpload(false, 1, 2);
        assertEquals(2, page.getList().size());
        assertTrue(page.getTotalRow() >= 3);

        make(ConfigGenTaskRecordService.class).uploadRecordToServer();

        String sent;
        try (Stream<Path> bodies = Files.list(cloud.received("/anno/api/toolkit/config_gen/record/uploadRecord"))) {
            sent = bodies.map(p -> FileUtil.readUtf8String(p.toFile())).collect(Collectors.joining());
        }
        for (ConfigGenTaskRecord record : records) {
            assertTrue(sent.contains("\"deviceIp\":\"" + record.getDeviceIp() + "\""), sent);
            assertTrue(recordDao.getById(record.getId()).getIsUpload());
        }
        assertTrue(sent.contains("\"customerName\":\"acme\""), sent);
    }
}
