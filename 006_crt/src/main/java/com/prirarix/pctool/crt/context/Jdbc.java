/*
 * Wraps a single JDBC connection for scripts: it runs plain or parameterized SQL and then either
 * passes each row, as a map, to a script callback, collects the rows into a list, returns only the
 * first row, or prints the rows as JSON lines. open() must succeed before any query, since the
 * connection starts null. Every query first hands its SQL and parameter values to an optional
 * auditor. The row loops poll a volatile flag that interrupt() sets from another thread, and
 * interrupt() also wakes sleep(). Printed lines reach the pipe writer only while log writing is
 * resumed, and reach the screen simulation whenever one is set.
 */
package com.prirarix.pctool.crt.context;

import cn.hutool.core.io.NioUtil;
import cn.hutool.db.Entity;
import cn.hutool.db.StatementUtil;
import cn.hutool.db.handler.EntityHandler;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;
import com.prirarix.pctool.crt.base.Interrupt;
import com.prirarix.pctool.crt.base.LogRecorder;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;
import com.prirarix.pctool.crt.utils.GsonUtils;
import com.prirarix.pctool.crt.utils.I18nUtils;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;

import javax.script.Bindings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"NonAtomicOperationOnVolatileField", "RedundantThrows", "unused"})
public class Jdbc implements Interrupt, LogRecorder, AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(Jdbc.class);
    // Localized text for the CancellationException thrown when a row loop sees the interrupt flag.
    private static final String cancelMessage = I18nUtils.getMessage("pctool_riip_core_cancel_task");
    // Prefix for tag lines: printTag("users") writes "!---cmd users".
    public static final String SPLITTER_CMD = "!---cmd ";

    private Connection connection;
    private final String url;
    private final String username;
    private final String password;
    // Written by interrupt() and read inside the query loops and sleep(), so it is volatile to
    // make the change visible across threads.
    protected volatile boolean isInterrupted = false;
    private final Writer pipeWriter;
    protected ScreenSimulate screenSimulate;
    // Starts false, so nothing is written to the pipe until resumeLogWriting() is called.
    private volatile boolean logEnabled;
    // Receives the SQL text and its parameter values before each query runs; may be null.
    private BiConsumer<String, Collection<Object>> sqlAuditor;

    // Registers a new SQLServerDriver instance with DriverManager; open() calls this on every
    // connect.
    public static synchronized void initDrivers() throws SQLException {
        DriverManager.registerDriver(new SQLServerDriver());
    }

    public Jdbc(String url, String username, String password, Writer pipeWriter) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.pipeWriter = pipeWriter;
    }

    // Closes any current connection first, so calling open() again reconnects instead of keeping
    // the old one open; a SQLException from driver registration or connecting is rethrown wrapped
    // in an IOException.
    public void open() throws IOException {
        if (connection != null) {
            NioUtil.close(connection);
            connection = null;
        }
        try {
            initDrivers();
            connection = DriverManager.getConnection(url, username, password);
        } catch (SQLException t) {
            throw new IOException(t);
        }
    }

    /**
     * 回调一个JS函数
     */
    private Object callScriptFunction(Object jsFunc, Object... params) throws ExecutionException {
        try {
            // A null callback yields null, which the query loops treat as "keep going", so every
            // row is read.
            if (jsFunc == null) {
                return null;
            }
            Class<?> clazz = jsFunc.getClass();
            // Only objects whose class simple name is ScriptObjectMirror are accepted, and the
            // method is looked up by reflection, so the script engine class is never referenced
            // directly.
            if (!"ScriptObjectMirror".equals(clazz.getSimpleName())) {
                throw new IllegalAccessException(I18nUtils.getMessage("pctool_riip_core_invoke_method_failed") + jsFunc);
            }
            // Calls call(thisArg, args) with a null this; reflection failures and exceptions
            // thrown by the script are wrapped in ExecutionException.
            Method callMethod = clazz.getDeclaredMethod("call", Object.class, Object[].class);
            return callMethod.invoke(jsFunc, null, params);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new ExecutionException(I18nUtils.getMessage("pctool_riip_core_no_js_func"), e);
        }
    }

    // Feeds each row of a plain query to the script callback as an Entity map and stops early when
    // the callback returns Boolean.FALSE; any other result, including null or true, moves on to
    // the next row.
    public void querySql(String sql, Bindings callback) throws SQLException, ExecutionException {
        try (Statement stmt = connection.createStatement()) {
            fireSqlAudit(sql, Collections.emptyList());
            try (ResultSet resultSet = stmt.executeQuery(sql)) {
                Object result;
                EntityHandler entityHandler = new EntityHandler();

                Entity entity;
                while (true) {
                    // Each handle call advances the result set by one row and returns null once
                    // rows run out; the interrupt check comes after a row is read and before the
                    // callback sees it.
                    if ((entity = entityHandler.handle(resultSet)) == null) {
                        break;
                    } else if (isInterrupted) {
                        throw new CancellationException(cancelMessage);
                    }
                    result = callScriptFunction(callback, entity);
                    if (Boolean.FALSE.equals(result)) {
                        break;
                    }
                }
            }
        }
    }

    // Prepared variant of querySql: parameters are bound by position from params.values(), so the
    // map's iteration order sets the binding order and its keys are ignored, and params must not
    // be null. A LinkedHashMap holding a=1 then b=2 binds 1 to the first ? and 2 to the second.
    public void queryPreSql(String preSql, Map<String, Object> params, Bindings callback) throws SQLException, ExecutionException {
        try (PreparedStatement stmt = connection.prepareStatement(preSql)) {
            final Collection<Object> paramValues = params.values();
            // Auditing happens before binding and execution, so the auditor also sees statements
            // that then fail.
            fireSqlAudit(preSql, paramValues);
            StatementUtil.fillParams(stmt, paramValues);
            Object result;
            EntityHandler entityHandler = new EntityHandler();
            try (ResultSet resultSet = stmt.executeQuery()) {
                Entity entity;
                while ((entity = entityHandler.handle(resultSet)) != null) {
                    if (isInterrupted) {
                        throw new CancellationException(cancelMessage);
                    }
                    result = callScriptFunction(callback, entity);
                    if (Boolean.FALSE.equals(result)) {
                        break;
                    }
                }
            }
        }
    }

    // Collects every row of a plain query; an empty result gives an empty list, and an interrupt
    // partway through throws and discards the rows gathered so far.
    public List<Map<String, Object>> listBySql(String sql) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            fireSqlAudit(sql, Collections.emptyList());
            try (ResultSet resultSet = stmt.executeQuery(sql)) {
                EntityHandler entityHandler = new EntityHandler();
                List<Map<String, Object>> list = new ArrayList<>();
                Entity entity;
                while ((entity = entityHandler.handle(resultSet)) != null) {
                    if (isInterrupted) {
                        throw new CancellationException(cancelMessage);
                    }
                    list.add(entity);
                }
                return list;
            }
        }
    }

    // Prepared variant of listBySql, with the same positional binding as queryPreSql.
    public List<Map<String, Object>> listByPreSql(String preSql, Map<String, Object> params) throws SQLException {
        try (PreparedStatement preparedStatement = connection.prepareStatement(preSql)) {
            final Collection<Object> paramValues = params.values();
            fireSqlAudit(preSql, paramValues);
            StatementUtil.fillParams(preparedStatement, paramValues);
            EntityHandler entityHandler = new EntityHandler();
            List<Map<String, Object>> list = new ArrayList<>();
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                Entity entity;
                while ((entity = entityHandler.handle(resultSet)) != null) {
                    if (isInterrupted) {
                        throw new CancellationException(cancelMessage);
                    }
                    list.add(entity);
                }
            }
            return list;
        }
    }

    // Returns only the first row, or null when the query yields no rows; later rows are not read
    // and no interrupt check is made.
    public Map<String, Object> getBySql(String sql) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            fireSqlAudit(sql, Collections.emptyList());
            try (ResultSet resultSet = stmt.executeQuery(sql)) {
                EntityHandler entityHandler = new EntityHandler();
                return entityHandler.handle(resultSet);
            }
        }
    }

    public Map<String, Object> getByPreSql(String preSql, Map<String, Object> params) throws SQLException {
        try (PreparedStatement preparedStatement = connection.prepareStatement(preSql)) {
            final Collection<Object> paramValues = params.values();
            fireSqlAudit(preSql, paramValues);
            StatementUtil.fillParams(preparedStatement, paramValues);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                EntityHandler entityHandler = new EntityHandler();
                return entityHandler.handle(resultSet);
            }
        }
    }

    // Writes the tag line first, even when the query returns no rows, then one JSON line per row.
    public void printResultSet(String tag, String sql) throws SQLException, IOException {
        try (Statement stmt = connection.createStatement()) {
            fireSqlAudit(sql, Collections.emptyList());
            try (ResultSet resultSet = stmt.executeQuery(sql)) {
                EntityHandler entityHandler = new EntityHandler();
                Entity entity;
                printTag(tag);
                while ((entity = entityHandler.handle(resultSet)) != null) {
                    if (isInterrupted) {
                        throw new CancellationException(cancelMessage);
                    }
                    appendOutput(GsonUtils.toJson(entity));
                }
            }
        }
    }

    public void printPreResultSet(String tag, String preSql, Map<String, Object> params) throws SQLException, IOException {
        try (PreparedStatement preparedStatement = connection.prepareStatement(preSql)) {
            final Collection<Object> paramValues = params.values();
            fireSqlAudit(preSql, paramValues);
            StatementUtil.fillParams(preparedStatement, paramValues);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                EntityHandler entityHandler = new EntityHandler();
                printTag(tag);
                Entity entity;
                while ((entity = entityHandler.handle(resultSet)) != null) {
                    if (isInterrupted) {
                        throw new CancellationException(cancelMessage);
                    }
                    appendOutput(GsonUtils.toJson(entity));
                }
            }
        }
    }

    // Passes the title to the screen simulation's setLastCommand before writing the marker line.
    public void printTag(String title) throws IOException {
        if (screenSimulate != null) {
            screenSimulate.setLastCommand(title);
        }
        appendOutput(SPLITTER_CMD + title);
    }

    public void println(String text) throws IOException {
        appendOutput(text);
    }

    // Each line ends with CRLF. The pipe gets text only when a writer exists and logging is
    // enabled; the screen simulation gets it regardless of the log setting.
    private void appendOutput(String text) throws IOException {
        if (pipeWriter != null && logEnabled) {
            pipeWriter.write(text);
            pipeWriter.write("\r\n");
        }
        if (screenSimulate != null) {
            screenSimulate.append(text).append("\r\n");
        }
    }

    // Any exception from the auditor is logged and swallowed, so a failing auditor does not stop
    // the query.
    private void fireSqlAudit(String preSql, Collection<Object> paramValues) {
        if (sqlAuditor != null) {
            try {
                sqlAuditor.accept(preSql, paramValues);
            } catch (Exception e) {
                logger.error("fireSqlAudit", e);
            }
        }
    }

    //等待指定毫秒数, 可被interrupt()提前唤醒
    @SuppressWarnings({"WaitOrAwaitWithoutTimeout", "SynchronizationOnLocalVariableOrMethodParameter"})
    public synchronized void sleep(long ms) {
        // A task that is already interrupted fails at once instead of waiting.
        if (isInterrupted) {
            throw new CancellationException("interrupted");
        }
        boolean isNotInterrupted = true;
        while (isNotInterrupted) {
            try {
                // wait releases this object's monitor, letting interrupt() enter its synchronized
                // block and call notifyAll to end the wait early; wait(0) waits until notified,
                // and a negative ms throws IllegalArgumentException.
                this.wait(ms);
                isNotInterrupted = false;
            } catch (InterruptedException e) {
                // A thread interrupt ends the sleep without throwing, and the interrupt status is
                // restored so callers can still see it.
                Thread.currentThread().interrupt();
                isNotInterrupted = false;
            }
        }
    }

    @Override
    public void close() {
        // Nulling the field lets open() connect again afterwards.
        NioUtil.close(connection);
        connection = null;
    }

    @Override
    public void pauseLogWriting() {
        // Stops only pipe output; the screen simulation keeps receiving lines.
        logEnabled = false;
    }

    @Override
    public void resumeLogWriting() {
        logEnabled = true;
    }

    @Override
    public synchronized void interrupt() {
        // notifyAll needs the monitor held; it wakes a thread blocked in sleep(), while running
        // query loops throw CancellationException at their next row.
        this.isInterrupted = true;
        this.notifyAll();
    }

    public String getUrl() {
        return url;
    }

    public Writer getPipeWriter() {
        return pipeWriter;
    }

    public ScreenSimulate getScreenSimulate() {
        return screenSimulate;
    }

    public void setScreenSimulate(ScreenSimulate screenSimulate) {
        this.screenSimulate = screenSimulate;
    }

    // The auditor is read on each query, so changing it affects the next statement run.
    public void setSqlAuditor(BiConsumer<String, Collection<Object>> sqlAuditor) {
        this.sqlAuditor = sqlAuditor;
    }

    public BiConsumer<String, Collection<Object>> getSqlAuditor() {
        return sqlAuditor;
    }
}
