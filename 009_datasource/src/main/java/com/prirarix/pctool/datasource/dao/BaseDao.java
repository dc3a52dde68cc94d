/*
 * A generic data-access base class that hands every operation to an injected BeetlSQL SQLManager,
 * bound to an entity class found by reflection from the subclass's generic superclass. Batch
 * insert and update calls run inside a caller's transaction when one is active and otherwise
 * start, commit or roll back their own. Lookup helpers build Query or LambdaQuery objects on the
 * resolved entity class. Most lambda-based helpers first check BeanKit.queryLambdasSupport and
 * fail fast with an IllegalArgumentException when it is false.
 */
package com.prirarix.pctool.datasource.dao;

import com.prirarix.pctool.datasource.i18n.DataSourceNLSMessage;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.beetl.sql.core.BeetlSQLException;
import org.beetl.sql.core.DSTransactionManager;
import org.beetl.sql.core.SQLManager;
import org.beetl.sql.core.SQLReady;
import org.beetl.sql.core.db.KeyHolder;
import org.beetl.sql.core.engine.PageQuery;
import org.beetl.sql.core.kit.BeanKit;
import org.beetl.sql.core.mapper.BaseMapper;
import org.beetl.sql.core.query.LambdaQuery;
import org.beetl.sql.core.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 占位类， DAO类都需要继承这个类
 * 
 */
public class BaseDao<T> implements BaseMapper<T> {

    /**
     * Written to only when a rollback itself fails inside the batch insert methods.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseDao.class);

    /**
     * Every data method dereferences this field, so injection must have happened before the first
     * call.
     */
    @Inject
    SQLManager sqlManager;

    @Override
    public void insert(Object entity) {
        sqlManager.insert(entity);
    }

    @Override
    public void insert(Object entity, boolean autDbAssignKey) {
        sqlManager.insert(entity, autDbAssignKey);
    }

    @Override
    public void insertTemplate(Object entity) {
        sqlManager.insertTemplate(entity);
    }

    @Override
    public void insertTemplate(Object entity, boolean autoDbAssignKey) {
        sqlManager.insertTemplate(entity, autoDbAssignKey);
    }

    @Override
    public void insertBatch(List<T> list) {
        // Follows the same transaction rule as insertBatchReturnCount but discards the statement
        // count.
        insertBatchReturnCount(list);
    }

    /**
     * Opens and commits its own transaction only when none is active, so a caller's transaction is
     * never committed early. Returns the number of statements in the batch, or 0 when the driver
     * reports null; a failure is rolled back and rethrown, a SQLException as a BeetlSQLException.
     */
    public int insertBatchReturnCount(List<T> list) {
        if (DSTransactionManager.inTrans()) {
            int[] count = sqlManager.insertBatch(this.getTargetEntity(), list);
            return count == null ? 0 : count.length;
        } else {
            try {
                DSTransactionManager.start();
                int[] count = sqlManager.insertBatch(this.getTargetEntity(), list);
                DSTransactionManager.commit();
                return count==null?0:count.length;
            } catch (SQLException | RuntimeException e) {
                try {
                    // Rollback is reached only on the path that started the transaction itself, so
                    // an outer transaction is never rolled back here.
                    DSTransactionManager.rollback();
                } catch (SQLException e1) {
                    LOGGER.error(DataSourceNLSMessage.datasource_batch_insert_error + e1.getMessage(), e1);
                }
                // The method declares no checked exceptions, so a SQLException has to be wrapped
                // before it can leave.
                throw e instanceof RuntimeException ? (RuntimeException) e : new BeetlSQLException(BeetlSQLException.SQL_EXCEPTION, e);
            }
        }
    }

    /**
     * Same transaction rule and failure handling as insertBatchReturnCount.
     */
    @Override
    public void insertBatch(List<T> list, boolean autoDbAssignKey) {
        if (DSTransactionManager.inTrans()) {
            sqlManager.insertBatch(this.getTargetEntity(), list, autoDbAssignKey);
        } else {
            try {
                DSTransactionManager.start();
                sqlManager.insertBatch(this.getTargetEntity(), list, autoDbAssignKey);
                DSTransactionManager.commit();
            } catch (SQLException | RuntimeException e) {
                try {
                    DSTransactionManager.rollback();
                } catch (SQLException e1) {
                    LOGGER.error(DataSourceNLSMessage.datasource_batch_insert_error + e1.getMessage(), e1);
                }
                throw e instanceof RuntimeException ? (RuntimeException) e : new BeetlSQLException(BeetlSQLException.SQL_EXCEPTION, e);
            }
        }
    }


