package com.prirarix.pctool.plugins.toolkit.batchconfig;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder.BatchConfigChangeScenePageBinder;
import com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder.BatchConfigFilePageBinder;
import com.prirarix.pctool.plugins.toolkit.batchconfig.controller.binder.BatchConfigPageBinder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The page handlers of plugin.xml (jsHandlerItems) are made fresh per call by 021 MainApp; the command and file
 * dialogs' binders only work with the devices and customer openBatchConfigDialog/openBatchFileConfigDialog give them.
 */
class BinderRegistrationTest {

    @Test
    void theConfigDialogBindersAreBoundOnlyByTheirOpeners() throws Exception {
        NodeList handlers = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(BinderRegistrationTest.class.getClassLoader().getResource("plugin.xml").toString())
                .getElementsByTagName("jsHandler");
        List<String> registered = new ArrayList<>();
        for (int i = 0; i < handlers.getLength(); i++) {
            registered.add(((Element) handlers.item(i)).getAttribute("class"));
        }
        assertTrue(registered.contains(BatchConfigChangeScenePageBinder.class.getName()), registered.toString());
        assertFalse(registered.contains(BatchConfigPageBinder.class.getName()), registered.toString());
        assertFalse(registered.contains(BatchConfigFilePageBinder.class.getName()), registered.toString());
    }
}
