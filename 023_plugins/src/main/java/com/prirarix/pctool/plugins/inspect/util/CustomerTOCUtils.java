package com.prirarix.pctool.plugins.inspect.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;

/**
 * 报告目录：在 Word 文档的 {{占位符}} 段落处按标题（1 级至 level 级）生成目录，每个标题一行并按级别缩进，然后删除占位符段落。
 */
public final class CustomerTOCUtils {

    /**
     * 样式 id 或名称中的标题级别，如 "Heading2"、"heading 2"、"2"（中文 Word 的 "标题 2" 样式 id）
     */
    private static final Pattern HEADING_PATTERN = Pattern.compile("(?i)^(?:heading\\s*|标题\\s*)?(\\d)$");

    /**
     * 每级缩进（twips，1 字符约 210）
     */
    private static final int INDENT_PER_LEVEL = 420;

    private CustomerTOCUtils() {
    }

    /**
     * 生成目录
     *
     * @param level       最大标题级别
     * @param placeholder 占位符名称（段落文字为 {{placeholder}}）
     * @param document    文档
     */
    public static void automaticGenerateTOC(int level, String placeholder, XWPFDocument document) {
        String mark = "{{" + placeholder + "}}";
        XWPFParagraph placeholderParagraph = null;
        List<XWPFParagraph> headings = new ArrayList<>();
        List<Integer> levels = new ArrayList<>();
        for (XWPFParagraph paragraph : document.getParagraphs()) {
            String text = paragraph.getText();
            if (placeholderParagraph == null && text != null && text.contains(mark)) {
                placeholderParagraph = paragraph;
                continue;
            }
            int headingLevel = getHeadingLevel(document, paragraph);
            if (headingLevel > 0 && headingLevel <= level && text != null && !text.trim().isEmpty()) {
                headings.add(paragraph);
                levels.add(headingLevel);
            }
        }
        if (placeholderParagraph == null) {
            return;
        }
        for (int i = 0; i < headings.size(); i++) {
            XmlCursor cursor = placeholderParagraph.getCTP().newCursor();
            XWPFParagraph entry = document.insertNewParagraph(cursor);
            cursor.dispose();
            entry.setIndentationLeft((levels.get(i) - 1) * INDENT_PER_LEVEL);
            XWPFRun run = entry.createRun();
            run.setText(headings.get(i).getText().trim());
            if (levels.get(i) == 1) {
                run.setBold(true);
            }
        }
        document.removeBodyElement(document.getPosOfParagraph(placeholderParagraph));
    }

    private static int getHeadingLevel(XWPFDocument document, XWPFParagraph paragraph) {
        CTPPr pPr = paragraph.getCTP().getPPr();
        if (pPr != null && pPr.isSetOutlineLvl()) {
            CTDecimalNumber outline = pPr.getOutlineLvl();
            BigInteger value = outline.getVal();
            if (value != null) {
                return value.intValue() + 1;
            }
        }
        String styleId = paragraph.getStyleID();
        if (styleId == null) {
            return 0;
        }
        int levelOfId = levelOf(styleId);
        if (levelOfId > 0) {
            return levelOfId;
        }
        if (document.getStyles() != null) {
            XWPFStyle style = document.getStyles().getStyle(styleId);
            if (style != null) {
                int levelOfName = levelOf(style.getName());
                if (levelOfName > 0) {
                    return levelOfName;
                }
                CTStyle ctStyle = style.getCTStyle();
                if (ctStyle.isSetPPr() && ctStyle.getPPr().isSetOutlineLvl()) {
                    return ctStyle.getPPr().getOutlineLvl().getVal().intValue() + 1;
                }
            }
        }
        return 0;
    }

    private static int levelOf(String name) {
        if (name == null) {
            return 0;
        }
        Matcher matcher = HEADING_PATTERN.matcher(name.trim());
        return matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
    }
}
