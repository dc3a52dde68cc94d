package com.prirarix.pctool.home.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.prirarix.pctool.home.TestDatabase;
import com.prirarix.pctool.home.constants.HomeSettingConstant.FunctionEnum;
import com.prirarix.pctool.home.controller.jshandler.HomeJsHandler;
import com.prirarix.pctool.home.dto.FunctionSettingDto;
import com.prirarix.pctool.home.entity.FunctionSetting;
import com.prirarix.pctool.home.i18n.HomeNLSMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.beetl.sql.core.SQLManager;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Module switches (function_setting, db_version.is_visible) on a fresh H2 file with the tables of 010's schema
 * script; the handler and service are made by e4 DI as the program makes them.
 */
class FunctionSettingServiceTest {

    static SQLManager sqlManager;

    static IEclipseContext context;

    @BeforeAll
    static void setUp() throws Exception {
        // HomeActivator does this at bundle start; the function titles are these messages
        HomeNLSMessage.initializeMessages(HomeNLSMessage.class);
        context = TestDatabase.context();
        sqlManager = TestDatabase.sqlManager();
    }

    private static boolean visible(String moduleId) {
        return sqlManager.execute("select is_visible from db_version where module_id = #id#", Boolean.class,
                Collections.singletonMap("id", moduleId)).get(0);
    }

    @Test
    void switchesAreStoredAndReadBack() {
        HomeJsHandler handler = ContextInjectionFactory.make(HomeJsHandler.class, context);
        FunctionSettingService service = ContextInjectionFactory.make(FunctionSettingService.class, context);

        // first read fills the empty table with the defaults: every function open
        List<FunctionSettingDto> first = handler.getFunctionDtoList();
        assertEquals(Arrays.asList(HomeNLSMessage.home_module_device, HomeNLSMessage.home_module_inspect,
                HomeNLSMessage.home_module_toolkit), first.stream().map(FunctionSettingDto::getTitle).collect(Collectors.toList()));
        assertEquals(3, first.stream().filter(FunctionSettingDto::isStatus).count());
        // 033 TitleBoxJsHandler keeps the navigation items whose key (plugin id) is the id of an open row
        assertEquals(Arrays.stream(FunctionEnum.values()).map(FunctionEnum::getId).sorted().collect(Collectors.toList()),
                service.getAllFunctionList().stream().map(FunctionSetting::getId).sorted().collect(Collectors.toList()));

        // the settings page switches the toolkit off: the row is updated by title, not added
        FunctionSetting off = new FunctionSetting();
        off.setTitle(HomeNLSMessage.home_module_toolkit);
        off.setStatus(0);
        service.saveAll(Collections.singletonList(off));
        List<FunctionSettingDto> saved = handler.getFunctionDtoList();
        assertEquals(3, saved.size());
        assertEquals(Arrays.asList(true, true, false), saved.stream().map(FunctionSettingDto::isStatus).collect(Collectors.toList()));
    }

    @Test
    void moduleVisibilityFollowsTheSwitchOfItsTitle() {
        sqlManager.executeUpdate("merge into db_version (module_id, version_id) key (module_id) values (#id#, '1.0.0')",
                Collections.singletonMap("id", "pctool-toolkit"));
        FunctionSettingService service = ContextInjectionFactory.make(FunctionSettingService.class, context);

        String moduleId = FunctionEnum.getModuleIdByTitle(HomeNLSMessage.home_module_toolkit);
        assertEquals("pctool-toolkit", moduleId);
        service.updateVersion(moduleId, false);
        assertEquals(false, visible(moduleId));
        service.updateVersion(moduleId, true);
        assertEquals(true, visible(moduleId));
        // the inspection switch names no module: saveAllSetting leaves db_version alone for it
        assertNull(FunctionEnum.getModuleIdByTitle(HomeNLSMessage.home_module_inspect));
    }
}