    @Override
    public KeyHolder insertReturnKey(Object entity) {
        // The second argument asks the library to read back a database-assigned key, and the
        // KeyHolder is then filled from the int that insert returns.
        int insert = sqlManager.insert(entity, true);
        KeyHolder keyHolder = new KeyHolder();
        keyHolder.setKey(insert);
        return keyHolder;
    }

    @Override
    public int updateById(Object entity) {
        return sqlManager.updateById(entity);
    }

    @Override
    public int updateTemplateById(Object entity) {
        return sqlManager.updateTemplateById(entity);
    }

    @Override
    public int upsert(Object entity) {
        return sqlManager.upsert(entity);
    }

    @Override
    public int upsertByTemplate(Object entity) {
        return sqlManager.upsertByTemplate(entity);
    }

    @Override
    public int deleteById(Object key) {
        // The key alone does not identify a table, so the resolved entity class is passed along
        // with it.
        return sqlManager.deleteById(getTargetEntity(), key);
    }

    @Override
    public T unique(Object key) {
        return sqlManager.unique(this.getTargetEntity(), key);
    }

    @Override
    public T single(Object key) {
        throwJDKNot8SupportException(BeanKit.queryLambdasSupport);
        // The key is added as a query parameter and single() returns one matching row.
        return sqlManager.lambdaQuery(this.getTargetEntity()).addParam(key).single();
    }

    @Override
    public T lock(Object key) {
        return sqlManager.lock(this.getTargetEntity(), key);
    }

    @Override
    public List<T> all() {
        return sqlManager.all(this.getTargetEntity());

    }

    @Override
    public List<T> all(int start, int size) {
        return sqlManager.all(this.getTargetEntity(), start, size);
    }

    @Override
    public long allCount() {
        return sqlManager.allCount(this.getTargetEntity());
    }

    public List<T> list(Object param) {
        // Builds a lambda query from param and returns the selectSimple result list.
        return sqlManager.lambdaQuery(this.getTargetEntity()).addParam(param).selectSimple();
    }

    @Deprecated
    @Override
    public List<T> template(T entity) {
        // Passing true makes the guard a no-op, so this call always reaches sqlManager.template.
        throwJDKNot8SupportException(true);
        return sqlManager.template(entity);
    }

    @Deprecated
    @Override
    public <T1> T1 templateOne(T1 entity){
        throwJDKNot8SupportException(true);
        return null;
    }

    @Deprecated
    @Override
    public List<T> template(T entity, int start, int size) {
        throwJDKNot8SupportException(true);
        return new ArrayList<>();
    }

    @Deprecated
    @Override
    public void templatePage(PageQuery<T> query) {
        throwJDKNot8SupportException(true);
    }

    @Override
    public long templateCount(T entity){
        return 0L;
    }


    @Override
    public List<T> execute(String sql, Object... args) {
        // Result rows are mapped onto the resolved entity class, with args bound to the SQL in
        // order.
        return sqlManager.execute(sql, this.getTargetEntity(), args);
    }

    @Override
    public int executeUpdate(String sql, Object... args) {
        // The SQL and its arguments are wrapped in a SQLReady and run as an update, returning the
        // affected count.
        return sqlManager.executeUpdate(new SQLReady(sql, args));
    }


    /**
     * Like the insert batches, a failure is rolled back and rethrown, but a SQLException as it is,
     * and a failing rollback propagates instead of being logged.
     */
    public int updateBatch(List<T> list) throws SQLException {
        if (DSTransactionManager.inTrans()) {
            int[] count = sqlManager.updateBatchTemplateById(this.getTargetEntity(), list);
            return count == null ? 0 : count.length;
        } else {
            try {
                DSTransactionManager.start();
                int[] count = sqlManager.updateBatchTemplateById(this.getTargetEntity(), list);
                DSTransactionManager.commit();
                return count==null?0:count.length;
            } catch (SQLException | RuntimeException e) {
                DSTransactionManager.rollback();
                // The multi-catch rethrow keeps the original type, which the throws SQLException
                // clause allows.
                throw e;
            }
        }
    }

