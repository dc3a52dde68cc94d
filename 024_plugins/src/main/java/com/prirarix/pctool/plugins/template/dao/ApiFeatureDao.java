/*
 * Declares the ApiFeature DAO, which adds nothing to what BaseDao provides for it.
 */
package com.prirarix.pctool.plugins.template.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.template.entity.ApiFeature;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class ApiFeatureDao extends BaseDao<ApiFeature> {

}
