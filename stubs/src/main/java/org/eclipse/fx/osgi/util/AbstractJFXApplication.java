// Stand-in for e(fx)clipse (org.eclipse.fx.osgi.util, not on Maven Central): an Equinox application
// that runs a JavaFX application and hands its primary stage to jfxStart.
package org.eclipse.fx.osgi.util;

import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Application;
import javafx.stage.Stage;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * start launches JavaFX and returns when JavaFX ends, with the value of {@link #jfxStop()}.
 */
public abstract class AbstractJFXApplication implements IApplication {

    private static final AtomicReference<AbstractJFXApplication> RUNNING = new AtomicReference<>();

    private IApplicationContext applicationContext;

    @Override
    public Object start(IApplicationContext context) throws Exception {
        if (!RUNNING.compareAndSet(null, this)) {
            throw new IllegalStateException("A JavaFX application is already running");
        }
        this.applicationContext = context;
        try {
            Application.launch(JFXApp.class);
        } finally {
            RUNNING.set(null);
        }
        return jfxStop();
    }

    @Override
    public void stop() {
        javafx.application.Platform.exit();
    }

    /** Called on the JavaFX thread with the primary stage. */
    protected abstract void jfxStart(IApplicationContext applicationContext, Application jfxApplication, Stage primaryStage);

    /** Called when JavaFX has ended; the value is the application's exit value. */
    protected Object jfxStop() {
        return IApplication.EXIT_OK;
    }

    /** The JavaFX application that JavaFX makes; it calls the running AbstractJFXApplication. */
    public static final class JFXApp extends Application {

        @Override
        public void start(Stage primaryStage) {
            AbstractJFXApplication app = RUNNING.get();
            app.applicationContext.applicationRunning();
            app.jfxStart(app.applicationContext, this, primaryStage);
        }
    }
}
