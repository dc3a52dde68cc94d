/*
 * Holds an update descriptor read from an XML document whose root element is GUP, with its three
 * text children mapped onto the three fields. fromXml builds a new JAXB context on each call,
 * unmarshals the whole string and casts the result to this class.
 */
package com.prirarix.pctool.toolkit.bridge.dto;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GUP")
@XmlAccessorType(XmlAccessType.FIELD)
public class GupDto {
   
   /**
    * Expected texts of needToBeUpdated; the field keeps the raw string, so callers compare it
    * against these constants.
    */
   public static final String YES = "yes";
   public static final String NO = "no";

   /**
    * With field access, the element name given here binds directly to the field, whatever the
    * getters are called.
    */
   @XmlElement(name = "NeedToBeUpdated")
   private String needToBeUpdated;

   @XmlElement(name = "Version")
   private String version;

   @XmlElement(name = "Location")
   private String location;

   /**
    * Any JAXB failure, including malformed XML, is rethrown as a new JAXBException that wraps the
    * original cause and carries a load-failure message.
    */
   public static GupDto fromXml(String xml) throws JAXBException {
      try {
         JAXBContext jaxbContext = JAXBContext.newInstance(GupDto.class);
         Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
         return (GupDto) (unmarshaller.unmarshal(new StringReader(xml)));
      } catch (JAXBException exp) {
         throw new JAXBException("从xml文件加载失败", exp);
      }
   }

   public String getVersion() {
      return version;
   }


   public void setVersion(String version) {
      this.version = version;
   }


   public String getLocation() {
      return location;
   }


   public void setLocation(String location) {
      this.location = location;
   }


   public String getNeedToBeUpdated() {
      return needToBeUpdated;
   }

   public void setNeedToBeUpdated(String needToBeUpdated) {
      this.needToBeUpdated = needToBeUpdated;
   }


   public GupDto(String needToBeUpdated, String version, String location) {
      this.needToBeUpdated = needToBeUpdated;
      this.version = version;
      this.location = location;
   }

   public GupDto(String needToBeUpdated) {
      this.needToBeUpdated = needToBeUpdated;
   }

   /**
    * JAXB uses this no-argument constructor to create the instance while unmarshalling.
    */
   public GupDto() {}

}
