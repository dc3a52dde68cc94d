<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<?mso-application progid="Word.Document"?>
<w:wordDocument xmlns:w="http://schemas.microsoft.com/office/word/2003/wordml">
<#macro p text bold=false><w:p><w:r><#if bold><w:rPr><w:b/></w:rPr></#if><w:t>${text}</w:t></w:r></w:p></#macro>
<#macro row cells header=false><w:tr><#list cells as c><w:tc><@p text=c bold=header/></w:tc></#list></w:tr></#macro>
<#macro table head items><w:tbl><w:tblPr><w:tblBorders><w:top w:val="single" w:sz="4"/><w:left w:val="single" w:sz="4"/><w:bottom w:val="single" w:sz="4"/><w:right w:val="single" w:sz="4"/><w:insideH w:val="single" w:sz="4"/><w:insideV w:val="single" w:sz="4"/></w:tblBorders></w:tblPr><@row cells=head header=true/><#list items as i><@row cells=["${i.ruleCode!}", "${i.name!}", "${i.type!}", "${i.riskScore}", "${i.suggest!}"]/></#list></w:tbl></#macro>
<#-- 单台设备网络优化报告：ReportService.gernerateReport -->
<w:body>
<@p text="${deviceName!}网络优化报告" bold=true/>
<@p text="设备类型：${deviceType!}    巡检日期：${year}"/>
<@p text="设备得分：${score}"/>
<@p text="巡检规则数：${ruleTotal}，正常：${normalNumber}，风险：${riskNumber}，问题：${questionNumber}，需要确认：${confirmNumber}"/>
<#assign head=["规则编号", "检查项", "类型", "扣分", "处理建议"]>
<@p text="问题项" bold=true/><@table head=head items=questionList/>
<@p text="风险项" bold=true/><@table head=head items=riskList/>
<@p text="需要确认项" bold=true/><@table head=head items=confirmList/>
<@p text="正常项" bold=true/><@table head=head items=normalList/>
</w:body>
</w:wordDocument>
