package com.prirarix.pctool.ui.workbench.extensionpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.base.BasePage;
import com.prirarix.pctool.ui.workbench.ui.page.WorkbenchPage;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The workbench's menu services read contributions from the registry (here a registry answering
 * with the classes below) and order them as the window shows them.
 */
class MenuServicesTest {

    private static IEclipseContext context;

    @BeforeAll
    static void setUp() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test of this run started it
        }
        CompletableFuture<Stage> stage = new CompletableFuture<>();
        Platform.runLater(() -> stage.complete(new Stage()));
        context = EclipseContextFactory.create();
        context.set(Stage.class, stage.get(5, TimeUnit.SECONDS));
        context.set(StackPane.class, new StackPane());
        context.set(IExtensionRegistry.class, registry(Map.of(
                "com.prirarix.pctool.ui.workbench.top.menu", List.of(NetMenu.class, HiddenMenu.class, UserMenu.class),
                "com.prirarix.pctool.ui.workbench.bottom.menu", List.of(ElearningMenu.class, HomeMenu.class, OffMenu.class),
                "com.prirarix.pctool.ui.workbench.setting.menu", List.of(PreferenceMenu.class, HelpMenu.class),
                "com.prirarix.pctool.app.exit.validate", List.of(LateCheck.class, InspectCheck.class))));
    }

    @Test
    void topMenusComeInitialisedHighestOrderFirst() {
        List<AbstractTopMenuExtension> menus = ContextInjectionFactory.make(TopMenuService.class, context).getExtensionList();
        assertEquals(List.of(UserMenu.class, NetMenu.class), classes(menus));
        assertEquals(1, ((UserMenu) menus.get(0)).inits);
    }

    @Test
    void bottomSettingAndExitEntriesComeLowestOrderFirst() {
        assertEquals(List.of(HomeMenu.class, ElearningMenu.class),
                classes(ContextInjectionFactory.make(BottomMenuService.class, context).getExtensionList()));
        assertEquals(List.of(HelpMenu.class, PreferenceMenu.class),
                classes(ContextInjectionFactory.make(SettingMenuService.class, context).getExtensionList()));
        assertEquals(List.of(InspectCheck.class, LateCheck.class),
                classes(ContextInjectionFactory.make(ExitValidateService.class, context).getExtensionList()));
    }

    @Test
    void preselectedBottomMenuOpensOnTheFxThreadAndShowsSelected() throws Exception {
        IEclipseContext workbench = context.createChild();
        workbench.set(IExtensionRegistry.class, registry(Map.of(
                "com.prirarix.pctool.ui.workbench.bottom.menu", List.of(PickedMenu.class))));
        // statistics upload runs on its own thread and only logs its failures here
        workbench.set(StatService.class, new StatService());

        WorkbenchPage page = ContextInjectionFactory.make(WorkbenchPage.class, workbench);

        assertTrue(PickedMenu.OPENED_ON_FX_THREAD.get(5, TimeUnit.SECONDS));
        CompletableFuture<List<String>> styles = new CompletableFuture<>();
        Platform.runLater(() -> styles.complete(List.copyOf(page.lookup("#pickedMenu").getStyleClass())));
        assertEquals(List.of("bottom-menu-focus"), styles.get(5, TimeUnit.SECONDS));
    }

    private static List<Class<?>> classes(List<?> extensions) {
        return extensions.stream().map(Object::getClass).collect(Collectors.toList());
    }

    private static IExtensionRegistry registry(Map<String, List<Class<?>>> contributions) {
        return (IExtensionRegistry) Proxy.newProxyInstance(MenuServicesTest.class.getClassLoader(),
                new Class<?>[] {IExtensionRegistry.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("getConfigurationElementsFor") || args.length != 1) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    return contributions.getOrDefault(args[0], List.of()).stream().map(MenuServicesTest::element)
                            .toArray(IConfigurationElement[]::new);
                });
    }

    private static IConfigurationElement element(Class<?> clazz) {
        return (IConfigurationElement) Proxy.newProxyInstance(MenuServicesTest.class.getClassLoader(),
                new Class<?>[] {IConfigurationElement.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("createExecutableExtension") || !"class".equals(args[0])) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    return clazz.getConstructor().newInstance();
                });
    }

    public abstract static class TopMenu extends AbstractTopMenuExtension {
        @Override
        public Node getNode() {
            return null;
        }

        @Override
        public void action(StackPane contentPane, IEclipseContext context) {
        }
    }

    public static class UserMenu extends TopMenu {
        int inits;

        @Override
        protected void init() {
            inits++;
        }

        @Override
        protected int getOrder() {
            return 5;
        }
    }

    public static class NetMenu extends TopMenu {
        @Override
        protected int getOrder() {
            return 3;
        }
    }

    public static class HiddenMenu extends TopMenu {
        @Override
        protected int getOrder() {
            return 9;
        }

        @Override
        protected boolean validate() {
            return false;
        }
    }

    public static class HomeMenu extends AbstractBottomMenuExtension {
        public HomeMenu() {
            super("首页", "/image/home.png", 0, BasePage.class);
        }
    }

    public static class ElearningMenu extends AbstractBottomMenuExtension {
        public ElearningMenu() {
            super("在线学习", "/image/elearning.png", 5, BasePage.class);
        }
    }

    public static class PickedMenu extends AbstractBottomMenuExtension {
        static final CompletableFuture<Boolean> OPENED_ON_FX_THREAD = new CompletableFuture<>();

        public PickedMenu() {
            super("设备管理", "/image/setting.png", 1, BasePage.class);
            setSelect(true);
        }

        @Override
        public void open() {
            OPENED_ON_FX_THREAD.complete(Platform.isFxApplicationThread());
        }
    }

    public static class OffMenu extends AbstractBottomMenuExtension {
        public OffMenu() {
            super("知识库", "/image/knowl.png", 2, BasePage.class);
            setValidate(false);
        }
    }

    public abstract static class SettingMenu extends AbstractSettingMenuExtension {
        @Override
        public String getName() {
            return getClass().getSimpleName();
        }

        @Override
        public void open() {
        }
    }

    public static class HelpMenu extends SettingMenu {
        @Override
        protected int getOrder() {
            return 1;
        }
    }

    public static class PreferenceMenu extends SettingMenu {
        @Override
        protected int getOrder() {
            return 7;
        }
    }

    public abstract static class Check implements IExitValidate {
        @Override
        public boolean validate() {
            return false;
        }

        @Override
        public String getPrompt() {
            return "";
        }
    }

    public static class InspectCheck extends Check {
        @Override
        public int getOrder() {
            return 1;
        }
    }

    public static class LateCheck extends Check {
        @Override
        public int getOrder() {
            return 2;
        }
    }
}
