/*
 * Listener for the phases of an inspection task: log collection, each collected rule, log analysis
 * and each analyzed feature. Begin hooks receive the task, and end hooks also get the elapsed time
 * and any exception. Every method has an empty default, and both boolean hooks return false, so
 * implementers override only the hooks they need.
 */
package com.prirarix.pctool.crt.extension.inspect.event;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;

public interface InspectPointEvent<S extends BaseTask<S, T>, T extends BaseTaskInfo> {
	default void beginLogCollect(S task){

	}

	default void beforeEndLogCollect(S task){

	}

	default void endLogCollect(S task, long executeTime, Exception ex){

	}

	default boolean afterEndLogCollect(S task) {
		return false;
	}

	default void beginCollectItem(S task, CmdFeature.CmdRule cmdItem){

	}

	default void endCollectItem(S task, CmdFeature.CmdRule cmdItem, long executeTime, Exception ex){

	}

	default void beginLogAnalysis(S task) {

	}

	default void beforeEndLogAnalysis(S task) {

	}

	default void endLogAnalysis(S task, long executeTime, Exception ex) {

	}

	default boolean afterEndLogAnalysis(S task) {
		return false;
	}

	default void beginAnalysisItem(S task, CmdFeature cmdFeature) {

	}

	default void endAnalysisItem(S task, CmdFeature cmdFeature, CmdFeatureResult result, long executeTime, Exception ex) {

	}
}
