/*
 * Reads the stored command of a single configuration task by using plain JDBC on the master data
 * source. It turns the CLOB columns into strings while building a ConfigGenTaskCommand.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.ConfigGenTaskCommand;
import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;
import com.prirarix.pctool.plugins.toolkit.config_gen.utils.ClobUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 任务操作类
 **/
@Creatable
@Singleton
public class ConfigGenTaskCommandDao extends BaseDao<ConfigGenTaskCommand> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigGenTaskCommandDao.class);

    public ConfigGenTaskCommand getCommandByTaskId(String taskId) {
        // Soft-deleted rows are excluded, so a task whose command was marked deleted behaves as if
        // it had none.
        String sql = "SELECT * FROM PUBLIC.CONFIG_GEN_TASK_COMMAND WHERE IS_DELETE = false and TASK_ID = ?";
        try (Connection connection = getSQLManager().getDs().getMaster();
             PreparedStatement statement = connection.prepareStatement(sql);) {
            statement.setString(1, taskId);
            ResultSet resultSet = statement.executeQuery();
            // Only the first matching row is used; any further rows for the same task are ignored.
            if (resultSet.next()) {
                // The command column is kept as a Clob and also converted to text, and the HTML
                // column is stored as text only.
                ConfigGenTaskCommand taskCommand = ConfigGenTaskCommand.builder().taskId(taskId)
                        .command(resultSet.getClob("command"))
                        .commandText(ClobUtil.convertClob2Str(resultSet.getClob("command")))
                        .commandHtmlStr(ClobUtil.convertClob2Str(resultSet.getClob("command_html")))
                        .build();
                return taskCommand;
            }
        } catch (SQLException e) {
            // A SQL failure is only logged; execution falls through to the empty result below.
            LOGGER.error(ConfigGenNLSMessage.config_gen_exception_getting_data, e);
        }
        // If no row matches or the query fails, an empty builder object is returned rather than
        // null, so callers must check its fields.
        return ConfigGenTaskCommand.builder().build();
    }
}
