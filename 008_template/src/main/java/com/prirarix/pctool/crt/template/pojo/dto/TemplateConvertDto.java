/*
 * Pairs a template id with a file and its name; Lombok adds accessors, an empty constructor and an
 * all-field constructor in declared order.
 */
package com.prirarix.pctool.crt.template.pojo.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.File;
import java.io.Serializable;

/**
 * <p>
 *  模板转换pojo
 * </p>
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TemplateConvertDto implements Serializable {
    private String templateId;
    private File bsonFile;
    private String fileName;
}
