/*
 * Converts changelog data between Changelog objects and XML using JAXB, and fetches a changelog
 * stored as a base64 property of the latest installable unit, either from the running profile or
 * from a remote p2 repository. Both fetch paths find the unit through P2AgentUtils and read the
 * property through InstallableUnitUtils. They then decode the property as UTF-8 XML and pass it to
 * parseFromXml. The filter method narrows a parsed changelog to the entries between two versions.
 * JAXB failures are rethrown as IOException with a localized message, and each call builds its own
 * JAXBContext, so no state is shared between calls.
 */
package com.prirarix.pctool.p2.utils;

import com.prirarix.pctool.p2.entity.Changelog;
import com.prirarix.pctool.p2.entity.ChangelogItem;
import com.prirarix.pctool.p2.i18n.P2NLSMessage;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangelogUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangelogUtils.class);

    private ChangelogUtils() {

    }

    /**
     * Writes the changelog as indented XML to the given file, and rethrows any JAXB error as
     * IOException.
     */
    public static void convertToXmlFile(Changelog changeLog, File xmlFile) throws IOException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Changelog.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            // 格式化
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(changeLog, xmlFile);
        } catch (JAXBException exp) {
            throw new IOException(P2NLSMessage.p2_utils_convert_xml_error, exp);
        }
    }

    public static Changelog parseFromXmlFile(File xmlFile) throws IOException {

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Changelog.class);
            Unmarshaller marshaller = jaxbContext.createUnmarshaller();
            return (Changelog) marshaller.unmarshal(xmlFile);
        } catch (JAXBException exp) {
            throw new IOException(P2NLSMessage.p2_utils_parse_xml_error, exp);
        }
    }

    /**
     * Unlike parseFromXmlFile, this parses through a StAX reader whose factory has DTD support and
     * external entities switched off, so DTD declarations and external entity references in the
     * string are not resolved.
     */
    public static Changelog parseFromXml(String xml) throws IOException {

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Changelog.class);

            Unmarshaller marshaller = jaxbContext.createUnmarshaller();
            // 禁用DTD和外部实体，防止XXE
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(new StringReader(xml));
            Changelog changeLog = (Changelog) marshaller.unmarshal(xmlReader);
            List<ChangelogItem> items = changeLog.getChangelogItems();
            // The guard keeps an empty or missing item list from throwing, and only the first
            // item's format version is logged.
            if (items != null && !items.isEmpty()) {
                LOGGER.info("=================version:{}", items.get(0).getFormatVersion());
            }
            return changeLog;
        } catch (JAXBException | XMLStreamException exp) {
            throw new IOException(P2NLSMessage.p2_utils_parse_xml_error, exp);
        }

    }

    public static Changelog getChangelogFromLocal(IProvisioningAgent p2Agent, String id)
            throws IOException {

        IInstallableUnit iu = P2AgentUtils.getLatestIuFromLocal(p2Agent, id);
        String base64Str = InstallableUnitUtils.getChangelog(iu, id);

        // The property value is base64 text whose decoded bytes are UTF-8 XML; a malformed value
        // makes the decoder throw IllegalArgumentException, which is not wrapped in IOException.
        byte[] base64Bytes = base64Str.getBytes(StandardCharsets.UTF_8);
        byte[] xmlBytes = Base64.getDecoder().decode(base64Bytes);
        String xml = new String(xmlBytes, StandardCharsets.UTF_8);
        return parseFromXml(xml);
    }

    public static Changelog getChangelogFromRemote(IProvisioningAgent p2Agent, String uriStr,
            String id) throws IOException {

        IInstallableUnit iu = P2AgentUtils.getLatestIuFromRemote(p2Agent, uriStr, id);
        String base64Str = InstallableUnitUtils.getChangelog(iu, id);

        byte[] base64Bytes = base64Str.getBytes(StandardCharsets.UTF_8);
        byte[] xmlBytes = Base64.getDecoder().decode(base64Bytes);
        String xml = new String(xmlBytes, StandardCharsets.UTF_8);
        return parseFromXml(xml);
    }

    /**
     * Keeps the entries with currentVersion < version <= latestVersion in their original order,
     * and returns a new Changelog with the same overview while leaving the input unchanged. For
     * example, with current 1.0.0 and latest 1.2.0, items 1.0.0, 1.1.0, 1.2.0 and 1.3.0 reduce to
     * 1.1.0 and 1.2.0.
     */
    public static Changelog filter(Changelog changelog, final Version currentVersion,
            final Version latestVersion) {

        // 过滤出高于当前版本且不高于最新版本的条目
        List<ChangelogItem> resultList = changelog.getChangelogItems().stream()
                .filter(p -> p.getVersion().compareTo(currentVersion) > 0
                        && p.getVersion().compareTo(latestVersion) <= 0)
                .collect(Collectors.toList());

        Changelog newChangelog = new Changelog();
        newChangelog.setOverview(changelog.getOverview());
        newChangelog.setChangelogItems(resultList);
        return newChangelog;
    }

}
