/*
 * Reads and writes rows of the remote_history table through Commons DbUtils, opening a new
 * QueryRunner on the injected DataSource in each call. Every method catches any exception, logs it
 * and returns false, null or an empty list, so callers cannot tell a database failure from a
 * missing row. Queries map rows to RemoteHistory with GenerousBeanProcessor, which matches
 * snake_case columns such as user_id to camelCase properties such as userId. The listing queries
 * sort newest first by created_date.
 */
package com.prirarix.pctool.toolkit.bridge.dao;

import com.prirarix.pctool.toolkit.bridge.entity.RemoteHistory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the e4 injector create the DAO and fill dataSource; an instance built with new has a null
 * dataSource, so each query fails into its catch block.
 */
@Creatable
public class RemoteHistoryDao {
	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteHistoryDao.class);
	
	@Inject
	private DataSource dataSource;

	public boolean insert(RemoteHistory remoteHistory) {
		QueryRunner queryRunner = new QueryRunner(dataSource);
		String sql = "INSERT INTO remote_history (id, user_id, remote_id, ip, protocol, log_name, created_date, modified_date, is_deleted, remark) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
		
		try {
			// The parameter order must follow the column list in the SQL; the caller supplies the
			// id, it is not generated here.
			Object[] params = new Object[] { remoteHistory.getId(), remoteHistory.getUserId(),
					remoteHistory.getRemoteId(), remoteHistory.getIp(), remoteHistory.getProtocol(), remoteHistory.getLogName(), remoteHistory.getCreatedDate(),
					remoteHistory.getModifiedDate(), remoteHistory.getIsDeleted(), remoteHistory.getRemark() };
			int i = queryRunner.update(sql, params);
			// Returns true only when exactly one row was written.
			if (i == 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LOGGER.error("insert remote_history failed",e);
		}
		return false;
	}

	public boolean deleteByPrimaryKey(String id) {
		QueryRunner queryRunner = new QueryRunner(dataSource);
		String sql = "delete from remote_history where id=?";
		
		try {
			Object[] params = new Object[] { id };
			// Zero rows, meaning no row has that id, returns false just like a failure.
			int i = queryRunner.update(sql, params);
			if (i == 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LOGGER.error("delete remote_history failed",e);
		}
		return false;
	}

	public boolean updateByPrimaryKey(RemoteHistory remoteHistory) {
		QueryRunner queryRunner = new QueryRunner(dataSource);
		String sql = "UPDATE remote_history SET remote_id=?, ip=?, protocol=?, log_name=?, modified_date=?, is_deleted=?, remark=? WHERE (id=?);";
		
		try {
			// user_id and created_date are left unchanged; id comes last because it fills the
			// WHERE placeholder.
			Object[] params = new Object[] { remoteHistory.getRemoteId(),
					remoteHistory.getIp(), remoteHistory.getProtocol(),
					remoteHistory.getLogName(),
					remoteHistory.getModifiedDate(), remoteHistory.getIsDeleted(),
					remoteHistory.getRemark(), remoteHistory.getId()};
			int i = queryRunner.update(sql, params);
			if (i == 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LOGGER.error("update remote_history failed",e);
		}
		return false;
	}

	public RemoteHistory selectByPrimaryKey(String id) {
		QueryRunner queryRunner = new QueryRunner(dataSource);
		String sql = "select * from remote_history where id=?";
		
		BeanHandler<RemoteHistory> handler = new BeanHandler<RemoteHistory>(
				RemoteHistory.class, new BasicRowProcessor(
						new GenerousBeanProcessor()));
		
		Object[] params = new Object[] { id };
		try {
			// BeanHandler returns null when no row matches, so null means either not found or an
			// error.
			return queryRunner.query(sql, handler, params);
		} catch (Exception e) {
			LOGGER.error("select remote_history failed",e);
		}
		return null;
	}
	
	public List<RemoteHistory> select(String userId, String agentId, String date){
		QueryRunner queryRunner = new QueryRunner(dataSource);
		String condition = "";
		List<Object> params = new ArrayList<Object>();
		// userId always fills the first placeholder; each optional filter appends its clause and
		// its parameter in the same order, keeping placeholders and values aligned.
		params.add(userId);
		// A blank agentId or date drops that filter. An agentId of "12" becomes '%12%', matching
		// any remote_id that contains 12; a % or _ inside agentId also acts as a wildcard.
		if(StringUtils.isNotBlank(agentId)) {
			condition += " and remote_id like ?";
			params.add("%"+agentId+"%");
		}
		if(StringUtils.isNotBlank(date)) {
			// date must be a yyyy-MM-dd string to equal the formatted created_date.
			condition += " and FORMATDATETIME(created_date,'yyyy-MM-dd')=?";
			params.add(date);
		}
		String sql = "select * from remote_history where user_id=? "+condition+" order by created_date desc";
		BeanListHandler<RemoteHistory> handler = new BeanListHandler<RemoteHistory>(
				RemoteHistory.class, new BasicRowProcessor(
						new GenerousBeanProcessor()));
		
		// If the query throws, this empty list is returned unchanged.
		List<RemoteHistory> remoteHistoryList = new ArrayList<RemoteHistory>();
		try {
			remoteHistoryList = queryRunner.query(sql, handler, params.toArray());
		} catch (Exception e) {
			LOGGER.error("select all remote_history failed",e);
		}
		return remoteHistoryList;
	}

	public List<RemoteHistory> selectWithOverdue(String userId) {
		QueryRunner queryRunner = new QueryRunner(dataSource);
		// Selects this user's rows whose created_date is at least 90 days before now, counted by
		// datediff in days: a row 90 days old is included, one 89 days old is not.
		String sql = "select * from remote_history where user_id=? and datediff(DAY,CREATED_DATE,Now()) >=90 order by created_date desc";
		
		BeanListHandler<RemoteHistory> handler = new BeanListHandler<RemoteHistory>(
				RemoteHistory.class, new BasicRowProcessor(
						new GenerousBeanProcessor()));
		
		Object[] params = new Object[] { userId};
		List<RemoteHistory> remoteHistoryList = new ArrayList<RemoteHistory>();
		try {
			remoteHistoryList = queryRunner.query(sql, handler, params);
		} catch (Exception e) {
			LOGGER.error("select all remote_history failed",e);
		}
		return remoteHistoryList;
	}
	
	public List<RemoteHistory> selectAllWithUserId(String userId) {
		QueryRunner queryRunner = new QueryRunner(dataSource);
		String sql = "select * from remote_history where user_id=? order by created_date desc";
		
		BeanListHandler<RemoteHistory> handler = new BeanListHandler<RemoteHistory>(
				RemoteHistory.class, new BasicRowProcessor(
						new GenerousBeanProcessor()));
		
		Object[] params = new Object[] { userId};
		List<RemoteHistory> remoteHistoryList = new ArrayList<RemoteHistory>();
		try {
			remoteHistoryList = queryRunner.query(sql, handler, params);
		} catch (Exception e) {
			LOGGER.error("select all remote_history failed",e);
		}
		return remoteHistoryList;
	}

	public List<RemoteHistory> selectAll() {
		QueryRunner queryRunner = new QueryRunner(dataSource);
		String sql = "select * from remote_history order by created_date desc";
		
		BeanListHandler<RemoteHistory> handler = new BeanListHandler<RemoteHistory>(
				RemoteHistory.class, new BasicRowProcessor(
						new GenerousBeanProcessor()));
		
		List<RemoteHistory> remoteHistoryList = new ArrayList<RemoteHistory>();
		try {
			// Applies no user filter, so it returns every user's rows.
			remoteHistoryList = queryRunner.query(sql, handler);
		} catch (Exception e) {
			LOGGER.error("select all remote_history failed",e);
		}
		return remoteHistoryList;
	}

}
