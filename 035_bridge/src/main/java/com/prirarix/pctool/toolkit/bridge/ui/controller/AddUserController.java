/*
 * Connects from the add-user dialog by passing connectBean to ConsoleMainController.appendUser. On
 * its success callback, it closes the dialog, records the partner ID as recent and then runs the
 * base-class callback that saves the account binding.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller;

import com.jfoenix.controls.JFXAlert;

import javafx.util.Callback;

import javax.inject.Inject;

public class AddUserController extends AbstractConnectFormController {
    @Inject
    private ConsoleMainController consoleMainController;

    /**
     * Must be set through setDialog before a connection succeeds, because the success callback
     * closes it.
     */
    private JFXAlert<Void> dialog;

    @Override
    protected void connect(Callback<Void, Void> callback) {
        statService.hints("add-user/connect-btn", "新建连接页/点击连接用户");

        consoleMainController.appendUser(mainPane, connectBean, new Callback<Void, Void>() {

            @Override
            public Void call(Void param) {
                dialog.close();

                remoteIdService.saveRecentlyId(partnerIdTextField);

                callback.call(null);

                return null;
            }

        });
    }

    public void setDialog(JFXAlert<Void> dialog) {
        this.dialog = dialog;
    }

}
