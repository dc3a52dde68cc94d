<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<?mso-application progid="Word.Document"?>
<w:wordDocument xmlns:w="http://schemas.microsoft.com/office/word/2003/wordml">
<#macro p text bold=false><w:p><w:r><#if bold><w:rPr><w:b/></w:rPr></#if><w:t>${text}</w:t></w:r></w:p></#macro>
<#macro row cells header=false><w:tr><#list cells as c><w:tc><@p text=c bold=header/></w:tc></#list></w:tr></#macro>
<#macro table head items><w:tbl><w:tblPr><w:tblBorders><w:top w:val="single" w:sz="4"/><w:left w:val="single" w:sz="4"/><w:bottom w:val="single" w:sz="4"/><w:right w:val="single" w:sz="4"/><w:insideH w:val="single" w:sz="4"/><w:insideV w:val="single" w:sz="4"/></w:tblBorders></w:tblPr><@row cells=head header=true/><#list items as i><@row cells=["${i.ruleCode!}", "${i.name!}", "${i.type!}", "${i.riskScore}", "${i.suggest!}"]/></#list></w:tbl></#macro>
<#-- 规则汇总报告：ReportService.gernerateSummaryReportByH3C / gernerateRoleSummaryReportByH3C -->
<#macro ruleTable title rules><@p text=title bold=true/><w:tbl><@row cells=["检查项", "正常设备数"] header=true/><#list rules as r><@row cells=["${r.ruleName?xml}", "${r.count}"]/></#list></w:tbl></#macro>
<w:body>
<@p text="规则汇总报告" bold=true/>
<@p text="巡检设备数：${deviceCounts}"/>
<w:tbl><@row cells=["产品型号", "数量"] header=true/><#if productmodelMap??><#list productmodelMap?keys as model><@row cells=["${model?xml}", "${productmodelMap[model]}"]/></#list></#if></w:tbl>
<@ruleTable title="软件版本" rules=ruleList1/>
<@ruleTable title="设备状态" rules=ruleList2/>
<@ruleTable title="协议检查" rules=ruleList3/>
<@ruleTable title="设备调试" rules=ruleList4/>
<@ruleTable title="硬件稳定性预测" rules=ruleList5/>
<@p text="需要关注的检查项" bold=true/>
<#list H3CruleResult as r>
<@p text="${r.ruleName?xml}" bold=true/>
<@p text="问题描述：${(r.description!)?xml}"/>
<@p text="处理建议：${(r.suggestion!)?xml}"/>
<w:tbl><@row cells=["型号", "设备名", "IP", "软件版本", "结果"] header=true/><#list r.ruleResultInfos as i><@row cells=["${(i.deviceModel!)?xml}", "${i.deviceName!}", "${i.deviceIp!}", "${(i.softwareVersion!)?xml}", "${i.ruleResultType.text}"]/></#list></w:tbl>
</#list>
</w:body>
</w:wordDocument>