    public PageQuery<T> pageQuery(Object params, long pageNum, long pageSize) {
        throwJDKNot8SupportException(BeanKit.queryLambdasSupport);
        // Both values must be positive: pageNum 2 with pageSize 10 queries the second page of ten
        // rows, while pageNum 0 returns an empty PageQuery without touching the database.
        if (pageNum > 0 && pageSize > 0) {
            return sqlManager.lambdaQuery(this.getTargetEntity()).addParam(params).page(pageNum, pageSize);
        }
        return new PageQuery<>();
    }

    public List<Map<String, Object>> listMap(Object params) {
        throwJDKNot8SupportException(BeanKit.queryLambdasSupport);
        // A null filter returns an empty list without running any query.
        if (null == params) {
            return Collections.emptyList();
        }

        // mapSelect yields raw maps, so each row is copied below into a map keyed by String.
        List<Map> select = sqlManager.lambdaQuery(this.getTargetEntity()).addParam(params).mapSelect();
        if (select.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> list = new ArrayList<>(select.size());
        for (Map map : select){
            Map<String, Object> mp = new HashMap<>(map.size());
            // Each key is converted with toString, so a non-String column key still becomes a
            // usable String key.
            map.forEach((k, v) -> mp.put(k.toString(), v));
            list.add(mp);
        }
        return list;
    }

    public T getById(Serializable id) {
        throwJDKNot8SupportException(BeanKit.queryLambdasSupport);
        // The property name is fixed as "id"; the overload taking fieldName lets callers match on
        // another property.
        return sqlManager.query(getTargetEntity()).andEq("id", id).single();
    }

    public List<T> listByIds(Collection<? extends Serializable> ids) {
        throwJDKNot8SupportException(BeanKit.queryLambdasSupport);
        // Returns every row whose id is one of the given values, as a single IN condition.
        return sqlManager.query(getTargetEntity()).andIn("id", ids).select();
    }

    public T getById(String fieldName, Serializable id) {
        throwJDKNot8SupportException(BeanKit.queryLambdasSupport);
        return sqlManager.query(getTargetEntity()).andEq(fieldName, id).single();
    }

    public List<T> listByIds(String fieldName, Collection<? extends Serializable> ids) {
        throwJDKNot8SupportException(BeanKit.queryLambdasSupport);
        return sqlManager.query(getTargetEntity()).andIn(fieldName, ids).select();
    }

    public SQLManager getSQLManager() {
        return sqlManager;
    }

    public Query<T> createQuery() {
        // Unlike createLambdaQuery, this plain Query is built without the lambda-support check.
        return sqlManager.query(this.getTargetEntity());
    }

    public LambdaQuery<T> createLambdaQuery() {
        throwJDKNot8SupportException(BeanKit.queryLambdasSupport);
        return sqlManager.lambdaQuery(this.getTargetEntity());
    }

    @SuppressWarnings("unchecked")
    public Class<T> getTargetEntity() {
        // Nothing is cached, so each DAO call that needs the entity class walks the reflection
        // below again.
        return this.getEntityClass0();
    }

    @SuppressWarnings("unchecked")
    private Class<T> getEntityClass0() {
        // Starts from the runtime class. For class UserDao extends BaseDao<User>, the generic
        // superclass is BaseDao<User>, and User is returned.
        Object clazz = getClass();

        while (clazz instanceof Class) {
            Class<?> cls = (Class<?>) clazz;
            Type type = ((ParameterizedType) cls.getGenericSuperclass());

            if (type == null) {
                break;
            }
            Type[] types = ((ParameterizedType) type).getActualTypeArguments();
            for (Type t : types) {
                // Only a plain Class qualifies. A type variable such as E, or a parameterized
                // argument such as Map<String, Object>, is skipped.
                if (t instanceof Class) {
                    return (Class<T>) t;
                }
            }
            // type is a ParameterizedType, not a Class, so the loop stops after this pass; only
            // the immediate generic superclass of the runtime class is ever examined.
            clazz = type;
        }

        // Reached when no type argument of that superclass is a concrete class.
        throw new IllegalArgumentException(DataSourceNLSMessage.datasource_entity_not_found);
    }

    //判定jdk版本是否大于1.8
    private void throwJDKNot8SupportException(boolean isSupport){
        // The caller passes BeanKit.queryLambdasSupport or a constant. A false value aborts the
        // operation before any SQL is built.
        if(!isSupport){
            throw new IllegalArgumentException(DataSourceNLSMessage.datasource_jdk_version_error);
        }
    }



}
