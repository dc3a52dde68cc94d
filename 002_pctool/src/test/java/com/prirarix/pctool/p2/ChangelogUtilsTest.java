package com.prirarix.pctool.p2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.prirarix.pctool.p2.entity.Changelog;
import com.prirarix.pctool.p2.entity.ChangelogItem;
import com.prirarix.pctool.p2.utils.ChangelogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Version;

/**
 * The changelog a feature carries in its p2 metadata: Base64 XML in the "<feature>.changelog"
 * property, cut down to the versions between the installed and the latest one.
 */
class ChangelogUtilsTest {

    private static final String FEATURE = "com.prirarix.pctool.mainapp.feature.feature.group";

    @Test
    void remoteChangelogIsDecodedParsedAndCutToTheUpdateRange() throws IOException {
        String xml = "<changelog overview=\"PC tool\"><changelogItems>"
                + "<changelogItem version=\"1.0.0\" date=\"2020-01-10\"><changeItem>first</changeItem></changelogItem>"
                + "<changelogItem version=\"1.1.0\" date=\"2020-03-02\"><changeItem>修复已知问题</changeItem><changeItem>faster login</changeItem></changelogItem>"
                + "<changelogItem version=\"1.2.0\" date=\"2020-05-20\"><changeItem>p2 update</changeItem></changelogItem>"
                + "<changelogItem version=\"1.3.0\" date=\"2020-09-01\"><changeItem>not yet offered</changeItem></changelogItem>"
                + "</changelogItems></changelog>";
        String base64 = Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
        FakeP2 p2 = new FakeP2(FakeP2.ius(), FakeP2.ius(
                FakeP2.iu(FEATURE, "1.1.0.v1", FEATURE + ".changelog", "old"),
                FakeP2.iu(FEATURE, "1.2.0.v7", FEATURE + ".changelog", base64)));

        Changelog changelog = ChangelogUtils.getChangelogFromRemote(p2.agent, "http://127.0.0.1:1/repo", FEATURE);

        assertEquals("PC tool", changelog.getOverview());
        assertEquals(4, changelog.getChangelogItems().size());
        ChangelogItem second = changelog.getChangelogItems().get(1);
        assertEquals("1.1.0", second.getFormatVersion());
        assertEquals("2020-03-02", second.getDate());
        assertEquals(List.of("修复已知问题", "faster login"), second.getChangeItems());

        Changelog range = ChangelogUtils.filter(changelog, new Version(1, 0, 0), new Version(1, 2, 0));
        assertEquals(List.of("1.1.0", "1.2.0"),
                range.getChangelogItems().stream().map(ChangelogItem::getFormatVersion).collect(Collectors.toList()));
        assertEquals("PC tool", range.getOverview());
    }

    @Test
    void externalEntitiesAreRefused() {
        String xml = "<?xml version=\"1.0\"?><!DOCTYPE changelog [<!ENTITY x SYSTEM \"file:///etc/hostname\">]>"
                + "<changelog overview=\"&x;\"/>";
        assertThrows(IOException.class, () -> ChangelogUtils.parseFromXml(xml));
    }
}
