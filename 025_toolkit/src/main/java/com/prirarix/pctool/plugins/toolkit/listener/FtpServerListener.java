/*
 * Apache FtpServer ftplet that logs connections, uploads and downloads to SLF4J. It also appends
 * matching lines, each ended by CRLF, to the shared static MyFtpService.logInfo buffer. onConnect
 * throws FtpException for a session without an id, and the upload-start hook creates the user's
 * home directory when it is missing. Each hook returns the result of a DefaultFtplet callback.
 */
package com.prirarix.pctool.plugins.toolkit.listener;

import com.prirarix.pctool.plugins.toolkit.service.MyFtpService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpServerListener extends DefaultFtplet {

    private static final Logger LOGGER = LoggerFactory.getLogger(FtpServerListener.class);

    @Override
    public FtpletResult onConnect(FtpSession session) throws FtpException, IOException {
        UUID sessionId = session.getSessionId();
        LOGGER.info("{}：=========用户连接进来了=======", sessionId);
        // This is appended before the null check, so a missing id is written to the buffer as
        // "null".
        MyFtpService.logInfo.append(sessionId + "：=========用户连接进来了=======");
        MyFtpService.logInfo.append("\r\n");
        // A session without an id ends this hook with FtpException instead of returning a result.
        if (sessionId == null){
            throw new FtpException();
        }
        User user = session.getUser();

        // The login attempt is recorded only when the session already has a user object with a
        // non-null name.
        if (user != null) {
             if (user.getName() != null) {
                 LOGGER.info("{}尝试使用用户名:{}登录ftpserver.", sessionId, user.getName());
                 MyFtpService.logInfo.append(sessionId + "：尝试使用用户名:" + user.getName() + "登录ftpserver");
                 MyFtpService.logInfo.append("\r\n");
             }
        }
        return super.onConnect(session);
    }

    @Override
    public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
        // Uses the session user's home directory; a session without a user would throw
        // NullPointerException here.
        String path = session.getUser().getHomeDirectory();
        File file = new File(path);

        if (!file.exists()) {
            // createDirectories also creates any missing parent directories, so the upload has a
            // target directory.
            Files.createDirectories(file.toPath());
        }
        String name = session.getUser().getName();
        // The FTP command argument is the file name exactly as the client sent it.
        String filename = request.getArgument();
        LOGGER.info("用户:'{}'，上传文件到目录：'{}'，文件名称为：'{}'，状态：开始上传~", name,  path, filename);
        // The buffer is static and shared by all sessions, so lines from concurrent sessions can
        // interleave.
        MyFtpService.logInfo.append("用户名：").append(name).append("上传文件到目录：").append(path).append("，文件名称为: ").append(filename).append("，状态：开始上传~");
        MyFtpService.logInfo.append("\r\n");
        return super.onUploadEnd(session, request);
    }

    @Override
    public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
        String path = session.getUser().getHomeDirectory();
        String name = session.getUser().getName();
        String filename = request.getArgument();
        LOGGER.info("用户:'{}'，上传文件到目录：'{}'，文件名称为：'{}，状态：成功！'", name,  path, filename);
        MyFtpService.logInfo.append("用户名：").append(name).append("上传文件到目录：").append(path).append(", 文件名称为: ").append(filename).append("，状态：上传成功！");
        MyFtpService.logInfo.append("\r\n");

        return super.onUploadStart(session, request);
    }

    public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
        String path = session.getUser().getHomeDirectory();
        String name = session.getUser().getName();
        String filename = request.getArgument();
        LOGGER.info("用户:'{}'，下载文件目录：'{}'，文件名称为：'{}，状态：成功！'", name,  path, filename);
        MyFtpService.logInfo.append("用户名：" + name + "下载文件目录：" + path + "，文件名称为：" + filename + "，状态：开始下载~");
        MyFtpService.logInfo.append("\r\n");
        return super.onUploadStart(session, request);
    }

    /**
     * This likewise overrides DefaultFtplet's download-end callback despite having no annotation.
     */
    public FtpletResult onDownloadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
        String path = session.getUser().getHomeDirectory();
        String name = session.getUser().getName();
        String filename = request.getArgument();
        LOGGER.info("用户:'{}'，下载文件目录：'{}'，文件名称为：'{}，状态：成功！'", name,  path, filename);
        MyFtpService.logInfo.append("用户名：" + name + "下载文件目录：" + path + "，文件名称为：" + filename + "，状态：下载成功！");
        MyFtpService.logInfo.append("\r\n");
        return super.onUploadStart(session, request);
    }
}
