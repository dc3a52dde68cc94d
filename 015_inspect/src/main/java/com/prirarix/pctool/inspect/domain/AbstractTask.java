/*
 * Runs one inspection task for a device in two phases, driven by repeated calls to run(). The
 * first call creates the task directory and calls the subclass's collect(). If that succeeds, it
 * sets collectFinished and posts a CollectFinishedEvent, and the state stays ACTIVE. The next call
 * checks every rule of the plugin's template against the collected collect-result.xml, writes
 * rule-result.xml and ends the task. Any ending in either phase records a terminal state, writes
 * task-result.xml through saveTaskResult() and then posts a TaskEndEvent; cancel() may be called
 * from another thread and only raises a flag that runRule() and collect implementations poll.
 */
package com.prirarix.pctool.inspect.domain;

import com.google.gson.annotations.Expose;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.inspect.event.CollectFinishedEvent;
import com.prirarix.pctool.inspect.event.TaskEndEvent;
import com.prirarix.pctool.inspect.util.CrtLogUtils;
import com.prirarix.pctool.crt.template.plugin.misc.ErrorRule;
import com.prirarix.pctool.crt.template.plugin.misc.RuleResult;
import com.prirarix.pctool.crt.template.plugin.misc.RuleResultSummary;
import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;
import com.prirarix.pctool.crt.template.plugin.service.RuleService;
import com.prirarix.pctool.crt.template.plugin.domain.Rule;
import com.prirarix.pctool.crt.template.plugin.domain.RuleTemplate;
import com.prirarix.pctool.crt.extension.inspect.enums.RuleResultType;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 巡检单任务定义
 * 
 */
