/*
 * Passes the process command-line arguments to FileProtocolUtils once the main window's page has
 * first finished loading. check creates a listener on the load worker's state. On the first
 * SUCCEEDED state the listener unregisters itself and hands the scan to ThreadUtils.run. Each
 * argument goes to notifyHandlers, and any exception is logged.
 */
package com.prirarix.pctool.mainapp.misc;

import com.prirarix.pctool.framework.jna.Kernel32Ex;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.windows.FileProtocolUtils;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileProtocolChecker implements ChangeListener<Worker.State> {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileProtocolChecker.class);

    private final ReadOnlyObjectProperty<Worker.State> property;

    public FileProtocolChecker(CefWindow window) {
        this.property = window.getEngine().getLoadWorker().stateProperty();
        this.property.addListener(this);
    }

    @Override
    public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) {
        // Removing the listener first means later page loads do not repeat the scan.
        if (Worker.State.SUCCEEDED.equals(newState)) {
            this.property.removeListener(this);
            ThreadUtils.run(this::checkProtocol);
        }
    }

    private void checkProtocol() {
        try {
            String[] commandArgs = Kernel32Ex.getCommandArgs();

            for (String commandArg : commandArgs) {
                FileProtocolUtils.notifyHandlers(commandArg);
            }


            LOGGER.info("Execute custom protocol end");
        } catch (Exception e) {
            LOGGER.error("Failed to start the protocol function", e);
        }
    }

    public static void check(CefWindow cefWindow) {
        // No reference is kept here because the state property holds the instance as a listener
        // until SUCCEEDED.
        new FileProtocolChecker(cefWindow);
    }
}
