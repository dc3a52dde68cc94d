/*
 * Holds four independent failure flags from a login attempt: authentication failure, timeout,
 * refusal and reset. All start false, and isAnyFailed turns true once any one of them is set. The
 * flags are private, so they change only through the setters.
 */
package com.prirarix.pctool.plugins.device.service;

/**
 * 登录状态
 *
 */
class LoginState {

    private boolean authFailed;
    private boolean timeout;
    private boolean refused;
    private boolean reset;

    boolean isAnyFailed() {
        return authFailed || timeout || refused || reset;
    }

    public boolean isAuthFailed() {
        return authFailed;
    }

    public boolean isTimeout() {
        return timeout;
    }

    public boolean isRefused() {
        return refused;
    }

    public boolean isReset() {
        return reset;
    }

    public void setAuthFailed(boolean authFailed) {
        this.authFailed = authFailed;
    }

    public void setTimeout(boolean timeout) {
        this.timeout = timeout;
    }

    public void setRefused(boolean refused) {
        this.refused = refused;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }
}
