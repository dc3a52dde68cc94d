package com.prirarix.pctool.crt.template.plugin.misc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A collect or rule script that failed, kept in the task result.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorRule {
    private String id;
    private String script;
    private String errorMessage;
    private String errorCause;
}
