/*
 * Extends the offline task with a list of collection rules: it counts them, puts
 * interval-collected rules ahead of the rest, notifies listeners before and after each rule is
 * collected, and rewrites the collected log in place in another format. A reset is allowed only
 * from the aborted or canceled state and removes the collected and error logs before the inherited
 * reset runs.
 */
package com.prirarix.pctool.crt.extension.inspect.feature;

import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTaskInfo;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature.CmdRule;
import com.prirarix.pctool.crt.extension.inspect.event.InspectPointEvent;
import com.prirarix.pctool.crt.extension.log.LogMapFactory;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.io.screen.ScreenSimulate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOnlineTask<S extends AbstractOnlineTask<S, T>, T extends BaseTaskInfo> extends AbstractOfflineTask<S, T>{
	private static final Logger logger = LoggerFactory.getLogger(AbstractOnlineTask.class);

	/**
	 * Rules to collect; the field may be null, which countCollects counts as zero.
	 */
	protected List<CmdRule> algorithms;

	protected AbstractOnlineTask(T info, File workspace, boolean overwrite) {
		super(info, workspace, overwrite);
	}

	protected int countCollects() {
		return null!= algorithms ? algorithms.size() : 0;
	}

	protected List<CmdRule> buildSortedCollects(List<CmdRule> algorithms) {
		if (algorithms == null || algorithms.isEmpty()) {
			return Collections.emptyList();
		}

		// interval-collected rules go first
		List<CmdRule> sortAlgorithms = new ArrayList<>(algorithms.size());
		// The two filters form a stable partition: [A(0), B(1), C(null), D(1)] becomes [B, D, A,
		// C], since only a flag equal to 1 counts as interval collection.
		sortAlgorithms.addAll(algorithms.stream()
				.filter(x -> Objects.equals(x.getIsIntervalCollection(), 1))
				.collect(Collectors.toList()));
		sortAlgorithms.addAll(algorithms.stream()
				.filter(x -> !Objects.equals(x.getIsIntervalCollection(), 1))
				.collect(Collectors.toList()));
		return sortAlgorithms;
	}

	@SuppressWarnings("unchecked")
	protected void covertCrtLogToXLog() throws IOException {
		// The converted log is first written to a temporary file in the workspace, so the original
		// stays intact until conversion has finished.
		Path tmpColLog = new File(workspace, "collect-original.bin").toPath();

		Path collectPath = logFile.toPath();

		Map<String, Object> extendData = Collections.emptyMap();
		if (null != extendDataGetter) {
			extendData = extendDataGetter.apply((S) this);
		}

		Path tmpPath = tmpColLog.getParent();

		Files.createDirectories(tmpPath);

		LogMapFactory.covertCrtLogToXLog(logFile, StandardCharsets.UTF_8, tmpColLog.toFile(), invertFileByte, extendData);

		// The original is deleted before the move because Files.move without REPLACE_EXISTING
		// fails when the target already exists.
		Files.delete(collectPath);
		Files.move(tmpColLog, collectPath);
	}

	@SuppressWarnings("unchecked")
	protected void fireBeginCollectItem(CmdRule cmdItem) {
		// Each listener is called in the list's iteration order with this task cast to S; the
		// casts are unchecked because the list holds wildcard listener types.
		for (InspectPointEvent<?, ?> inspectPointEventListener : inspectPointEventListeners) {
			((InspectPointEvent<S, T>) inspectPointEventListener).beginCollectItem((S) this,cmdItem);
		}
	}

	@SuppressWarnings("unchecked")
	protected void fireEndCollectItem(CmdRule cmdItem, long executeTime, Exception ex) {
		for (InspectPointEvent<?, ?> inspectPointEventListener : inspectPointEventListeners) {
			((InspectPointEvent<S, T>) inspectPointEventListener).endCollectItem((S) this,cmdItem,executeTime,ex);
		}
	}

	/**
	 * This class keeps no simulator: the getter returns null and the setter discards its argument.
	 */
	public ScreenSimulate getScreenSimulate() {
		return null;
	}

	public void setScreenSimulate(ScreenSimulate screenSimulate) {
	}

	@Override
	public void resetState() throws IOException {
		// Any state other than ABORTED or CANCELED is rejected with a localized
		// IllegalStateException before any file is touched.
		if (getState() != BaseTask.State.ABORTED && getState() != BaseTask.State.CANCELED) {
			throw new IllegalStateException(I18nUtils.getMessage("pctool_riip_ext_only_aborted_can_reset"));
		}

		if (null != logFile) {
			Files.deleteIfExists(logFile.toPath());
		}

		// deleteIfExists treats a missing log or error file as nothing to do, so a reset also
		// works when collection never produced them.
		Files.deleteIfExists(new File(workspace, "collect-error.bin").toPath());

		super.resetState();
	}

	public List<CmdRule> getAlgorithms() {
		return algorithms;
	}

	public void setAlgorithms(List<CmdRule> algorithms) {
		this.algorithms = algorithms;
	}
}
