/*
 * Reads and rewrites the config files that the batch-config pages let users view and edit.
 * getConfigFileContent checks the path and returns the text joined with "\n".
 * updateConfigFileContent overwrites the file with edited text as UTF-8 and renames it. It then
 * stores the new name and absolute path on the matching config-file row inside a transaction, and
 * tells the page to refresh. Update failures come back as a returned message instead of an
 * exception.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.service;

import cn.hutool.core.io.FileUtil;

import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigOpeningConfigFileDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigOpeningConfigFile;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.DSTransactionManager;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件查看/编辑Service
 */
@Singleton
@Creatable
public class BatchConfigOpeningViewConfigService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchConfigOpeningViewConfigService.class);

    @Inject
    private BatchConfigOpeningConfigFileDao fileInfoDao;

    /**
     * The same message serves for a blank path, a missing path, and the update's return value when
     * the file is gone.
     */
    private static final String FILE_NOT_FOUND = BatchConfigNLSMessage.batch_config_file_not_exist;

    /**
     * 获取配置文件内容
     *
     * @param filePath 配置文件路径
     * @return 文件内容
     */
    public String getConfigFileContent(String filePath) {
        if (StringUtils.isBlank(filePath)) {
            throw new BusinessException(FILE_NOT_FOUND);
        }

        Path path = Paths.get(filePath);

        if (!Files.exists(path)) {
            throw new BusinessException(FILE_NOT_FOUND);
        }

        // The reader, and with it the character set, comes from CrtUtils.getReader, and
        // try-with-resources closes it on every exit.
        try (BufferedReader reader = CrtUtils.getReader(path)) {
            StringBuilder sb = new StringBuilder(1024);
            String line;
            // readLine strips line terminators and "\n" is appended after every line, so "a\r\nb"
            // comes back as "a\nb\n": CRLF becomes LF and a final newline is always present.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (IOException e) {
            // I/O errors are wrapped so callers only have to handle BusinessException.
            throw new BusinessException(e);
        }
    }

    /**
     * 根据id更新文件名和文件内容
     *
     * @param parentWindow jfx窗口
     * @param id           文件ID
     * @param fileName     文件名称
     * @param command      文件命令
     * @param filePath     文件路径
     * @return 成功返回空字符串，否则返回错误信息
     */
    public String updateConfigFileContent(CefWindow parentWindow, String id, String fileName, String command, String filePath) {
        // The content is written before the rename, so the edited text ends up in the file whose
        // new path is then stored.
        try {
            File file = new File(filePath);

            if (FileUtil.exist(file)) {
                // 写入修改的内容
                FileUtil.writeUtf8String(command, filePath);
                // 文件重命名
                File renameFile = FileUtil.rename(file, fileName, true, true);
                // 获取修改后的配置文件名称
                fileName = FileUtil.mainName(renameFile);

                // The rename keeps the original extension and overwrites an existing target, and
                // mainName strips the extension, so renaming a.cfg to "b" stores name "b" and path
                // .../b.cfg.
                BatchConfigOpeningConfigFile fileInfo = new BatchConfigOpeningConfigFile();
                fileInfo.setFileName(fileName);
                fileInfo.setFilePath(FileUtil.getAbsolutePath(renameFile));

                // The transaction is committed before the refresh event is sent, so the page
                // reloads data that is already saved.
                DSTransactionManager.start();
                fileInfoDao.createLambdaQuery().andEq(BatchConfigOpeningConfigFile::getId, id)
                        .updateSelective(fileInfo);
                DSTransactionManager.commit();
                // 发送刷新通知
                JfxCefUtils.dispatchEvent(parentWindow, new CustomEvent("batch-config-opening", "refreshConfigFileInfo", Boolean.TRUE));
                // An empty string means success to the caller.
                return "";
            } else {
                // A missing file returns the message without touching the database or starting a
                // transaction.
                return FILE_NOT_FOUND;
            }
        } catch (Exception e) {
            // The rollback runs after any exception, including write or rename errors raised
            // before the transaction started. If the rollback itself throws SQLException, the
            // logging line is skipped.
            try {
                DSTransactionManager.rollback();
                LOGGER.error(BatchConfigNLSMessage.batch_config_modify_config_failed, e);
            } catch (SQLException ignored) {
            }
            // The exception message is returned as the error text, and it can be null.
            return e.getMessage();
        }
    }
}
