/*
 * Moves objects to and from XML with JAXB: javaToXml writes an object to a file as indented XML,
 * and xmlToJava and xmlStringToJava read a file or a string back into the given class. Both
 * readers pass their input through secureSource, and both catch JAXBException and return null. A
 * new JAXBContext is built on each call, so calls share no state.
 */
package com.prirarix.pctool.toolkit.medical.util;

import com.prirarix.pctool.toolkit.medical.domain.CustomField;
import com.prirarix.pctool.toolkit.medical.domain.CustomFieldItem;

import java.io.File;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {
	private static Logger LOGGER = LoggerFactory.getLogger(XmlUtils.class);

	/**
	 * 将Java对象写入XML文件
	 * @param xmlFile
	 * @param obj
	 * @return
	 * @throws JAXBException
	 */
	public static <T> boolean javaToXml(File xmlFile ,T obj) throws JAXBException{  
		// The context comes from the object's runtime class, so a null obj throws
		// NullPointerException; true is returned whenever marshalling does not throw, and failures
		// propagate as JAXBException.
		JAXBContext jaxbContext =JAXBContext.newInstance(obj.getClass()); 
		Marshaller marshaller = jaxbContext.createMarshaller();  
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);  
		marshaller.marshal(obj, xmlFile);  
		return true;
	}
	
	/**
	 * 使用禁用外部实体的解析器包装输入, 防止XXE
	 */
	private static Source secureSource(InputSource inputSource) throws JAXBException {
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return new SAXSource(parserFactory.newSAXParser().getXMLReader(), inputSource);
		} catch (ParserConfigurationException | SAXException e) {
			// Wrapping parser setup errors lets the readers below handle a single exception type.
			throw new JAXBException(e);
		}
	}
	
	public static <T> T xmlToJava(File xmlFile,Class objClass ){
		T resultObj = null;
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(objClass);
			Unmarshaller unmarshal;
			unmarshal = jaxbContext.createUnmarshaller();
			// The file is passed as a URI string, so the SAX reader opens it itself; on failure
			// the stack trace is printed and null is returned.
			resultObj = (T) unmarshal.unmarshal(secureSource(new InputSource(xmlFile.toURI().toString())));
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		return resultObj;
	}
	
	public static <T> T xmlStringToJava(String xmlString,Class objClass){
		T resultObj = null;
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(objClass);
			Unmarshaller unmarshal;
			unmarshal = jaxbContext.createUnmarshaller();
			// On failure the error is logged and null is returned; the cast is unchecked, so a
			// wrong objClass surfaces as ClassCastException where the caller assigns the result.
			resultObj = (T) unmarshal.unmarshal(secureSource(new InputSource(new StringReader(xmlString))));
		} catch (JAXBException e) {
			LOGGER.error("", e);
		}
		return resultObj;
	}
	
	
	/**
	 * Manual check: reads ac-field.xml under the working folder's src/resources and prints the
	 * field name of the first custom field item.
	 */
	public static void main(String[] args) throws JAXBException {
		File xmlFile = new File(System.getProperty("user.dir")+"/src/resources/ac-field.xml");
		CustomField customField = XmlUtils.xmlToJava(xmlFile, CustomField.class);
		System.out.println(((CustomFieldItem) customField.getCustomFieldItemList().get(0)).getFieldName());
	}
}
