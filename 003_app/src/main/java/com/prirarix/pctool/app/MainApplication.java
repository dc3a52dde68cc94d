/*
 * A standalone JavaFX entry that loads /fxml/browser.fxml into a 960x600 window and shows it. If
 * loading fails, the stack trace is printed and root remains null.
 */
package com.prirarix.pctool.app;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.fx.osgi.util.AbstractJFXApplication;

public class MainApplication extends AbstractJFXApplication {

	@Override
	protected void jfxStart(IApplicationContext applicationContext, Application jfxApplication, Stage primaryStage) {

		primaryStage.setTitle("JavaFX Browser Example");

		Parent root = null;
		try {
			// The leading slash resolves the path from the classpath root, not from this class's
			// package.
			root = FXMLLoader.load(getClass().getResource("/fxml/browser.fxml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		Scene scene = new Scene(root, 960, 600);
		primaryStage.setScene(scene);
		primaryStage.show();
	}

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	protected Object jfxStop() {
		return super.jfxStop();
	}
}
