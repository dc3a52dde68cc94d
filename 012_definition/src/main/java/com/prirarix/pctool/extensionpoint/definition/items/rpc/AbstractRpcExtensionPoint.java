/*
 * Empty base class that RPC extension point implementations can extend.
 */
package com.prirarix.pctool.extensionpoint.definition.items.rpc;

public abstract class AbstractRpcExtensionPoint implements IRpcExtensionPoint {

}
