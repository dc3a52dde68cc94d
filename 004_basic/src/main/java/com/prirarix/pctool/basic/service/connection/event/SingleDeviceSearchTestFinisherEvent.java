/*
 * Reports that one device's search test has finished, carrying its DeviceSearchTask.SearchState
 * and an optional message. Both values stay mutable through setters.
 */
package com.prirarix.pctool.basic.service.connection.event;

import com.prirarix.pctool.basic.service.connection.DeviceSearchTask;

public class SingleDeviceSearchTestFinisherEvent  {


    private DeviceSearchTask.SearchState searchState;

    /**
     * Leaves message null. Readers of getMessage must allow for that when the event is built
     * without text.
     */
    public SingleDeviceSearchTestFinisherEvent(DeviceSearchTask.SearchState searchState) {
        this.searchState = searchState;
    }

    /**
     * Used when the finished test has text to show alongside its state, such as a reason for the
     * result.
     */
    public SingleDeviceSearchTestFinisherEvent(String msg, DeviceSearchTask.SearchState searchState) {
        message = msg;
        this.searchState = searchState;
    }

    /**
     * Set only by the two-argument constructor or setMessage.
     */
    private String message;

    public DeviceSearchTask.SearchState getSearchState() {
        return searchState;
    }

    public void setSearchState(DeviceSearchTask.SearchState searchState) {
        this.searchState = searchState;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
