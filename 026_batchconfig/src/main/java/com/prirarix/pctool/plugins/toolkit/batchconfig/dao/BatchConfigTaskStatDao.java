/*
 * Gives the task statistics entity BaseDao's generic data operations as an injectable singleton,
 * with no queries of its own.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigTaskStat;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class BatchConfigTaskStatDao
        extends BaseDao<BatchConfigTaskStat> {
}
