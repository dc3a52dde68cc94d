/*
 * Collects command output from one online device through a plugin's scripts and writes it to an
 * XML result file. collect() loads the plugin's header script, driver and template, then logs in
 * and runs initHostName(). It then runs each template item in order, appends the output to one
 * buffer, records failed items in taskResult and moves progress from 10 toward 80. After each
 * executeWith item, patternDetection() checks that the output ends with the device host name. If
 * it does not, the method records the command prefix, reruns the whole collection with that prefix
 * skipped, and ends the outer run; the error list and host name are instance fields, so they carry
 * into the rerun.
 */
package com.prirarix.pctool.inspect.domain;

import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.inspect.util.CrtLogUtils;
import com.prirarix.pctool.crt.exception.RiipScriptException;
import com.prirarix.pctool.crt.io.RiipDebugOutputStream;
import com.prirarix.pctool.crt.template.plugin.misc.ErrorRule;
import com.prirarix.pctool.crt.event.StringReceivedEvent;
import com.prirarix.pctool.crt.event.StringReceivedListener;
import com.prirarix.pctool.plugins.device.service.CollectService;
import com.prirarix.pctool.crt.utils.URIUtil;
import com.prirarix.pctool.crt.template.plugin.domain.CollectItem;
import com.prirarix.pctool.crt.template.plugin.domain.CollectTemplate;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在线设备
 * 
 *
 */
public class OnlineTask extends AbstractTask {
	private static final Logger LOGGER = LoggerFactory.getLogger(OnlineTask.class);

	private URI uri;
	private CollectService collectService;
	/**
	 * Method-name prefixes of executeWith commands whose mode entry failed; a later item whose
	 * script starts with any of them is skipped, and the list survives reruns.
	 */
	private List<String> errorCommandList = new ArrayList<String>();
	private String hostName;

	/**
	 * Group 1 is the text before the marker on that same line, since . does not match a line
	 * break.
	 */
	private Pattern hostNamePattern = Pattern.compile("(.+)!---mark _pluginId_");
	/**
	 * For a script such as executeWithX("a") group 1 is executeWithX, the name before the first
	 * parenthesis that has at least one character after it.
	 */
	private Pattern methodPattern = Pattern.compile("(executeWith.+?)\\(.+");

	public OnlineTask(String taskId, String pluginId, TaskOptions taskOptions, URI uri) {
		super(taskId, pluginId, taskOptions);
		this.uri = uri;
		taskResult.setTaskTypeAdditionalInfo(URIUtil.getStringWithoutAuth(uri));
	}

	/**
	 * Must be set before collect() runs, because debugOutput() registers its listener only when
	 * this is non-null.
	 */
	private RiipDebugOutputStream debugOutput = null;
	
	@Override
	public void collect() throws Exception {
		String collectHeaderScript = PluginLoaderUtils.getPluginLoaderExt().getCollectHeaderScript(pluginId);
		String driverScript = PluginLoaderUtils.getPluginLoaderExt().getDriver(pluginId).getScript();
		CollectTemplate collectTemplate = PluginLoaderUtils.getPluginLoaderExt().getCollectTemplate(pluginId);

		StringBuilder sb = new StringBuilder();
		CollectItem collectItem = new CollectItem();
		try {
			// The service is created before debugOutput() so the listener sees every received
			// string, including login output.
			collectService = new CollectService(uri);
			debugOutput();
			collectService.loadHeaderScript(collectHeaderScript);
			
			// 登录
			boolean isLogined=false;
			// A login exception and a false result end the same way, and the original exception is
			// not kept.
			try {
				isLogined = collectService.login(driverScript);
			} catch (Exception e) {
				throw new PctoolException("设备登录失败，请检查连接信息");
			}

			if (!isLogined) {
				throw new PctoolException("设备登录失败，请检查连接信息");
			}
			// Login counts as 10 percent; the item loop scales the rest onto the range 10 to 80.
			progress = 10;

			// 初始化主机名
			try {
				// A plugin script without initHostName is only logged, and collection continues.
				collectService.eval("initHostName()");
			} catch (RiipScriptException e2) {
				LOGGER.error("initHostName not define!", e2);
			}

			// 执行采集项
			for (int i = 0; i < collectTemplate.getCollectItems().size(); i++) {
				// 是否取消采集线程
				if (canceled) {
					LOGGER.info(taskId + "任务在采集时取消");
					throw new CancellationException("cancle");
				}

				collectItem = collectTemplate.getCollectItems().get(i);
				// 采集项受执行情况影响时，是否忽略当前采集项
				boolean isSkip = false;
				for (String errorCommand : errorCommandList) {
					// This is a prefix match, so a recorded executeWithX also skips executeWithXY
					// items.
					if (collectItem.getScript().startsWith(errorCommand)) {
						isSkip = true;
						break;
					}
				}

				// 只执行未被忽略的采集项
				if (!isSkip) {
					boolean collected = false;
					try {
						String resultTemp = collectService.collect(collectItem.getScript());
						// The Java literal is the backspace character, not a regex word boundary,
						// so this strips backspaces.
						resultTemp = resultTemp.replaceAll("\b", "");
						sb.append(resultTemp);
						// Set before patternDetection so that its exceptions, including a rerun's,
						// are rethrown instead of being recorded as an item error.
						collected = true;
						
						// 模式进入失败时已重新采集，直接结束
						boolean flag = patternDetection(collectItem, sb);
						// The rerun has already written the XML file, so this run stops without
						// writing its own.
						if (flag) return;	
						
					} catch (Exception exp) {
						if (collected) throw exp;
						String errorMessage = exp.getMessage()==null?exp.toString():exp.getMessage();
						String errorCause = exp.getCause()==null?"":exp.getCause().toString();
						ErrorRule errorRule = new ErrorRule(pluginId, collectItem.getScript(), errorMessage,
								errorCause);
						taskResult.getTaskErrorList().add(errorRule);
						LOGGER.error("执行collect脚本异常,脚本为：" + collectItem.getScript() , exp);
					}
					// (i+1)*100/size is integer division before scaling. With 3 items the first
					// gives 100/3=33, then 33*0.7+10=33.1, which rounds to 33. The last item gives
					// 100*0.7+10=80.
					int progress = (int) Math.round((i + 1) * 100 / collectTemplate.getCollectItems().size() * 0.7 + 10.0);
					this.progress = progress;
				}

			}
		} catch (CancellationException exp) {
			throw exp;
		} catch (PctoolException exp) {
			throw exp;
		} catch (Exception exp) {
			// Other failures are wrapped with the script of the current item so the message names
			// it.
			throw new Exception(exp.getMessage() + "采集项异常:" + collectItem.getScript(), exp);
		} finally {
			if (collectService != null)
				collectService.logout();
		}

		// Reached only when no rerun happened in this call; taskDir comes from the superclass.
		File xmlFile = new File(taskDir.getPath() + "/collect-result.xml");
		CrtLogUtils.convert2XmlFile(sb.toString(), xmlFile);
	}
	
