/*
 * Has no fields or methods, so any meaning it carries comes from its type alone.
 */
package com.prirarix.pctool.basic.service.connection.event;

public class AddressMatchPluginFinishedEvent {
}
