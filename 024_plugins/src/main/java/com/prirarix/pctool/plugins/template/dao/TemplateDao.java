/*
 * Binds BaseDao to the Template entity; the class declares no methods of its own.
 */
package com.prirarix.pctool.plugins.template.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.template.entity.Template;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class TemplateDao extends BaseDao<Template> {
}
