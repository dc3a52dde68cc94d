/*
 * Gives TemplateUpdateRecord its DAO by extending BaseDao; it adds no methods, and @Creatable
 * allows injection.
 */
package com.prirarix.pctool.plugins.template.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.template.entity.TemplateUpdateRecord;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class TemplateUpdateRecordDao extends BaseDao<TemplateUpdateRecord> {
}
