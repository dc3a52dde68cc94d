/*
 * Backs an FTP client window plus a few local-file and public-IP helpers. exec opens one dialog
 * with this object as its binder, and the @CefMethod methods answer that page with a single-entry
 * map: "data" holding the result, or "error" holding a message. connect checks credentials with a
 * throwaway client and keeps them in instance fields only on success. Every FTP operation then
 * opens a fresh client from those fields and closes it in finally, so connect must succeed before
 * any listing or transfer. Being a singleton, the class shares one set of credentials across every
 * call.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.util.FtpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FtpClientHandle extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(FtpClientHandle.class);
    
    /**
     * Connection settings shared by all FTP calls; they stay at their defaults (null and 0) until
     * a successful connect.
     */
    private String hostname;
    private int port;
    private String username;
    private String passwd;
    /**
     * Upload and download report success as a "success" entry rather than a "data" entry, so
     * callers see two success shapes.
     */
    public static final String SUCCESS_STR = "success";
    public static final String ERROR_STR = "error";

    @Override
    public boolean useful(String toolId) {

        return "ftp_client".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        // An existing window is left as it is: no second one opens and the open one is not brought
        // forward.
        CefDialog dialog = getCurrentWindow();
        if (dialog != null) {
            return;
        }
        dialog = CefDialogUtils.openDialog(null, false, Rect.of(1260, 768),
                "FTP客户端", "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/ftp_client/index.vue",
                this, CefDialogUtils.PARAM_DEF_WIN_BTN
        );
        // Stored so the check above finds it on the next exec.
        setCurrentWindow(dialog);
    }

    @CefMethod
    public Map<String, Object> connect(@CefParam("hostname") String hostname, @CefParam("port") int port, @CefParam("username") String username, @CefParam("passwd") String passwd) {
        FTPClient ftpClient = null;
        try {
            // The client only proves the login works and is closed in finally even on success. The
            // fields change only if creation did not throw, so a failed attempt keeps the previous
            // credentials.
            ftpClient = FtpUtils.createClient(hostname, port, username, passwd);
            this.hostname = hostname;
            this.username = username;
            this.passwd = passwd;
            this.port = port;
            return Collections.singletonMap("data", SUCCESS_STR);
        } catch (Exception e) {
            LOGGER.error("连接失败", e);
            return Collections.singletonMap(ERROR_STR, e.getMessage());
        } finally {
            FtpUtils.closeClient(ftpClient);
        }
    }

    @CefMethod
    public Map<String, Object> getFtpFileList(@CefParam("ftpPath") String ftpPath) {
        FTPClient ftpClient = null;
        try {
            LOGGER.info("读取路径下的文件：" + ftpPath);
            ftpClient = FtpUtils.createClient(hostname, port, username, passwd);
            LOGGER.info("读取路径下的文件返回的客户端对象：{}", ftpClient);
            // Passive mode is set before listing here, unlike the other FTP calls, which use the
            // client as FtpUtils created it.
            ftpClient.enterLocalPassiveMode();
            Map<String, Object> data = Collections.singletonMap("data", FtpUtils.getFtpFileList(ftpClient, ftpPath));
            LOGGER.info("读取路径下的文件返回数据：{}", data);
            return data;
        } catch (Exception e) {
            LOGGER.error("获取列表失败", e);
            return Collections.singletonMap(ERROR_STR, e.getMessage());
        } finally {
            FtpUtils.closeClient(ftpClient);
        }
    }
    @CefMethod
    public Map<String, Object> getFtpSelectList(@CefParam("ftpPath") String ftpPath) {
        FTPClient ftpClient = null;
        try {
            LOGGER.info("读取路径下的文件夹：{}", ftpPath);
            ftpClient = FtpUtils.createClient(hostname, port, username, passwd);
            // Only directories are listed, to fill a folder picker; each entry uses the same
            // string for value and label.
            FTPFile[] ftpFiles = ftpClient.listDirectories(ftpPath);
            List<Map<String, Object>> files = new ArrayList<>();
            for (FTPFile ftpFile : ftpFiles) {
                Map<String, Object> map = new HashMap<>(4);
                // Names are rebuilt as UTF-8 from their ISO-8859-1 bytes, so UTF-8 names sent by
                // the server display correctly. No separator is added, so ftpPath must end with
                // one: "/data/" plus "logs" gives "/data/logs".
                String path = ftpPath + new String(ftpFile.getName().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                map.put("value", path);
                map.put("label", path);
                files.add(map);
            }
            LOGGER.info("读取路径下的文件夹返回数据：{}", files);
            return Collections.singletonMap("data", files);
        } catch (Exception e) {
            LOGGER.error("获取列表失败", e);
            return Collections.singletonMap(ERROR_STR, e.getMessage());
        } finally {
            FtpUtils.closeClient(ftpClient);
        }
    }

    @CefMethod
    public Map<String, Object> fileExist(@CefParam("ftpPath") String ftpPath, @CefParam("fileName") String fileName) {
        FTPClient ftpClient = null;
        try {
            ftpClient = FtpUtils.createClient(hostname, port, username, passwd);
            // The boolean goes back under data, with false meaning absent; an exception yields an
            // error entry instead.
            boolean b = FtpUtils.fileExists(ftpClient, ftpPath, fileName);
            return Collections.singletonMap("data", b);
        } catch (Exception e) {
            LOGGER.error("文件判断失败", e);
            return Collections.singletonMap(ERROR_STR, e.getMessage());
        } finally {
            FtpUtils.closeClient(ftpClient);
        }
    }

    @CefMethod
    public Map<String, Object> uploadFileToFtp(@CefParam("ftpPath") String ftpPath, @CefParam("localPath") String localPath) {
        FTPClient ftpClient = null;
        try {
            ftpClient = FtpUtils.createClient(hostname, port, username, passwd);
            File file = new File(localPath);
            // A missing local file returns an error entry, and finally still closes the client
            // opened above. The remote file takes the local file's own name.
            if (!file.exists()) {
                return Collections.singletonMap(ERROR_STR, "无法找到文件！");
            }
            String fileName = file.getName();
            if (!FtpUtils.uploadFileToFtp(ftpClient, ftpPath, fileName, file)) {
                return Collections.singletonMap(ERROR_STR, "文件上传失败");
            }
            return Collections.singletonMap(SUCCESS_STR, SUCCESS_STR);
        } catch (Exception e) {
            LOGGER.error("文件上传失败", e);
            return Collections.singletonMap(ERROR_STR, e.getMessage());
        } finally {
            FtpUtils.closeClient(ftpClient);
        }
    }

    @CefMethod
    public Map<String, Object> downloadFileFromFtp(@CefParam("ftpPath") String ftpPath, @CefParam("fileName") String fileName, @CefParam("localPath") String localPath) {
        FTPClient ftpClient = null;
        try {
            ftpClient = FtpUtils.createClient(hostname, port, username, passwd);
            // A false result from FtpUtils becomes an error entry with a fixed message, while
            // exceptions return their own message.
            if (!FtpUtils.downloadFile(ftpClient, ftpPath, fileName, localPath)) {
                return Collections.singletonMap(ERROR_STR, "文件下载失败");
            }
            return Collections.singletonMap(SUCCESS_STR, SUCCESS_STR);
        } catch (Exception e) {
            LOGGER.error("文件下载失败", e);
            return Collections.singletonMap(ERROR_STR, e.getMessage());
        } finally {
            FtpUtils.closeClient(ftpClient);
        }
    }

    @CefMethod
    public Map<String, Object> localFileExist(@CefParam("localPath") String localPath, @CefParam("fileName") String fileName) {
        // Joins path and name with the platform separator; no FTP connection is involved.
        File file = new File(localPath + File.separator + fileName);
        return Collections.singletonMap("data", file.exists());
    }
    /**
     * 获取本地文件
     */
    @CefMethod
    public Map<String, Object> getLocalFileList(@CefParam("localPath") String localPath) {
        try {
            // A blank path lists the filesystem roots. listFiles returns null for a missing path,
            // a plain file or an I/O error, and that becomes an empty list below.
            File[] localFiles = StringUtils.isBlank(localPath) ? File.listRoots() : new File(localPath).listFiles();
            List<Map<String, Object>> files = new ArrayList<>();
            localFiles = localFiles == null ? new File[0] : localFiles;
            for (File localFile : localFiles) {
                Map<String, Object> file = new HashMap<>();
                file.put("fileName", localFile.getName());
                file.put("filePath", localFile.getAbsolutePath());
                // Size is in KiB with two decimals, rounded half up, so 1536 bytes gives "1.50".
                // Folders get a null size, type "1" and the folder label; files get type "0".
                file.put("fileSize", localFile.isFile() ? new BigDecimal(localFile.length()).divide(new BigDecimal("1024"), 2, RoundingMode.HALF_UP).toPlainString() : null);
                file.put("fileType", localFile.isFile() ? "0" : "1");
                file.put("fileTypeName", localFile.isFile() ? "文件" : "文件夹");
                files.add(file);
            }
            return Collections.singletonMap("data", files);
        } catch (Exception e) {
            LOGGER.error("获取本地文件列表失败", e);
            return Collections.singletonMap(ERROR_STR, e.getMessage());
        }
    }

    /**
     * 查询IP地址的归属信息
     */
    @CefMethod
    public Map<String, Object> ipQuery(@CefParam("ipAddress") String ipAddress) {
        StringBuilder resultBuffer = new StringBuilder();

        try {
            // String.valueOf turns a null address into the text "null" before encoding, so the
            // query parameter is never absent.
            URL localURL = new URL("https://whois.pconline.com.cn/ipJson.jsp?json=true&ip=" + URLEncoder.encode(String.valueOf(ipAddress), "UTF-8"));
            URLConnection connection = localURL.openConnection();
            HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
            httpURLConnection.setRequestProperty("Accept-Charset", "utf-8");
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Any status of 300 or above is thrown as a BusinessException, which the catch below
            // turns into an error entry.
            if (httpURLConnection.getResponseCode() >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new BusinessException("HTTP Request is not success, Response code is " + httpURLConnection.getResponseCode());
            }
            // The body is decoded as GBK and lines are appended with no separator; the raw text
            // goes back unparsed under data.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(),"GBK"))) {
                String tempLine;
                while ((tempLine = reader.readLine()) != null) {
                    resultBuffer.append(tempLine);
                }
            }
            return Collections.singletonMap("data", resultBuffer.toString());
        } catch (Exception e) {
            return Collections.singletonMap(ERROR_STR, e.getMessage());
        }
    }
    @CefMethod
    public Map<String, Object> myIpQuery() {
        try {
            // Logs two times from the same start: the address lookup alone, then the total
            // including the ownership query.
            long startTimes = System.currentTimeMillis();
            String ip = getV4IP();
            LOGGER.info("花费时间：{}", System.currentTimeMillis() - startTimes);
            // getV4IP returns an empty string rather than throwing, so this query runs even when
            // no address was found.
            Map<String, Object> ipQuery = ipQuery(ip);
            LOGGER.info("运营商查询花费时间：{}", System.currentTimeMillis() - startTimes);
            return ipQuery;
        } catch (Exception e) {
            return Collections.singletonMap(ERROR_STR, e.getMessage());
        }
    }
    /**
     * 从网页内容中解析本机公网IPv4地址
     */
    public static String getV4IP(){

        // Stays empty unless the page parse below finds a match; network and read failures are
        // logged, not thrown.
        String ip = "";

        String chinaz = "http://ip.chinaz.com";

        StringBuilder inputLine = new StringBuilder();

        String read = "";

        URL url = null;

        HttpURLConnection urlConnection = null;

        try{
            url = new URL(chinaz);

            urlConnection = (HttpURLConnection) url.openConnection();

            try (BufferedReader in = new BufferedReader( new InputStreamReader(urlConnection.getInputStream(),"UTF-8"))) {

                while((read=in.readLine())!=null){

                    // Lines are rejoined with CRLF. Since "." in the pattern doesn't cross line
                    // breaks, the address must sit on one line inside its element.
                    inputLine.append(read+"\r\n");
                }
            }
        }catch(IOException e){
            LOGGER.error("获取ip失败",e);
        }
        // Non-greedy, so the first dd element with class fz24 yields only its inner text,
        // including any markup inside it.
        Pattern p = Pattern.compile("<dd class=\"fz24\">(.*?)</dd>");

        Matcher m = p.matcher(inputLine.toString());

        if(m.find()){
            // 第一个匹配到的ip就是
            String ipstr = m.group(1);
            ip = ipstr;
        }
        return ip;
    }
}
