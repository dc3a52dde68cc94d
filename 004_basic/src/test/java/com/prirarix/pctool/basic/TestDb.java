package com.prirarix.pctool.basic;

import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.service.StatService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.h2.jdbcx.JdbcDataSource;

/**
 * Test support: an e4 context over a fresh H2 file holding 010's application schema, as the 009
 * DataSource service gives it to 004's DAOs (the URL options of 009's database.properties; the
 * database stays open between connections as 009's pool keeps it).
 */
public final class TestDb {

    private TestDb() {
    }

    public static IEclipseContext context(Path dir) throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:" + dir.resolve("pctool").toAbsolutePath()
                + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        String schema = new String(TestDb.class.getResourceAsStream("/sql/do/1.0.0.sql").readAllBytes(),
                StandardCharsets.UTF_8);
        try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
            for (String sql : schema.split(";\\s*\\n")) {
                String statementText = sql.replaceAll("(?m)^--.*$", "").trim();
                // the version bookkeeping table belongs to 010's InitDBService
                if (!statementText.isEmpty() && !statementText.contains("db_version")) {
                    statement.execute(statementText);
                }
            }
        }
        IEclipseContext context = EclipseContextFactory.create();
        context.set(DataSource.class, dataSource);
        // statistics upload runs on its own thread and only logs its failures here
        context.set(StatService.class, new StatService());
        return context;
    }

    /**
     * Logs a user in the way the login dialogs do (UserService.saveOrUpdateUser).
     */
    public static User login(IEclipseContext context, String userId, UserType userType) {
        User user = new User();
        user.setUserId(userId);
        user.setUserName("user-" + userId);
        user.setUserType(userType);
        user.setToken("token-" + userId);
        user.setLogin(true);
        ContextInjectionFactory.make(UserService.class, context).saveOrUpdateUser(user);
        return ContextInjectionFactory.make(UserService.class, context).getLoginUserOrDefault();
    }
}
