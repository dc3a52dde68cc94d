/*
 * Manages versioned JavaScript diagnosis scripts in a per-user workspace directory, and also turns
 * values from a ScriptEngine into Java objects. getLastScriptFile asks a remote service for the
 * newest script name. If that request fails or returns a nonzero code, it uses the
 * highest-versioned local file instead, then returns the local copy if present or downloads the
 * script into the workspace. Script names must end in "-vX.Y.Z.js", and the version is read from
 * that suffix and compared numerically. syncLocalScriptFile seeds the workspace from bundled
 * resources, and getCrtScript deletes sibling files before reading the chosen script.
 */
package com.prirarix.pctool.plugins.toolkit.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ArrayUtil;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.CloudResultDTO;
import com.prirarix.pctool.plugins.toolkit.dto.vo.DiagnosisScriptDTO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.FileLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 诊断工具公共工具类
 */
public class DiagnosisScriptUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiagnosisScriptUtils.class);
    /**
     * Group 1 captures the whole version, so "patch-v1.2.10.js" yields "1.2.10".
     * FILE_VERSION_SPLIT below captures each part separately so compareVersion can compare numbers
     * instead of strings.
     */
    private static final Pattern FILE_VERSION = Pattern.compile("^[\\S ]+-v([\\d]+\\.[\\d]+\\.[\\d]+)\\.js$");
    private static final Pattern FILE_VERSION_SPLIT = Pattern.compile("^[\\S ]+-v([\\d]+)\\.([\\d]+)\\.([\\d]+)\\.js$");
    private static final String FILE_NOT_FOUND = "没有找到脚本文件";
    private static final String FILE_NAME_ERROR = "文件名不符合脚本命名规范";
    private static final String RESPONSE_CODE = "网络请求异常, 返回码:%d, 内容:%s";

    /**
     * Resolved once when the class loads, relative to the process working directory; every lookup,
     * download and sync in this class works inside it.
     */
    public static final File WORKSPACE = new File("./workspace/" + UserUtils.getUserId() + "/" + "patch-batch-upgrade" + "/script");

    private DiagnosisScriptUtils() {}


    /**
     * Reads a script array exposed as Bindings through the string keys "0" to "size-1" and
     * converts each element into the bean type via a JSON round trip. Each element must itself be
     * a Bindings, and a null input yields an empty immutable list.
     */
    public static <T> List<T> covertArray(Bindings array, Class<T> bean) {
        if (array == null){
            return Collections.emptyList();
        }
        int size = array.size();
        List<T> results = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Bindings obj = (Bindings) array.get(String.valueOf(i));
            results.add(JsonUtils.toBean(JsonUtils.toJson(obj),bean));
        }
        return results;
    }

    @SuppressWarnings({"unchecked","AlibabaUndefineMagicConstant"})
    public static <T> T invoke(ScriptEngine engine, String func, Class<T> resultClass) throws ScriptException {
        // Wrapping the expression in JSON.stringify inside the engine makes any script value come
        // back as JSON text; an undefined or null result becomes Java null.
        String json = (String) engine.eval("JSON.stringify(" + func + ")");
        if("undefined".equals(json) || "null".equals(json)){
            return null;
        }
        // String targets get the raw JSON text unparsed, so a script string "abc" comes back with
        // its quotes as "\"abc\"".
        if (String.class.equals(resultClass)){
            return (T) json;
        }
        return  JsonUtils.toBean(json,resultClass);
    }

    public static String invoke(ScriptEngine engine, String func) throws ScriptException {
        return  invoke(engine, func, String.class);
    }


    /**
     * 删除同目录下的其他脚本文件后读取脚本内容
     *
     * @param file 脚本文件
     * @return 脚本内容
     */
    public static String getCrtScript(File file) {
        // Deletes every other entry in the script's directory first, so only this script remains,
        // then reads its content.
        removeOtherScriptFiles(file);
        return ScriptFileEncodeUtils.getScriptFileContent(file);
    }

    /**
     * 获取脚本最新版本
     *
     * @return 脚本路径 DiagnosisScriptDTO
     * @throws IOException 没有找到脚本文件
     */
    public static DiagnosisScriptDTO getLastScriptFile() throws IOException {
        // Creates the workspace on first use so the later listing and writing have a directory to
        // work in.
        if (!WORKSPACE.exists()) {
            WORKSPACE.mkdirs();
        }
        // 获取远程最新脚本版本名称
        String latestDriverScriptName = getCloudLatestScriptName();

        // Throws IOException for a blank name or one that resolves outside the workspace.
        File localScriptFile = resolveScriptFile(latestDriverScriptName);
        // An already cached version is returned without downloading it again.
        if (localScriptFile.exists()) {
            return new DiagnosisScriptDTO(getScriptFileVersion(localScriptFile), localScriptFile);
        }
        // 远程下载最新版本
        return downloadCloudLatestScriptFile(latestDriverScriptName);
    }

    /**
     * 远程服务器下载最新版本脚本
     *
     * @param scriptFileName 脚本文件名称
     * @return File
     * @throws IOException 文件写入失败
     */
    private static DiagnosisScriptDTO downloadCloudLatestScriptFile(String scriptFileName) throws IOException {
        String url = "https://cloud.example/reliability-api/anno/diagnosis/script/downloadLastPatchUpgradeScript";
        HttpUtils.Response<String> response = HttpUtils.getJson(url, MapUtil.builder("fileName", scriptFileName).build(), HttpUtils.getPctoolHeader(""));
        // A non-200 status or an empty body aborts before anything is written, so no empty script
        // file is created.
        if (response.statusCode() != HttpURLConnection.HTTP_OK || StringUtils.isEmpty(response.getBody())) {
            throw new IOException(String.format(RESPONSE_CODE, response.statusCode(), response.body()));
        }
        // 写入本地文件
        File scriptFile = resolveScriptFile(scriptFileName);
        // Overwrites any file of that name with the UTF-8 body. The version is then read from the
        // name, so a name without the version suffix throws IllegalStateException after the file
        // is written.
        FileUtils.writeStringToFile(scriptFile, response.body(), StandardCharsets.UTF_8.toString());
        return new DiagnosisScriptDTO(getScriptFileVersion(scriptFile), scriptFile);
    }

    /**
     * 获取云端最新脚本文件名称
     *
     * @return 文件名称
     */
    private static String getCloudLatestScriptName() throws IOException {
        try {
            String url = "https://cloud.example/reliability-api/anno/diagnosis/script/getLastPatchUpgradeScriptName";
            HttpUtils.Response<String> response = HttpUtils.getJson(url);
            // This throw is caught below, so a bad response also ends in the local fallback.
            if (response.statusCode() != HttpURLConnection.HTTP_OK || !StringUtils.isNotBlank(response.body())) {
                LOGGER.error("获取云端最新脚本名异常！");

                throw new IOException("获取云端最新脚本名异常！");
            }
            CloudResultDTO result = JsonUtils.toBean(response.getBody(), CloudResultDTO.class);
            // A nonzero service code means no usable remote name, so the newest local file is used
            // instead.
            if (0 != result.getCode()) {
                return getLocalLatestScriptFileName();
            }
            return result.getData();
        } catch (Exception e) {
            LOGGER.error("网络请求异常，获取云端最新Driver脚本名异常");
            return getLocalLatestScriptFileName();
        }
    }

    /**
     * 获取本地最新版本脚本文件名称
     *
     * @return 文件名称
     * @throws FileNotFoundException 脚本文件不存在或不符合命名规范
     */
    public static String getLocalLatestScriptFileName() throws IOException {
        // Only names matching the version pattern are listed, and listFiles returns null when the
        // workspace is missing or unreadable.
        File[] files = WORKSPACE
            .listFiles((dir, name) -> FILE_VERSION.matcher(name).matches());
        if (files == null || files.length == 0) {
            throw new FileNotFoundException(FILE_NOT_FOUND);
        }
        if (files.length > 1) {
            // Negating compareVersion sorts in descending order, so files[0] is the highest
            // version. For example, v1.10.0 sorts before v1.9.3 because 10 > 9 numerically.
            Arrays.sort(files, (a, b) -> -compareVersion(a.getName(), b.getName()));
        }
        File scriptFile = files[0];
        if (scriptFile.exists()) {
            return scriptFile.getName();
        }
        throw new FileNotFoundException(FILE_NOT_FOUND);
    }

    /**
     * 根据文件名称获取本地脚本
     *
     * @param scriptFileName 脚本文件名称
     * @return 本地脚本文件
     */
    public static File getLocalScriptByName(String scriptFileName) {
        // Unlike resolveScriptFile, this does not check the name, so it may point outside the
        // workspace.
        return new File(WORKSPACE, scriptFileName);
    }

    /**
     * Compares the canonical parent with the canonical workspace, which rejects names with
     * separators or "..". For example, "../x-v1.0.0.js" resolves to the workspace's parent and
     * throws.
     */
    private static File resolveScriptFile(String scriptFileName) throws IOException {
        if (StringUtils.isBlank(scriptFileName)) {
            throw new IOException(FILE_NAME_ERROR);
        }
        File scriptFile = new File(WORKSPACE, scriptFileName);
        File base = WORKSPACE.getCanonicalFile();
        if (!base.equals(scriptFile.getCanonicalFile().getParentFile())) {
            throw new IOException(FILE_NAME_ERROR);
        }
        return scriptFile;
    }

    /**
     * 文件名称获取版本号
     *
     * @param scriptFile 脚本文件名称
     * @return 版本号
     */
    public static String getScriptFileVersion(File scriptFile) {
        String fileName = scriptFile.getName();
        if (StringUtils.isBlank(fileName)) {
            throw new BusinessException("获取脚本版本号失败！");
        }
        // A blank name throws BusinessException and a name without the version suffix throws
        // IllegalStateException.
        Matcher matcher = FILE_VERSION.matcher(fileName);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        throw new IllegalStateException(FILE_NAME_ERROR);
    }

    /**
     * 比较两个版本号大小
     *
     * @param a 版本号1
     * @param b 版本号2
     * @return 比较结果
     */
    public static int compareVersion(String a, String b) {
        // Expects full file names, not bare versions. If a fails the pattern the result is -1 even
        // when b also fails, so unmatched names rank lowest.
        Matcher ma = FILE_VERSION_SPLIT.matcher(a);
        if (!ma.matches()) {
            return -1;
        }
        Matcher mb = FILE_VERSION_SPLIT.matcher(b);
        if (!mb.matches()) {
            return 1;
        }
        // Compares major, minor and patch in turn, and the first difference decides. For example,
        // 1.2.10 against 1.2.9 returns 10 - 9 = 1.
        for (int i = 1; i <= 3; i++) {
            int ga = Integer.parseInt(ma.group(i));
            int gb = Integer.parseInt(mb.group(i));
            if (ga != gb) {
                return ga - gb;
            }
        }
        return 0;
    }

    /**
     * Copies bundled scripts into the workspace only when no file of the same name is there, so
     * local files are never overwritten. Errors are logged and swallowed.
     */
    public static void syncLocalScriptFile() {
        try {
            // FileLocator turns the bundle resource URL into a file URL so the bundled directory
            // can be listed as a java.io.File.
            File fileDir = new File(FileLocator.toFileURL(DiagnosisScriptUtils.class.getClassLoader().getResource("/" + "script" + "/" + "patch-batch-upgrade")).getPath());
            if (!fileDir.exists()) {
                return;
            }
            FileUtil.mkdir(WORKSPACE);

            // The workspace is listed once before the loop, and names are matched exactly, case
            // included.
            File[] scriptFiles = WORKSPACE.listFiles();
            File[] jarFiles = fileDir.listFiles();
            for (File f : jarFiles) {
                if (f.isFile()) {
                    // 查询本地是否存在该脚本
                    long count = Arrays.stream(scriptFiles).filter(s -> s.isFile() && CharSequenceUtil.equals(s.getName(), f.getName())).count();
                    if (count == 0) {
                        LOGGER.info("检测到当前本地无补丁升级脚本 {}，jar包内同步至workspace中", f.getName());
                        FileUtils.copyFileToDirectory(f, WORKSPACE);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("初始化补丁升级脚本失败：", e);
        }
    }

    /**
     * Deletes every entry in the parent directory except the one named like the given file;
     * FileUtil.del removes directories with their contents. Errors are logged, not thrown.
     */
    public static void removeOtherScriptFiles(File file) {
        try {
            File parentFile = file.getParentFile();
            File[] files = parentFile.listFiles(otherFile -> !CharSequenceUtil.equals(otherFile.getName(), file.getName()));
            if (ArrayUtil.isNotEmpty(files)) {
                for (File file1 : files) {
                    FileUtil.del(file1);
                }
            }
        } catch (Exception e) {
            LOGGER.error("删除脚本文件异常：", e);
        }
    }

}
