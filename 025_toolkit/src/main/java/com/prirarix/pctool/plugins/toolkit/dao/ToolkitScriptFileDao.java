/*
 * Gives ToolkitScriptFile records the data access that BaseDao supplies, as one shared instance
 * the e4 injector builds when first requested.
 */
package com.prirarix.pctool.plugins.toolkit.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.entity.ToolkitScriptFile;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ToolkitScriptFileDao extends BaseDao<ToolkitScriptFile> {
}
