package com.prirarix.pctool.common.dao;

import com.prirarix.pctool.common.entity.StatLocalFunc;
import com.prirarix.pctool.datasource.dao.BaseDao;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 本地Func埋点DAO
 */
@Singleton
@Creatable
public class StatLocalFuncDao extends BaseDao<StatLocalFunc> {
}
