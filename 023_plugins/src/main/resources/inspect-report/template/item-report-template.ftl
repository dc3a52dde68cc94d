<#include "report-macros.ftl"><@documentStart/>
<@para text="${deviceName!}设备巡检报告" bold=true size=40 center=true/>
<@heading text="一、基本信息"/>
<@para text="客户名称：${customerName!}"/>
<@para text="客户联系人：${contactPerson!}"/>
<#if contactPersonPhone??><@para text="联系电话：${contactPersonPhone}"/></#if>
<@para text="巡检人员：${userName!}"/>
<#if beginTime??><@para text="巡检时间：${beginTime}"/></#if>
<#if showOverview && showOneDeviceRuleOverviewList>
<@heading text="二、巡检结果"/>
<@tableStart/><@headerRow names=["设备名称", "得分", "检查项", "正常", "风险", "问题", "待确认"]/>
<#list oneDeviceRuleOverviewList as d><@row values=[d.deviceName!"", d.score?c, d.ruleTotal?c, d.normalNumber?c, d.riskNumber?c, d.questionNumber?c, d.confirmNumber?c]/></#list>
</w:tbl>
</#if>
<#if showProblemItems>
<@heading text="三、问题与风险"/>
<#list badRulesByRule as r>
<@heading text="${r.ruleCode!} ${r.name!}" level=2/>
<@para text="严重级别：${r.severityLevel!}"/>
<@para text="问题描述：${r.description!}"/>
<@para text="处理建议：${r.suggestion!}"/>
</#list>
</#if>
<#if showSuccessItems>
<@heading text="四、检查项列表"/>
<@tableStart/><@headerRow names=["检查类别", "检查项"]/>
<#list ruleList as r><@row values=[r.ruleType!"", r.ruleName!""]/></#list>
</w:tbl>
</#if>
<#if showTests>
<@para text="检查项数量：${ruleList?size}"/>
</#if>
<@documentEnd/>
