/*
 * Logs the SQL id, SQL text, parameters and exception at error level whenever a BeetlSQL statement
 * fails; the before and after hooks are empty, so successful statements leave no trace here.
 */
package com.prirarix.pctool.datasource.beetl.config;

import org.beetl.sql.core.Interceptor;
import org.beetl.sql.core.InterceptorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * beetlsql异常拦截打印
 *
 */
public class BeetlSQLErrorInterceptor implements Interceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(BeetlSQLErrorInterceptor.class);

    @Override
    public void before(InterceptorContext ctx) {

    }

    @Override
    public void after(InterceptorContext ctx) {

    }

    @Override
    public void exception(InterceptorContext ctx, Exception ex) {
        LOGGER.error("============================== SQL execute Error!!! ===============================");
        LOGGER.error("sqlId:{}", ctx.getSqlId());
        LOGGER.error("sql:{}", ctx.getSql());
        LOGGER.error("param:{}", ctx.getParas());
        // Passing the exception as the last argument makes SLF4J print its stack trace.
        LOGGER.error("exception", ex);
    }
}
