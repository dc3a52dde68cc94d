/*
 * Loads every command row stored for a configuration template through plain JDBC. It converts the
 * CLOB columns to strings and keeps each row's source, so callers can see where a command came
 * from.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.ConfigGenTemplateCommand;
import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;
import com.prirarix.pctool.plugins.toolkit.config_gen.utils.ClobUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 模板命令操作类
 **/
@Creatable
@Singleton
public class ConfigGenTemplateCommandDao extends BaseDao<ConfigGenTemplateCommand> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigGenTemplateCommandDao.class);

    public List<ConfigGenTemplateCommand> getCommandByTemplateId(String templateId) {
        // Starts empty and stays empty when no rows match, so callers never get null.
        List<ConfigGenTemplateCommand> list = new ArrayList<>();

        // Matches on template_id only, with no is_delete filter, so every row stored for the
        // template is returned.
        String sql = "SELECT * FROM PUBLIC.CONFIG_GEN_TEMPLATE_COMMAND WHERE template_id" + " = ?";
        try (Connection connection = getSQLManager().getDs().getMaster();
             PreparedStatement statement = connection.prepareStatement(sql);) {
            statement.setString(1, templateId);
            ResultSet resultSet = statement.executeQuery();
            // One template can own several command rows; each becomes its own list entry in
            // result-set order.
            while (resultSet.next()) {
                ConfigGenTemplateCommand command = ConfigGenTemplateCommand.builder()
                        .templateId(resultSet.getString("template_id"))
                        .command(resultSet.getClob("command"))
                        .commandText(ClobUtil.convertClob2Str(resultSet.getClob("command")))
                        .commandHtmlStr(ClobUtil.convertClob2Str(resultSet.getClob("command_html")))
                        .source(resultSet.getString("source")).build();
                list.add(command);
            }
        } catch (SQLException e) {
            // The error is logged and the list is still returned, holding any rows read before the
            // failure.
            LOGGER.error(ConfigGenNLSMessage.config_gen_exception_getting_data, e);
        }
        return list;
    }
}
