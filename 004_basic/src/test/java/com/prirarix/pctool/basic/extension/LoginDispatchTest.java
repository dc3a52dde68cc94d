package com.prirarix.pctool.basic.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirarix.pctool.basic.TestDb;
import com.prirarix.pctool.basic.dto.UserVo;
import com.prirarix.pctool.basic.extensionpoint.AbstractLoginExtension;
import com.prirarix.pctool.basic.extensionpoint.LoginExtensionService;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A click on the user entry of the top menu: the contributions to com.prirarix.pctool.basic.user.login
 * are asked in registry order, then the USO login, and the first that accepts handles the click.
 */
class LoginDispatchTest {

    static final List<String> CALLS = new ArrayList<>();

    @TempDir
    Path dir;

    private IEclipseContext context;

    @BeforeEach
    void setUp() throws Exception {
        CALLS.clear();
        context = TestDb.context(dir);
        // what the workbench (003 MainApp) and e4 put in the context
        context.set(Stage.class, null);
        context.set(StackPane.class, null);
        // outside Equinox @LocalInstance has no supplier, so the plain context value is injected
        context.set(FXMLLoader.class, new FXMLLoader());
        context.set(IEventBroker.class, (IEventBroker) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IEventBroker.class}, (proxy, method, args) -> {
                    CALLS.add("subscribe " + args[0]);
                    return true;
                }));
    }

    @Test
    void firstValidContributionHandlesTheClickBeforeTheUsoLogin() {
        context.set(IExtensionRegistry.class, registry(Declining.class, NotALoginExtension.class, Accepting.class));

        List<AbstractLoginExtension> extensions = ContextInjectionFactory.make(LoginExtensionService.class, context)
                .getExtensions();
        assertEquals(2, extensions.size());

        ContextInjectionFactory.make(UserInfoTopMenu.class, context).action(null, context);

        // nobody is logged in: the accepting extension listens for the login event, then opens its dialog
        assertEquals(List.of("Declining.validate", "Accepting.validate", "subscribe eventbus/userLogin",
                "Accepting.login"), CALLS);
    }

    @Test
    void aLoggedInUserGetsTheInfoPopup() {
        context.set(IExtensionRegistry.class, registry(Accepting.class));
        UserVo userVo = new UserVo();
        userVo.setId("local-id");

        ContextInjectionFactory.make(LoginExtensionService.class, context).getExtensions().get(0)
                .trigger(null, userVo);

        assertEquals(List.of("Accepting.popup local-id"), CALLS);
    }

    private static IExtensionRegistry registry(Class<?>... contributions) {
        return (IExtensionRegistry) Proxy.newProxyInstance(LoginDispatchTest.class.getClassLoader(),
                new Class<?>[] {IExtensionRegistry.class}, (proxy, method, args) -> {
                    assertEquals("com.prirarix.pctool.basic.user.login", args[0]);
                    List<IConfigurationElement> elements = new ArrayList<>();
                    for (Class<?> clazz : contributions) {
                        elements.add((IConfigurationElement) Proxy.newProxyInstance(
                                LoginDispatchTest.class.getClassLoader(), new Class<?>[] {IConfigurationElement.class},
                                (p, m, a) -> clazz.getConstructor().newInstance()));
                    }
                    return elements.toArray(new IConfigurationElement[0]);
                });
    }

    public static class Declining extends AbstractLoginExtension {
        @Override
        public boolean validate() {
            CALLS.add("Declining.validate");
            return false;
        }

        @Override
        protected void showUserInfoPopup(HBox userHbox, UserVo userVo) {
            CALLS.add("Declining.popup");
        }

        @Override
        protected void showUserLoginDialog() {
            CALLS.add("Declining.login");
        }
    }

    public static class Accepting extends AbstractLoginExtension {
        @Override
        public boolean validate() {
            CALLS.add("Accepting.validate");
            return true;
        }

        @Override
        protected void showUserInfoPopup(HBox userHbox, UserVo userVo) {
            CALLS.add("Accepting.popup " + userVo.getId());
        }

        @Override
        protected void showUserLoginDialog() {
            CALLS.add("Accepting.login");
        }
    }

    public static class NotALoginExtension {
    }
}
