package com.prirarix.pctool.crt.template.plugin.domain.i18n;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * The texts of a plugin element in one language: property name -> text, copied over the element's
 * properties when the program runs in that language.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class I18nObject implements Serializable {
    private String locale;
    private Map<String, String> items = new LinkedHashMap<>();
}
