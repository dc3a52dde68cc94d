package com.prirarix.pctool.crt.template.plugin.domain;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * XML reading and writing of the plugin package files (plugin-info.xml, driver.xml, ...).
 */
final class PluginXml {

    private PluginXml() {
    }

    static <T> T fromXml(String xml, Class<T> type) throws JAXBException {
        return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StringReader(xml)));
    }

    static String toXml(Object value) throws JAXBException {
        Marshaller marshaller = JAXBContext.newInstance(value.getClass()).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        StringWriter writer = new StringWriter();
        marshaller.marshal(value, writer);
        return writer.toString();
    }
}
