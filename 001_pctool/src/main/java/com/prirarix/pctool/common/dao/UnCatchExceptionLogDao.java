package com.prirarix.pctool.common.dao;

import com.prirarix.pctool.common.entity.UnCatchExceptionLog;
import com.prirarix.pctool.datasource.dao.BaseDao;

import java.util.List;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 未捕获异常日志DAO（send：0 未发送，1 已发送）
 */
@Singleton
@Creatable
public class UnCatchExceptionLogDao extends BaseDao<UnCatchExceptionLog> {

    private static final String NOT_SENT = "0";
    private static final String SENT = "1";

    /**
     * 未发送到服务器的日志
     */
    public List<UnCatchExceptionLog> getUnSendLogList() {
        return createQuery().andEq("send", NOT_SENT).select();
    }

    /**
     * 把指定ID的日志标为已发送
     *
     * @param ids 日志ID
     * @return 更新的条数
     */
    public int updateSendStatusBatch(List<String> ids) {
        UnCatchExceptionLog log = new UnCatchExceptionLog();
        log.setSend(SENT);
        return createQuery().andIn("id", ids).updateSelective(log);
    }
}
