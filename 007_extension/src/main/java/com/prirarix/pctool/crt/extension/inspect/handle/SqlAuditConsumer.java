package com.prirarix.pctool.crt.extension.inspect.handle;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;

import java.util.Collection;

public interface SqlAuditConsumer {

    /**
     * Receives the SQL and parameters built for one rule of a task, for auditing.
     */
    void accept(BaseTask<?,?> task, CmdFeature.CmdRule feature, String sql, Collection<Object> params);

}
