/*
 * Declares one operation that takes a File and produces a File, reporting failure as
 * BusinessException.
 */
package com.prirarix.pctool.plugins.collect.handle;

import com.prirarix.pctool.framework.exception.BusinessException;

import java.io.File;

public interface LogBuildHandle {

	File buildLog(File catalog) throws BusinessException;
	
}
