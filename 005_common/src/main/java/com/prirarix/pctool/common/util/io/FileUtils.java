/*
 * Gathers file helpers for the desktop client: copying classpath resources to disk, JavaFX open,
 * save and folder choosers that start on the user's desktop, HTTP download with an optional MD5
 * check, reading file icons through Swing and the shell, and MD5 hashing. The file choosers are
 * built through getChoose from a map of filter names to glob patterns, which getFileTypeMap can
 * produce. The downloadFile overloads chain to the five-argument version, which defaults to POST
 * and to checking MD5.
 */
package com.prirarix.pctool.common.util.io;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.prirarix.pctool.framework.util.windows.WindowsUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.awt.shell.ShellFolder;

/**
 * Description: 公共工具类
 */
public class FileUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Built by string concatenation, so the File from getImageDir becomes its path text with a
     * backslash and banner appended; the folder is not created here.
     */
    public static File imageDir = new File(PathUtils.getImageDir()+"\\banner");

    /**
     * 下载相对路劲的图片到本地
     * @param clazz
     * @param downLoadPath
     * @param file
     * @param <T>
     * @throws Exception
     */
    public static <T> void downLoadFile(Class<T> clazz , String downLoadPath , File file) throws Exception {
        //如果文件为null，直接返回
        if(file == null){
            return ;
        }
        //如果文件已存在，直接删除
        if(file.exists()){
            // An existing target is deleted before writing, and the result of delete is not
            // checked.
            file.delete();
        }
        // 获取对应文件的输入流
        InputStream inputStream = clazz.getResourceAsStream(downLoadPath);
        // 将获取的输入流写入到目标文件中去
        OutputStream outputStream = new FileOutputStream(file);
        // downLoadPath is resolved the way Class.getResourceAsStream does it: a leading slash
        // means the classpath root, otherwise the class's own package. A missing resource gives a
        // null stream, and the copy then throws.
        ByteStreams.copy(inputStream , outputStream);

        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    /**
     * Each map entry becomes one extension filter, named by its key and matching its patterns.
     * Filter order follows the map's iteration order, which is unspecified for a HashMap.
     */
    private static FileChooser getChoose(String fileName, String title, Map<String, List<String>> extenTypeMap) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        for(Map.Entry<String, List<String>> entry : extenTypeMap.entrySet()) {
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(entry.getKey(),entry.getValue()));
        }
        // Every chooser built here starts in the folder returned by
        // WindowsUtils.getCurrentUserDesktopDir.
        fileChooser.setInitialDirectory(WindowsUtils.getCurrentUserDesktopDir());
        fileChooser.setInitialFileName(fileName);
        return fileChooser;
    }

    public static File openDirChoose(String title, Stage stage) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle(title);
        directoryChooser.setInitialDirectory(WindowsUtils.getCurrentUserDesktopDir());
        // Returns null if the user cancels.
        File dir = directoryChooser .showDialog(stage);
        return dir;
    }

    public static File openSaveDialog(String fileName, String title, Stage stage) {
        Map<String, List<String>> map = new HashMap<>();
        List<String> list = new ArrayList<>();
        // The short overload offers only Excel .xls files under the filter name EXCEL.
        list.add("*.xls");
        map.put("EXCEL",list);
        return openSaveDialog(fileName,title,map,stage);
    }

    public static File openSaveDialog(String fileName, String title, Map<String, List<String>> extenTypeMap, Stage stage) {
        FileChooser fileChooser = getChoose(fileName,title, extenTypeMap);
        // Returns null if the user cancels.
        File file = fileChooser.showSaveDialog(stage);
        return file;
    }

    public static File openFileDialog(String fileName, String title, Map<String, List<String>> extenTypeMap, Stage stage) {
        FileChooser fileChooser = getChoose(fileName,title, extenTypeMap);
        File file = fileChooser.showOpenDialog(stage);
        return file;
    }

    /**
     * @param fileName
     * @param title
     * @param extenTypeMap
     * @param stage
     * @return
     * @Title openMultipleFileDialog
     * @description 选择多个文件
     */
    public static List<File> openMultipleFileDialog(String fileName, String title, Map<String, List<String>> extenTypeMap, Stage stage) {
        FileChooser fileChooser = getChoose(fileName,title, extenTypeMap);
        // Returns null rather than an empty list if no file is chosen.
        List<File> files = fileChooser.showOpenMultipleDialog(stage);
        return files;
    }

    /**
     * 文件下载
     * @param serverUrl                 文件服务器地址
     * @param fileName                  文件名称
     * @param destDir                   下载文件保存路径
     * @param checkMd5                  是否校验md5
     * @param requestType               请求类型
     * @return
     */
    public static boolean downloadFile(String serverUrl, String fileName, File destDir, boolean checkMd5, String requestType){
        FileOutputStream fos = null;
        HttpURLConnection connection = null;
        File file = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(serverUrl);
            // Output is enabled for every request type, but only POST writes a body.
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod(requestType);
            connection.setUseCaches(false);
            connection.connect();

            //如果使用post请求应该传递文件名称
            if("POST".equals(requestType)){
                // The body is form-encoded, with fileName set to the UTF-8 URL-encoded name.
                // writeBytes sends only the low byte of each char, and URL encoding leaves nothing
                // but ASCII, so every character arrives unchanged.
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                String content = new StringBuilder("fileName=").append(URLEncoder.encode(fileName,"UTF-8")).toString();
                // 文件对应下载要求用其源码方式传递
                out.writeBytes(content);
                out.flush();
                out.close();
            }
            inputStream = connection.getInputStream();
            // The saved file keeps the requested name inside destDir, and any missing parent
            // folders are created first.
            file = new File(destDir+File.separator+fileName);
            // 确保父目录存在
            Files.createParentDirs(file);
            fos = new FileOutputStream(file);
            // The whole response is read into memory before anything is written, so the hash can
            // be checked against the full body.
            byte[] bytes = ByteStreams.toByteArray(inputStream);
            //校验md5
            if(checkMd5){
                String serverFileMd5 = connection.getHeaderField("Content-MD5");
                String fileMd5 = getMd5(bytes);
                // The server must send Content-MD5 as lowercase hex of the body, the form md5Hex
                // produces. A missing header, or one in Base64 or uppercase, fails the check, and
                // the method then returns false.
                if(!fileMd5.equals(serverFileMd5)){
                    throw new Exception("文件md5值校验失败！");
                }
            }
            //写到文件
            fos.write(bytes);
            fos.flush();
        } catch (Exception e){
            LOGGER.error("文件下载失败", e);
            // Any failure, including an MD5 mismatch, is logged and reported as false instead of
            // being thrown.
            return false;
        }finally {
            // Streams and the connection are released on every path, and a failure while closing
            // is only logged and does not change the result.
            try {
                if(fos != null){
                    fos.close();
                }
                if(inputStream != null){
                    inputStream.close();
                }
                if(connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                LOGGER.error("关闭流失败", e);
            }
        }
        return true;
    }

    /**
     * 文件下载
     * @param serverUrl                 文件服务器地址
     * @param fileName                  文件名称
     * @param destDir                   下载文件保存路径
     * @return
     */
    public static boolean downloadFile(String serverUrl, String fileName, File destDir, boolean checkMd5){
        // Uses POST as the request type.
        return downloadFile(serverUrl, fileName, destDir, checkMd5, "POST");
    }

    /**
     * 文件下载
     * @param serverUrl                 文件服务器地址
     * @param fileName                  文件名称
     * @param destDir                   下载文件保存路径
     * @return
     */
    public static boolean downloadFile(String serverUrl, String fileName, File destDir){
        // Checks MD5 and uses POST.
        return downloadFile(serverUrl, fileName, destDir, true);
    }

    /**
     * 获取exe小图标形式图片
     * @param f
     * @return
     */
    public static ImageIcon getSmallIcon(File f){
        if(f==null||!f.exists()){
            return null;
        }
        FileSystemView fsv = FileSystemView.getFileSystemView();
        // The system icon is cast to ImageIcon, so any other Icon type returned by the platform
        // throws ClassCastException.
        ImageIcon imageIcon = (ImageIcon)fsv.getSystemIcon(f);
        return imageIcon;
    }

    /**
     * 获取exe大图标形式图片
     * @param f
     * @return
     */
    public static ImageIcon getBigIcon(File f){
        if(f==null||!f.exists()){
            return null;
        }
        ShellFolder shellFolder = null;
        try {
            // getIcon(true) asks the shell for the large icon. A FileNotFoundException is logged
            // and null is returned.
            shellFolder = ShellFolder.getShellFolder(f);
            ImageIcon imageIcon = new ImageIcon(shellFolder.getIcon(true));
            return imageIcon;
        } catch (FileNotFoundException e) {
            LOGGER.error("获取exe图标失败", e);
        }
        return null;
    }

    /**
     * 获取exe图标
     * @param file
     * @return
     */
    public static BufferedImage getIcon(File file){
        final JFileChooser chooser = new JFileChooser();
        Icon icon = chooser.getIcon(file);
        ImageIcon imageIcon = (ImageIcon)icon;
        //用于解决icon到image转化过程中的虚拟大小，如果不做转化， 大图标得到的是一个32*32的矩形
        BufferedImage newImage = new BufferedImage(50 , 50, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = newImage.createGraphics();
        graphics.drawImage(imageIcon.getImage(), 0, 0, null);
        graphics.dispose();
        return newImage;
    }


    /**
     * 将exe图标保存到电脑文件
     * @param image
     * @throws IOException
     */
    public static File saveExeIconToImage(BufferedImage image, String filePath) throws IOException {
        File file = new File(filePath);
        Files.createParentDirs(file);
        // Always writes PNG whatever extension filePath has, replacing an existing file.
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * 将图片 文件 复制到电脑中
     * @param file
     * @param path
     * @throws IOException
     */
    public static void saveFileToLocal(File file, String path) throws IOException {
        File destFile = new File(path);
        //确保父目录存在
        Files.createParentDirs(destFile);
        // Guava's copy replaces an existing destination file.
        Files.copy(file, destFile);
    }

    /**
     * 计算文件的md5值，失败时返回空串
     */
    public static String getMd5(File file){
        InputStream iStream = null;
        String md5 = "";
        try {
            iStream = new FileInputStream(file);
            // md5Hex reads the stream to its end and returns 32 lowercase hex characters. If the
            // file cannot be opened or read, the empty string set above is returned.
            md5 = DigestUtils.md5Hex(iStream);
        } catch (IOException e) {
            LOGGER.error("加密文件失败", e);
        }finally {
            try {
                if(iStream != null) iStream.close();
            } catch (IOException e) {
            }
        }
        return md5;
    }


    /**
     * 计算bytes的md5值
     * @param bytes
     * @return
     * @throws IOException
     */
    public static String getMd5(byte[] bytes) throws IOException {
        // Returns the same 32-character lowercase hex form as the File version, so the two results
        // can be compared directly.
        String md5 = DigestUtils.md5Hex(bytes);
        return md5;
    }

    public static Map<String, List<String>> getFileTypeMap(String[] types, String name) {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        List<String> list  = new ArrayList<>();
        // addAll copies the array's elements into a new list, so later changes to types do not
        // reach the map.
        list.addAll(Arrays.asList(types));
        map.put(name, list);
        return map;
    }

}