public abstract class AbstractTask implements Runnable, Serializable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTask.class);

    // ------------------固定属性---------------------------------------------------
    /**
     * 任务包ID
     */
    @Expose
    protected String taskPackageId;

    /**
     * 任务ID
     */
    @Expose
    protected String taskId;

    /**
     * 任务目录
     */
    @Expose
    protected File taskDir;

    /**
     * 使用的插件ID
     */
    @Expose
    protected String pluginId;

    /**
     * 任务结果
     */
    protected TaskResult taskResult = new TaskResult();

    /**
     * 任务异常退出原因
     */
    @Expose
    protected String abortReason = "";

    /**
     * 任务包类型
     */
    @Expose
    protected TaskPackageType taskPackageType;

    /**
     * 开始时间
     */
    @Expose
    protected Date beginTime;

    /**
     * 结束时间
     */
    @Expose
    protected Date endTime;

    // ----------------可变属性-----------------------------------------------------

    /**
     * 进度,从0到100
     */
    @Expose
    protected int progress = 0;

    /**
     * 任务状态
     */
    @Expose
    protected volatile TaskState state = TaskState.STANDBY;

    /**
     * 任务是否采集完毕,此标志用于区分执行collectTask和runRuleTask两阶段
     */
    @Expose
    protected boolean collectFinished = false;

    /**
     * 取消标志,任务执行中可调用
     */
    @Expose
    protected volatile boolean canceled = false;

    /**
     * 任务选项
     */
    @Expose
    protected TaskOptions taskOptions = new TaskOptions();


    /**
     * Leaves every identifier null and taskResult unfilled; taskPackageId at least must be set
     * through its setter before run(), or createTaskDir() throws.
     */
    public AbstractTask()
    {
    }

    /**
     * Copies the device, customer, user and app-version fields from taskOptions into taskResult.
     * Unlike the three-argument form, it neither sets pluginId nor checks that a plugin exists, so
     * pluginId stays null.
     */
    public AbstractTask(String taskId, TaskOptions taskOptions)
    {
        this.taskId = taskId;
        this.taskOptions = taskOptions;

        // 从taskOptions初始化taskResult固定属性
        taskResult.setDeviceId(taskOptions.getDeviceId());
        taskResult.setDeviceIp(taskOptions.getDeviceIp());

        taskResult.setDeviceName(taskOptions.getDeviceName());
        taskResult.setDeviceType(taskOptions.getDeviceType());
        taskResult.setDeviceModel(taskOptions.getDeviceModel());
        taskResult.setDeviceRegion(taskOptions.getDeviceRegion());
        taskResult.setSerialNumber(taskOptions.getDeviceSerialNumber());
        taskResult.setSoftwareVersion(taskOptions.getDeviceSoftwareVersion());
        taskResult.setHardwareVersion(taskOptions.getDeviceHardwareVersion());

        taskResult.setCustomerId(taskOptions.getCustomerId());
        taskResult.setCustomerName(taskOptions.getCustomerName());

        taskResult.setUserId(taskOptions.getUserId());
        taskResult.setUserName(taskOptions.getUserName());

        taskResult.setAppVersion(taskOptions.getAppVersion());
    }

    /**
     * 巡检单任务构造函数
     * 
     * @param pluginId 使用的插件id
     * @throws RuntimeException 找不到插件时抛出异常
     */
    public AbstractTask(String taskId, String pluginId, TaskOptions taskOptions)
    {
        this.taskId = taskId;

        this.pluginId = pluginId;
        this.taskOptions = taskOptions;

        // 插件不存在时不允许创建任务
        if (PluginLoaderUtils.getPluginLoaderExt().getPlugin(pluginId) == null)
        {
            // Rejecting here means a task built with this constructor always names a plugin the
            // loader knows at construction time, which the getPlugin(pluginId) calls below and in
            // subclasses then dereference directly.
            throw new RuntimeException("找不到插件：" + pluginId);
        }

        // 从taskOptions初始化taksResult固定属性
        taskResult.setDeviceId(taskOptions.getDeviceId());
        taskResult.setDeviceIp(taskOptions.getDeviceIp());

        taskResult.setDeviceName(taskOptions.getDeviceName());
        taskResult.setDeviceType(taskOptions.getDeviceType());
        taskResult.setDeviceModel(taskOptions.getDeviceModel());
        taskResult.setDeviceRegion(taskOptions.getDeviceRegion());
        taskResult.setSerialNumber(taskOptions.getDeviceSerialNumber());
        taskResult.setSoftwareVersion(taskOptions.getDeviceSoftwareVersion());
        taskResult.setHardwareVersion(taskOptions.getDeviceHardwareVersion());

        taskResult.setCustomerId(taskOptions.getCustomerId());
        taskResult.setCustomerName(taskOptions.getCustomerName());

        taskResult.setUserId(taskOptions.getUserId());
        taskResult.setUserName(taskOptions.getUserName());

        taskResult.setAppVersion(taskOptions.getAppVersion());

        // 记录插件ID和版本
        taskResult.setAppPluginId(pluginId);
        // Looks the plugin up a second time and stores its version as text through String.valueOf.
        taskResult.setAppPluginVersion(String.valueOf(PluginLoaderUtils.getPluginLoaderExt().getPlugin(pluginId)
                .getVersion()));
    }

    /**
     * 执行单个任务 该方法在任务采集失败,或采集成功但规则执行失败时都不会抛出异常
     */
    @Override
    public void run()
    {
        // collectFinished selects the phase: false runs collection, true runs the rules. A
        // complete task therefore needs run() called twice on the same object.
        if (!collectFinished)
        {
            state = TaskState.ACTIVE;
            // beginTime is set only in the collect phase and kept by the rule phase, so the
            // elapsed time covers both phases plus any wait between the two run() calls.
            beginTime = new Date();

            // 创建任务目录
            createTaskDir();
            // createTaskDir() sits before this try, so a null taskPackageId throws out of run()
            // itself, with state left ACTIVE and no TaskEndEvent posted.
            try
            {
                // 该方法有可能因采集失败抛出异常
                collect();
                // Set only after collect() returns normally; state stays ACTIVE and nothing is
                // saved or ended until the rule phase runs.
                collectFinished = true;
                EventBusUtils.getEventBus().post(new CollectFinishedEvent(this));
            }
            catch (CancellationException exp)
            {
                // State writes take the same monitor as cancel(). Without it, cancel()'s
                // check-then-set of CANCELLING could interleave with this terminal assignment and
                // overwrite it.
                synchronized (this)
                {
                    state = TaskState.CANCELED;
                }
                endTime = new Date();
                saveTaskResult();
                EventBusUtils.getEventBus().post(
                        new TaskEndEvent(taskPackageId, taskId, beginTime, endTime, state, "手动取消"));
                LOGGER.info("{}任务完成，发送任务完成事件", taskId);
            }
            catch (Exception exp)
            {
                LOGGER.error("执行任务异常", exp);
                // getMessage() may be null; getAbortReason() turns that into an empty string, but
                // the event below receives the raw value.
                abortReason = exp.getMessage();
                synchronized (this)
                {
                    state = TaskState.ABORTED;
                }
                endTime = new Date();
                saveTaskResult();
                EventBusUtils.getEventBus().post(
                        new TaskEndEvent(taskPackageId, taskId, beginTime, endTime, state, abortReason));
                LOGGER.info("{}任务完成，发送任务完成事件", taskId);
            }

        }
        // 执行规则任务异常,任务结果中的状态为相应失败
        else
        {
            try
            {
                runRule();
                synchronized (this)
                {
                    state = TaskState.COMPLETED;
                }
                endTime = new Date();
            }
            catch (CancellationException exp)
            {
                synchronized (this)
                {
                    state = TaskState.CANCELED;
                }
                endTime = new Date();
            }
            catch (Exception exp)
            {
                LOGGER.error("执行任务异常", exp);
                abortReason = exp.getMessage();
                synchronized (this)
                {
                    state = TaskState.ABORTED;
                }
                endTime = new Date();
            }

            // Every catch above falls through instead of returning, so each outcome of the rule
            // phase is saved and announced here.
            saveTaskResult();
            EventBusUtils.getEventBus().post(
                    new TaskEndEvent(taskPackageId, taskId, beginTime, endTime, state, abortReason));
        }

    }

    /**
     * 保存任务结果文件（task-result.xml）；在发送任务结束事件之前调用，事件的接收方（日志生成、任务详情）读取该文件
     */
    private void saveTaskResult()
    {
        // 任务结束保存任务结果文件
        if (state == TaskState.COMPLETED || state == TaskState.ABORTED || state == TaskState.CANCELED)
        {
            // Identity and outcome fields are filled only at the end, when state, abortReason and
            // endTime are final. taskPackageType must already be set, because its text is read
            // without a null check.
            taskResult.setTaskId(taskId);
            taskResult.setTaskPackageId(taskPackageId);
            taskResult.setTaskType(taskPackageType.getText());
            taskResult.setTaskCreatedDate(beginTime);

            taskResult.setTaskEndState(state.getText());
            taskResult.setTaskAbortReason(abortReason);
            // Uses the endTime the caller assigned just before this call, so the stored seconds
            // are the final duration.
            taskResult.setTaskElapsedSeconds(this.getElapsedSeconds());

            try
            {
                File outputFile = new File(taskDir + "/task-result.xml");
                TaskResult.toXmlFile(taskResult, outputFile);
            }
            catch (Exception exp)
            {
                // A write failure is only logged, so the caller still posts its TaskEndEvent even
                // when the result file is missing.
                LOGGER.error("保存任务结果失败" + exp);
            }
        }
    }

    /**
     * 创建任务目录<br>
     * 如果taskPackageId为空则抛出异常
     */
    protected void createTaskDir()
    {
        // Checked before building the path, which would otherwise contain the text "null" as a
        // directory name.
        if (taskPackageId == null)
        {
            throw new RuntimeException("taskPackageId不能为空");
        }
        // 创建任务目录
        taskDir = new File(InspectPathUtilsExt.getTaskPackagesDir() + "/" + taskPackageId + "/tasks/"
                + taskId);

        // The boolean result of mkdirs() is not checked, and an existing directory with the same
        // package and task ids is reused as is.
        taskDir.mkdirs();
    }

    /**
     * 采集<br>
     * 由run()调用
     */
    public abstract void collect() throws Exception;

    /**
     * 执行相关规则
     * 
     * @throws Exception
     */
    public void runRule() throws Exception
    {
        // header
        String ruleHeaderScript = PluginLoaderUtils.getPluginLoaderExt().getRuleHeaderScript(pluginId);

        // 规则template
        RuleTemplate ruleTemplate = PluginLoaderUtils.getPluginLoaderExt().getRuleTemplate(pluginId);

        // collect-result.xml
        File collectResultFile = new File(taskDir.getPath() + "/" + "collect-result.xml");

        // Reads the collect-result.xml that the collect phase left in taskDir into a key/value
        // map, and the RuleService evaluates rule scripts against that map. The header script is
        // loaded once, before any rule runs.
        Map<String, String> map = CrtLogUtils.readAsMap(collectResultFile);
        RuleService ruleService = new RuleService(map);

        // 注入规则头脚本
        ruleService.loadHeaderScript(ruleHeaderScript);

        // Score starts at 100 and each rule's deduction is subtracted from it. With an empty rule
        // list the loop is skipped, leaving score 100, zero counts and progress unchanged.
        int score = 100, okItemsCount = 0, problemItemsCount = 0, riskItemsCount = 0, toBeComfiredItemsCount = 0;

        RuleResultSummary ruleResultSummary = new RuleResultSummary();

        // 依次执行每条规则得出与每条规则相关的结果项，存入结果总项中
        for (int i = 0; i < ruleTemplate.getRules().size(); i++)
        {
            // Polled once before each rule, so a running rule script always finishes first. The
            // exception reaches run(), which marks the task CANCELED; no rule-result.xml is
            // written and taskResult gets no rule totals.
            if (canceled)
            {
                LOGGER.info(taskId + "任务在执行规则时取消");
                throw new CancellationException("取消");
            }
            Rule rule = ruleTemplate.getRules().get(i);

            RuleResultType resultValue = null;
            // 执行规则，可能抛出异常
            try
            {
                resultValue = ruleService.run(rule.getScript());
            }
            catch (Exception exp)
            {
                // Falls back to toString() when the exception has no message, so the error record
                // always carries some text.
                String errorMessage = exp.getMessage() == null ? exp.toString() : exp
                        .getMessage();
                String errorCause = exp.getCause() == null ? "" : exp.getCause().toString();
                ErrorRule errorRule = new ErrorRule(rule.getId(), rule.getScript(), errorMessage,
                        errorCause);
                LOGGER.error(errorRule.toString());

                // 保存规则执行异常信息
                taskResult.getTaskErrorList().add(errorRule);

                // 用结果项OK暂时屏蔽1条具体规则的执行失败
                resultValue = RuleResultType.OK;
            }

            RuleResult result = new RuleResult(resultValue);
            result.setRuleId(rule.getId());
            result.setRuleName(rule.getName());
            result.setRuleType(rule.getRuleType());
            // Only RISK and PROBLEM take a description, suggestion and deduction from the rule's
            // treatment; OK and TO_BE_CONFIRMED cost nothing. Example: one RISK deducting 10 and
            // one PROBLEM deducting 5 leave 100 - 10 - 5 = 85.
            if (result.getRuleResultType() == RuleResultType.OK)
            {
                result.setDescription("");
                result.setSuggestion("");
                result.setScoreDeduction(0);
                okItemsCount++;
            }
            else if (result.getRuleResultType() == RuleResultType.RISK)
            {
                result.setDescription(rule.getRiskResultTreatment().getDescription());
                result.setSuggestion(rule.getRiskResultTreatment().getSuggestion());
                result.setScoreDeduction(rule.getRiskResultTreatment().getScoreDeduction());
                riskItemsCount++;
            }
            else if (result.getRuleResultType() == RuleResultType.PROBLEM)
            {
                result.setDescription(rule.getProblemResultTreatment().getDescription());
                result.setSuggestion(rule.getProblemResultTreatment().getSuggestion());
                result.setScoreDeduction(rule.getProblemResultTreatment().getScoreDeduction());
                problemItemsCount++;
            }
            else if (result.getRuleResultType() == RuleResultType.TO_BE_CONFIRMED)
            {
                result.setDescription("");
                result.setSuggestion("");
                result.setScoreDeduction(0);
                toBeComfiredItemsCount++;
            }

            score -= result.getScoreDeduction();
            ruleResultSummary.getResultItems().add(result);

            // Maps rule progress onto 80 to 100. (i+1)*100/size is integer division, done before
            // the 0.2 factor. With 3 rules, i=0 gives 100/3=33, then 6.6, rounded to 7, so 87; i=1
            // gives 66, then 13.2, so 93; i=2 gives 100, then 20, so 100.
            int progress = (int) Math.round((i + 1) * 100 / ruleTemplate.getRules().size() * 0.2) + 80;
            this.progress = progress;
        }

        // Equals the number of rules, since every rule adds exactly one result, including scripts
        // that failed and were counted as OK.
        ruleResultSummary.setAllItemsCount(ruleResultSummary.getResultItems().size());
        // Clamped at zero when deductions pass 100: deductions of 60 and 50 leave -10 in score and
        // 0 in the summary.
        ruleResultSummary.setScore(score < 0 ? 0 : score);

        ruleResultSummary.setOkItemsCount(okItemsCount);
        ruleResultSummary.setRiskItemsCount(riskItemsCount);
        ruleResultSummary.setProblemItemsCount(problemItemsCount);
        ruleResultSummary.setToBeComfiredItemsCount(toBeComfiredItemsCount);

        File outputFile = new File(taskDir + "/rule-result.xml");
        // Written before taskResult is updated; if the write throws, run() records ABORTED and
        // taskResult keeps no rule totals.
        RuleResultSummary.toXmlFile(ruleResultSummary, outputFile);

        // 规则执行结果摘要更新到任务结果的规则执行结果摘要
        taskResult.setRuleResultAllItemsCount(ruleResultSummary.getAllItemsCount());
        taskResult.setRuleResultScore(ruleResultSummary.getScore());
        taskResult.setRuleResultOkItemsCount(ruleResultSummary.getOkItemsCount());
        taskResult.setRuleResultRiskItemsCount(ruleResultSummary.getRiskItemsCount());
        taskResult.setRuleResultProblemItemsCount(ruleResultSummary.getProblemItemsCount());
        taskResult.setRuleResultToBeComfiredItemsCount(ruleResultSummary
                .getToBeComfiredItemsCount());


    }

    // -----------------------------------------------------------------------------------------------

    /**
     * 取消某个任务,调用此方法表明该任务后继状态为取消(包括取消操作)
     */
    public synchronized void cancel()
    {
        // The flag is set even on a finished task, but a terminal state is kept as is. The task
        // becomes CANCELED only when collect() or runRule() notices the flag and throws
        // CancellationException.
        canceled = true;
        if (state != TaskState.COMPLETED && state != TaskState.ABORTED && state != TaskState.CANCELED)
        {
            state = TaskState.CANCELLING;
        }
    }

    // -------get/set----------------------------------------------------------------
    public String getTaskId()
    {
        return taskId;
    }

    public File getTaskDir()
    {
        return taskDir;
    }

    public Date getBeginTime()
    {
        return beginTime;
    }

    public void setBeginTime(Date beginTime)
    {
        this.beginTime = beginTime;
    }

    public Date getEndTime()
    {
        return endTime;
    }

    public void setEndTime(Date endTime)
    {
        this.endTime = endTime;
    }

    public int getProgress()
    {
        return progress;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    public TaskState getState()
    {
        return state;
    }

    public void setState(TaskState state)
    {
        this.state = state;
    }

    public String getTaskPackageId()
    {
        return taskPackageId;
    }

    public void setTaskPackageId(String taskPackageId)
    {
        this.taskPackageId = taskPackageId;
    }

    public TaskPackageType getTaskPackageType()
    {
        return taskPackageType;
    }

    public void setTaskPackageType(TaskPackageType taskPackageType)
    {
        this.taskPackageType = taskPackageType;
    }

    public TaskOptions getTaskOptions()
    {
        return taskOptions;
    }

    public void setTaskOptions(TaskOptions taskOptions)
    {
        this.taskOptions = taskOptions;
    }

    /**
     * 获得任务已耗时间(秒)
     */
    public long getElapsedSeconds()
    {
        // Returns 0 before run() starts, measures up to now while the task runs, and uses endTime
        // once it is set. The division is on longs, so the fraction is dropped before Math.round
        // sees it: 2999 ms gives 2.
        if (beginTime == null)
        {
            return 0;
        }

        if (endTime == null)
        {
            Date now = new Date();
            return Math.round((now.getTime() - beginTime.getTime()) / 1000);
        }
        else
        {
            return Math.round((endTime.getTime() - beginTime.getTime()) / 1000);
        }
    }

    public String getAbortReason()
    {
        // abortReason becomes null when an exception has no message, so callers get an empty
        // string instead.
        return (abortReason == null ? "" : abortReason);

    }

}
