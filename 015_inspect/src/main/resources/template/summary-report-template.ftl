<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<?mso-application progid="Word.Document"?>
<w:wordDocument xmlns:w="http://schemas.microsoft.com/office/word/2003/wordml">
<#macro p text bold=false><w:p><w:r><#if bold><w:rPr><w:b/></w:rPr></#if><w:t>${text}</w:t></w:r></w:p></#macro>
<#macro row cells header=false><w:tr><#list cells as c><w:tc><@p text=c bold=header/></w:tc></#list></w:tr></#macro>
<#macro table head items><w:tbl><w:tblPr><w:tblBorders><w:top w:val="single" w:sz="4"/><w:left w:val="single" w:sz="4"/><w:bottom w:val="single" w:sz="4"/><w:right w:val="single" w:sz="4"/><w:insideH w:val="single" w:sz="4"/><w:insideV w:val="single" w:sz="4"/></w:tblBorders></w:tblPr><@row cells=head header=true/><#list items as i><@row cells=["${i.ruleCode!}", "${i.name!}", "${i.type!}", "${i.riskScore}", "${i.suggest!}"]/></#list></w:tbl></#macro>
<#-- 汇总报告：ReportService.gernerateSummaryReport，每台设备一节 -->
<w:body>
<@p text="网络优化汇总报告" bold=true/>
<@p text="设备数：${dataList?size}，平均得分：${scoreAvg}"/>
<@p text="巡检规则数：${ruleTotalSum}，正常：${normalNumberSum}，风险：${riskNumberSum}，问题：${questionNumberSum}，需要确认：${confirmNumberSum}"/>
<#assign head=["规则编号", "检查项", "类型", "扣分", "处理建议"]>
<#list dataList as d>
<@p text="${d.deviceName!}（${d.deviceType!}）  ${d.year}  得分：${d.score}" bold=true/>
<@p text="巡检规则数：${d.ruleTotal}，正常：${d.normalNumber}，风险：${d.riskNumber}，问题：${d.questionNumber}，需要确认：${d.confirmNumber}"/>
<@p text="问题项"/><@table head=head items=d.questionList/>
<@p text="风险项"/><@table head=head items=d.riskList/>
<@p text="需要确认项"/><@table head=head items=d.confirmList/>
</#list>
</w:body>
</w:wordDocument>
