/*
 * ExitValidateService gathers the implementations and sorts them ascending by getOrder.
 */
package com.prirarix.pctool.ui.workbench.extensionpoint;

/**
 * 退出应用程序时使用的校验策略
 */
public interface IExitValidate {
	public boolean validate();

	public String getPrompt();
	
	public int getOrder();
}
