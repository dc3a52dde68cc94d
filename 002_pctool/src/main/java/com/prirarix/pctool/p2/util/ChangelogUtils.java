/*
 * Converts Changelog objects to and from XML with JAXB, and reads a changelog stored as Base64
 * text in a property of an installable unit. The local and remote paths share the same steps:
 * P2AgentUtils finds the latest unit with the id, InstallableUnitUtils reads the
 * "basalt.changelog" property, the text is decoded into UTF-8 XML, and parseFromXml turns it into
 * a Changelog. Every JAXB or stream failure is rethrown as IOException with the cause kept. No
 * state is shared between calls.
 */
package com.prirarix.pctool.p2.util;

import com.prirarix.pctool.p2.entity.Changelog;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * 各种方式获取changelog迭代信息工具类
 */
public class ChangelogUtils {

    /**
     * 将Changelog对象转换成xml文件
     * @param changeLog changeLog对象
     * @param xmlFile xml文件
     * @throws IOException 转换失败
     */
    public static void convertToXmlFile(Changelog changeLog, File xmlFile) throws IOException {
        try {
            // A fresh JAXBContext is built on every call, and nothing is cached.
            JAXBContext jaxbContext = JAXBContext.newInstance(Changelog.class);

            Marshaller marshaller = jaxbContext.createMarshaller();
            // Formatted output writes indented XML with line breaks instead of a single line.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            marshaller.marshal(changeLog, xmlFile);
        } catch (JAXBException exp) {
            // JAXBException is wrapped so that callers only handle IOException.
            throw new IOException("转换成xml文件失败", exp);
        }
    }

    /**
     * xml文件转换成Changelog对象
     * @param xmlFile xml文件
     * @return changeLog对象
     * @throws IOException 转换失败
     */
    public static Changelog parseFromXmlFile(File xmlFile) throws IOException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Changelog.class);

            // This is an Unmarshaller despite its name. It only knows Changelog and the classes
            // bound from it.
            Unmarshaller marshaller = jaxbContext.createUnmarshaller();
            return (Changelog) marshaller.unmarshal(xmlFile);
        } catch (JAXBException exp) {
            throw new IOException("从xml转换成对象失败", exp);
        }
    }

    /**
     * xml字符串转换成Changelog对象
     * @param xml xml字符串
     * @return changeLog对象
     * @throws IOException 转换失败
     */
    public static Changelog parseFromXml(String xml) throws IOException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Changelog.class);

            Unmarshaller marshaller = jaxbContext.createUnmarshaller();

            // 禁用DTD和外部实体，防止XXE
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // Unmarshalling goes through this stream reader rather than the raw string, so the two
            // factory settings above apply to the parse.
            XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(xml));

            return (Changelog) marshaller.unmarshal(reader);
        } catch (JAXBException | XMLStreamException exp) {
            throw new IOException("从xml转换成对象失败", exp);
        }
    }

    /**
     * 从本地P2仓库获取迭代描述信息
     * @param p2Agent     p2Agent
     * @param id          feature的id
     * @return 迭代描述信息
     */
    public static Changelog getChangelogFromLocal(IProvisioningAgent p2Agent, String id) throws IOException {
        // Looks in the self profile of the running installation. If no unit has the id,
        // IllegalStateException is thrown.
        IInstallableUnit iu = P2AgentUtils.getLatestIuFromLocal(p2Agent, id);

        String base64Str = InstallableUnitUtils.getChangelog(iu);

        byte[] base64Bytes = base64Str.getBytes(StandardCharsets.UTF_8);
        // The basic decoder rejects any character outside the Base64 alphabet, including line
        // breaks, with IllegalArgumentException, which is not wrapped.
        byte[] xmlBytes = Base64.getDecoder().decode(base64Bytes);
        String xml = new String(xmlBytes, StandardCharsets.UTF_8);

        // The decoded XML goes through the parser that disables DTDs.
        return parseFromXml(xml);
    }

    /**
     * 从远程P2仓库获取迭代描述信息
     * @param p2Agent     p2Agent
     * @param uriStr      P2仓库地址
     * @param id          软件组的id
     * @return 迭代描述信息
     */
    public static Changelog getChangelogFromRemote(IProvisioningAgent p2Agent, String uriStr, String id) throws IOException {
        // The latest IU with the given id is looked up in the remote repository.
        IInstallableUnit iu = P2AgentUtils.getLatestIuFromRemote(p2Agent, uriStr, id);

        // Same decoding steps as the local path, applied to the unit found in the remote
        // repository.
        String base64Str = InstallableUnitUtils.getChangelog(iu);

        byte[] base64Bytes = base64Str.getBytes(StandardCharsets.UTF_8);
        byte[] xmlBytes = Base64.getDecoder().decode(base64Bytes);
        String xml = new String(xmlBytes, StandardCharsets.UTF_8);

        return parseFromXml(xml);
    }
}
