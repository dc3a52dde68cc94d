package com.prirarix.pctool.crt.template.plugin.misc;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * XML files of task and rule results (task-result.xml, rule-result.xml).
 */
final class ResultXml {

    private ResultXml() {
    }

    static void toXmlFile(Object value, File file) throws IOException {
        try {
            Marshaller marshaller = JAXBContext.newInstance(value.getClass()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.marshal(value, file);
        } catch (JAXBException e) {
            throw new IOException(e);
        }
    }

    static <T> T fromXmlFile(File file, Class<T> type) throws IOException {
        try {
            return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(file));
        } catch (JAXBException e) {
            throw new IOException(e);
        }
    }
}
