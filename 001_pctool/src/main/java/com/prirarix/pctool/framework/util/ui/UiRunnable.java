/*
 * Carries the browser and query ids with a task, so the pool's rejection handler can fail the
 * originating page query.
 */
package com.prirarix.pctool.framework.util.ui;

/**
 * UI运行实例工具类
 *
 * @title: UiRunnable
 * @package com.prirarix.pctool.framework.util.ui
 */
class UiRunnable implements Runnable {

    private final long browserId;

    private final long queryId;

    private final Runnable runnable;

    public UiRunnable(long browserId, long queryId, Runnable runnable) {
        this.browserId = browserId;
        this.queryId = queryId;
        this.runnable = runnable;
    }

    @Override
    public void run() {

        // Delegates unchanged; the ids are never used while the task runs.
        this.runnable.run();
    }

    public long getBrowserId() {
        return browserId;
    }

    public long getQueryId() {
        return queryId;
    }
}
