<#include "report-macros.ftl"><@documentStart/>
<@para text="${customerName!}网络设备巡检报告" bold=true size=40 center=true/>
<@heading text="一、基本信息"/>
<@para text="客户名称：${customerName!}"/>
<@para text="客户联系人：${contactPerson!}"/>
<#if contactPersonPhone??><@para text="联系电话：${contactPersonPhone}"/></#if>
<@para text="巡检人员：${userName!}"/>
<#if beginTime??><@para text="巡检时间：${beginTime}"/></#if>
<@para text="巡检设备数量：${deviceCount!}"/>
<#if showOverview>
<@heading text="二、巡检概览"/>
<#if showDeviceOverview>
<@heading text="设备概况" level=2/>
<@tableStart/><@headerRow names=["设备型号", "数量"]/>
<#list deviceOverview as d><@row values=[d.model!"", d.count!""]/></#list>
</w:tbl>
</#if>
<#if showRuleOverview>
<@heading text="检查项概况" level=2/>
<@tableStart/><@headerRow names=["检查项总数", "正常", "问题", "风险", "待确认"]/>
<@row values=[ruleTotalSum?c, normalNumberSum?c, questionNumberSum?c, riskNumberSum?c, confirmNumberSum?c]/>
</w:tbl>
</#if>
<#if showOneDeviceRuleOverviewList>
<@heading text="各设备巡检结果" level=2/>
<@tableStart/><@headerRow names=["设备名称", "得分", "检查项", "正常", "风险", "问题", "待确认"]/>
<#list oneDeviceRuleOverviewList as d><@row values=[d.deviceName!"", d.score?c, d.ruleTotal?c, d.normalNumber?c, d.riskNumber?c, d.questionNumber?c, d.confirmNumber?c]/></#list>
</w:tbl>
</#if>
</#if>
<#if showDeviceProblemItems>
<@heading text="三、按设备查看问题"/>
<#list badRulesByDevice as d>
<@heading text="${d.deviceName!}（${d.model!}）" level=2/>
<@tableStart/><@headerRow names=["类型", "检查项", "建议", "扣分"]/>
<#list d.quesList as q><@row values=[q.type!"", q.name!"", q.suggest!"", q.riskScore?c]/></#list>
</w:tbl>
</#list>
</#if>
<#if showRuleProblemItems>
<@heading text="四、按检查项查看问题设备"/>
<#list badRulesByRule as r>
<@heading text="${r.ruleCode!} ${r.name!}" level=2/>
<@para text="严重级别：${r.severityLevel!}"/>
<@para text="问题描述：${r.description!}"/>
<@para text="处理建议：${r.suggestion!}"/>
<@tableStart/><#if r.isRefine!false><@headerRow names=["设备型号", "设备名称", "IP", "软件版本", "严重级别", "问题描述", "处理建议"]/><#else><@headerRow names=["设备型号", "设备名称", "IP", "软件版本"]/></#if>
<#list r.devices as d><#if r.isRefine!false><@row values=[d.model!"", d.name!"", d.ip!"", d.softwareVersion!"", d.severity!"", d.riskDescription!"", d.riskSuggestion!""]/><#else><@row values=[d.model!"", d.name!"", d.ip!"", d.softwareVersion!""]/></#if></#list>
</w:tbl>
</#list>
</#if>
<#if showSuccessItems>
<@heading text="五、检查项列表"/>
<@tableStart/><@headerRow names=["检查类别", "检查项"]/>
<#list ruleList as r><@row values=[r.ruleType!"", r.ruleName!""]/></#list>
</w:tbl>
</#if>
<#if showTests>
<@para text="检查项数量：${ruleList?size}"/>
</#if>
<@documentEnd/>
