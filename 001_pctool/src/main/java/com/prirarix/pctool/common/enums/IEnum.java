/*
 * Common contract for enums that expose an integer value and display text.
 */
package com.prirarix.pctool.common.enums;

/********
* 
* 实现IEnum接口实现值域的统一扩展 , 更加灵活的新增值
*
*/
public interface IEnum {

	Integer getValue();

	String getText();
}
