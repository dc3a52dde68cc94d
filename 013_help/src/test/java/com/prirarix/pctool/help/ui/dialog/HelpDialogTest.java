package com.prirarix.pctool.help.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The help dialog opens this bundle's help file at the section a catalog id names (015's offline inspection
 * page asks for help_3_1_2).
 */
class HelpDialogTest {

    @Test
    void catalogIdOpensItsSectionOfTheBundlesHelpFile() throws Exception {
        String prefix = "platform:/plugin/";
        String url = HelpDialog.getHelpUrl("help_3_1_2");
        String bundle = url.substring(prefix.length(), url.indexOf('/', prefix.length()));
        String manifest = Files.readString(Path.of("META-INF/MANIFEST.MF"));
        assertTrue(manifest.contains("Bundle-SymbolicName: " + bundle + ";"), bundle);

        String path = url.substring(prefix.length() + bundle.length() + 1, url.indexOf('#'));
        assertNotNull(getClass().getResourceAsStream("/" + path), path);
        String page = new String(getClass().getResourceAsStream("/" + path).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("id=\"" + url.substring(url.indexOf('#') + 1) + "\""));
        // no catalog id: the start of the file
        assertEquals(HelpDialog.HELP_FILE, HelpDialog.getHelpUrl(""));
    }
}