	/**
	 * 调试时打印采集到的文本
	 */
	private void debugOutput() {
		// The listener writes raw bytes in the platform default charset; a failed write is logged
		// and collection goes on.
		if (debugOutput != null) {

			collectService.addStringReceviedListener(new StringReceivedListener() {
				@Override
				public void handle(StringReceivedEvent event) {
					String result = event.getResult();
					try {
						debugOutput.write(result.getBytes());
					} catch (IOException e) {
						LOGGER.error("在控制台打印出采集到的文本抛出异常：", e);
					}
				}
			});
		}
	}

	/**
	 * 检测executeWith命令是否成功，失败时记录错误并重新采集
	 * 
	 * @throws Exception
	 */
	private boolean patternDetection(CollectItem collectItem, StringBuilder sb) throws Exception {
		String script = collectItem.getScript();
		// executeWithTag items are left out of the check.
		if (script.startsWith("executeWith") && !script.startsWith("executeWithTag")) {
			// 获取hostName
			hostName = getHostName(sb);
			// 输出不以主机名结尾，说明模式进入失败
			if (StringUtils.isNotBlank(hostName) && !sb.toString().endsWith(hostName)) {
				Matcher matcher = methodPattern.matcher(script);
				if (matcher.find()) {
					String commandPattern = matcher.group(1);    //执行的命令
					
					// Recorded before the rerun, so the rerun skips this item and every other item
					// with the same prefix.
					errorCommandList.add(commandPattern);
					
					// 取最后5行回显作为错误信息
					String[] lines = sb.toString().split("\r?\n");
					String echoStr = "";
					// With 12 lines this joins indices 7 to 11, with no separator between them.
					for (int i = Math.max(0, lines.length-5); i < lines.length; i++) {
						echoStr += lines[i];
					}
					String errorMessage = echoStr;
					String errorCause = "模式进入错误";
					ErrorRule errorRule = new ErrorRule(pluginId, collectItem.getScript(), errorMessage,
							errorCause);
					taskResult.getTaskErrorList().add(errorRule);
					LOGGER.error(errorMessage + "\r\n" + errorCause);
					// collect() reassigns collectService, so the outer reference is restored and
					// the outer finally logs out its own service.
					CollectService previous = collectService;
					try {
						collect();
					} finally {
						collectService = previous;
					}
					return true;
				}

			}
		}
		return false;
	}

	private String getHostName(StringBuilder sb) {
		// The field hostName is returned when it is already set or when nothing matches, so the
		// caller keeps a host name once it has been found.
		if (StringUtils.isBlank(hostName)) {
			Matcher matcher = hostNamePattern.matcher(sb.toString());
			if (matcher.find()) {
				String hostName = matcher.group(1);
				return hostName;
			}
		}
		return hostName;
	}

	public void setDebugOutput(RiipDebugOutputStream debugOutput) {
		this.debugOutput = debugOutput;
	}

	public RiipDebugOutputStream getDebugOutput() {
		return debugOutput;
	}


}
