package com.prirarix.pctool.plugins.toolkit.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * 图片工具
 */
public class ImageUtils {

    private static final int ICON_SIZE = 32;

    private ImageUtils() {
    }

    /**
     * 取文件（exe）在系统中显示的图标
     */
    public static BufferedImage getIconImage(File file) {
        Icon icon = FileSystemView.getFileSystemView().getSystemIcon(file, ICON_SIZE, ICON_SIZE);
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        icon.paintIcon(null, graphics, 0, 0);
        graphics.dispose();
        return image;
    }
}
