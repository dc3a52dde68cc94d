/*
 * Reads rows of the db_version table through the BeetlSQL manager inherited from BaseDao, with one
 * instance created by the E4 injector.
 */
package com.prirarix.pctool.p2.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.p2.entity.Version;

import java.io.Serializable;
import java.util.List;

import javax.inject.Singleton;

import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class VersionDao extends BaseDao<Version>{
    private static final Logger LOGGER = LoggerFactory.getLogger(VersionDao.class);
    
    /**
     * 获取所有可见的版本
     * 
     * @return List<Version>
     */
    public List<Version> getVersions() {
        // The intersection cast with Serializable lets BeetlSQL read the property name from the
        // method reference; only rows whose visibility flag equals true are returned.
        return getSQLManager().lambdaQuery(Version.class)
            .andEq((LambdaQuery.Property<Version, Boolean> & Serializable) Version::getIsVisible, true)
            .select();
    }
}
