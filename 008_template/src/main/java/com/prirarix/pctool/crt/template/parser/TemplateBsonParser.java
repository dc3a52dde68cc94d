/*
 * Reads template data from bson, either after unpacking an encrypted archive with Zip4jCipherUtil
 * or directly from a raw bson file. parse creates a temporary directory for each call under
 * workspace/temp in the working directory, extracts into it, and reads the result with BsonUtils.
 * It then removes that directory in a finally block, whether the read succeeds or fails. The other
 * parsers in this package reach template data through this class, so they pay this unpacking cost
 * on each call.
 */
package com.prirarix.pctool.crt.template.parser;

import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.BsonUtils;
import com.prirarix.pctool.crt.template.utils.Zip4jCipherUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;

/* 解析 bson 模板 */
public class TemplateBsonParser extends AbstractParser<TemplateDto> {

    private static class Holder {
        private static final TemplateBsonParser INSTANCE = new TemplateBsonParser();
    }

    public static TemplateBsonParser getInstance() {
        return TemplateBsonParser.Holder.INSTANCE;
    }

    @Override
    public Optional<TemplateDto> parse(File file) throws IOException {
        /*
            ctbson 模板文件需要解压后，获取里面的实际模板文件后才可读取
            临时目录名带上文件名和纳秒时间，
            为了线程并发的时候资源避免冲突
            目录示例:
                workspace
                    - temp
                        - <文件名>temp<纳秒时间>
         */

        String tempDir = file.getName() + "temp" + System.nanoTime();
        // user.dir falls back to "./" if it is unset. For example, t.ctbson at nanoTime 123
        // unpacks into <user.dir>/workspace/temp/t.ctbsontemp123.
        Path destPath = Paths.get(System.getProperty("user.dir", "./"), "workspace", "temp", tempDir);

        try {
            // createDirectories also builds the workspace and temp parents when they are missing.
            if (!Files.exists(destPath)) {
                Files.createDirectories(destPath);
            }

             /* 调用该方法的方法可能是高并发的,所以使用唯一的文件夹 */
             /* 解压 bson 模板文件后获取最终读取的文件 */
            File bsonFile = Zip4jCipherUtil.extractCipherFile(file, destPath.toString()).toFile();
            // A null from readBsonFile becomes an empty Optional.
            return Optional.ofNullable(BsonUtils.readBsonFile(bsonFile));
        } finally {
            /* 删除临时目录 */
            deleteRecursively(destPath.toFile(), true);
        }
    }

    /**
     * 直接读取 bson 文件
     *
     * @param file bson 文件
     * @return 模板实体
     * @throws IOException ex
     */
    public Optional<TemplateDto> parseBson(File file) throws IOException {
        // No extraction and no temporary directory are involved. Any existence check is left to
        // the caller.
        return Optional.ofNullable(BsonUtils.readBsonFile(file));
    }

    /**
     * Deletes files depth-first and then the directory itself. Failures are swallowed, so
     * leftovers can remain without any error reaching the caller. deleteThisPath is passed down,
     * so subdirectories are removed as well.
     */
    private void deleteRecursively(File file, boolean deleteThisPath) {
        File[] allContents = file.listFiles();
        if (null != allContents && 0 != allContents.length) {
            Arrays.stream(allContents).forEach(content -> {
                try {
                    if (content.isDirectory()) {
                        deleteRecursively(content, deleteThisPath);
                    } else {
                        Files.deleteIfExists(content.toPath());
                    }
                } catch (IOException e) {
                    // 删除失败时忽略
                }

            });
        }

        if (deleteThisPath) {
            try {
                Files.deleteIfExists(file.toPath());
            } catch (IOException e) {
                // 删除失败时忽略
            }
        }

    }
}
