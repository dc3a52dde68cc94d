<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<?mso-application progid="Word.Document"?>
<w:wordDocument xmlns:w="http://schemas.microsoft.com/office/word/2003/wordml">
<#-- 医疗零漫游巡检报告：ReportService.createReport；数据来自 detection-report.xml（medical.js 的 getReportMap）-->
<#macro p text bold=false><w:p><w:r><#if bold><w:rPr><w:b/></w:rPr></#if><w:t>${text?xml}</w:t></w:r></w:p></#macro>
<w:body>
<@p text="${deviceName!}医疗零漫游巡检报告" bold=true/>
<@p text="巡检日期：${createDate!}"/>
<@p text="AC型号：${acModel!}    软件版本：${acSoftwareVersion!}    序列号：${acSerialNumber!}"/>
<@p text="AP总数：${apTotal!0}    在线AP数：${apOnline!0}"/>
<@p text="结论：${conclusion!}" bold=true/>
<#list detectionList![] as d>
<@p text="${d.detectionName!}：${d.result!}" bold=true/>
<@p text="${d.description!}"/>
<#if (d.problemAps![])?size gt 0 && apFieldMap[d.apFieldXmlName]??>
<#assign fields = apFieldMap[d.apFieldXmlName].customFieldItemList>
<w:tbl><w:tblPr><w:tblBorders><w:top w:val="single" w:sz="4"/><w:left w:val="single" w:sz="4"/><w:bottom w:val="single" w:sz="4"/><w:right w:val="single" w:sz="4"/><w:insideH w:val="single" w:sz="4"/><w:insideV w:val="single" w:sz="4"/></w:tblBorders></w:tblPr>
<w:tr><#list fields as f><w:tc><@p text=f.fieldName bold=true/></w:tc></#list></w:tr>
<#list d.problemAps as ap><w:tr><#list fields as f><w:tc><@p text=(ap[f.fieldEnName])!""/></w:tc></#list></w:tr></#list>
</w:tbl>
</#if>
</#list>
</w:body>
</w:wordDocument>
