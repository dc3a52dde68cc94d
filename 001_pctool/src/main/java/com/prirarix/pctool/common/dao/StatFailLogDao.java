package com.prirarix.pctool.common.dao;

import com.prirarix.pctool.common.entity.StatFailLog;
import com.prirarix.pctool.datasource.dao.BaseDao;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 上报失败埋点备份DAO
 */
@Singleton
@Creatable
public class StatFailLogDao extends BaseDao<StatFailLog> {

    /**
     * 全部备份记录
     */
    public List<StatFailLog> selectAll() {
        return all();
    }

    /**
     * 删除超过指定天数的备份记录
     *
     * @param days 天数
     * @return 删除的条数
     */
    public int deleteTiemoutLog(int days) {
        Date before = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        return createQuery().andLess("created_date", before).delete();
    }

    /**
     * 按主键删除
     */
    public int deleteByPrimaryKey(String id) {
        return deleteById(id);
    }
}
