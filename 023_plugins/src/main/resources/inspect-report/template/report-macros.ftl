<#-- Word 2003 XML building blocks shared by the report templates -->
<#macro para text="" bold=false size=21 center=false><w:p><#if center><w:pPr><w:jc w:val="center"/></w:pPr></#if><w:r><w:rPr><w:rFonts w:ascii="SimSun" w:fareast="SimSun" w:h-ansi="SimSun"/><#if bold><w:b/></#if><w:sz w:val="${size?c}"/></w:rPr><w:t>${text?xml}</w:t></w:r></w:p></#macro>
<#macro heading text level=1><@para text=text bold=true size=(36 - level * 4)/></#macro>
<#macro cell text="" bold=false><w:tc><w:tcPr><w:tcW w:w="0" w:type="auto"/></w:tcPr><@para text=text bold=bold/></w:tc></#macro>
<#macro tableStart><w:tbl><w:tblPr><w:tblW w:w="5000" w:type="pct"/><w:tblBorders><w:top w:val="single" w:sz="4"/><w:left w:val="single" w:sz="4"/><w:bottom w:val="single" w:sz="4"/><w:right w:val="single" w:sz="4"/><w:insideH w:val="single" w:sz="4"/><w:insideV w:val="single" w:sz="4"/></w:tblBorders></w:tblPr></#macro>
<#macro headerRow names><w:tr><#list names as n><@cell text=n bold=true/></#list></w:tr></#macro>
<#macro row values><w:tr><#list values as v><@cell text=v/></#list></w:tr></#macro>
<#macro documentStart><?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<?mso-application progid="Word.Document"?>
<w:wordDocument xmlns:w="http://schemas.microsoft.com/office/word/2003/wordml"><w:body></#macro>
<#macro documentEnd></w:body></w:wordDocument></#macro>
