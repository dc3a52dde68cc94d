/*
 * Collects system information and usage statistics and posts each one as a single JSON form field
 * to the stats API. Each public call does its work on a background thread. env, duration, pv and
 * func each fill a DTO with the stat user, the per-process GROUP_ID and machine data, serialize it
 * with Gson and send it as multipart form data. When the network is down or a send fails, the
 * serialized payload is stored through StatFailLogDao. failLogHandle later prunes old records and
 * resends the rest, deleting each record that goes through.
 */
package com.prirarix.pctool.common.service;

import com.google.gson.Gson;
import com.prirarix.pctool.common.dao.CommonUserDao;
import com.prirarix.pctool.common.dao.StatFailLogDao;
import com.prirarix.pctool.common.domain.CommonUser;
import com.prirarix.pctool.common.entity.StatFailLog;
import com.prirarix.pctool.common.dto.StatEnvDataDto;
import com.prirarix.pctool.common.dto.StatFuncDto;
import com.prirarix.pctool.common.dto.StatMonDto;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.util.misc.CommonProperties;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.common.util.hardware.SystemUtils;
import com.prirarix.pctool.crt.utils.MultipartRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.codec.Charsets;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Creatable
public class StatService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatService.class);

    /**
     * Supplies the logged-in user whose id, name and type are stamped on every record.
     */
    @Inject
    private CommonUserDao monUserDao;
    
    

    /**
     * Stores unsent payloads with their url suffix and field name, so they can later be resent
     * exactly as they were.
     */
    @Inject
    private StatFailLogDao statFailLogDao;

    // 整个软件一样，返回一次后就不变
    private static final String GROUP_ID = UUID.randomUUID().toString();

    /**
     * Every url suffix is added to this prefix, both on the first send and on a resend, so stored
     * records keep only the suffix.
     */
    private static final String BASE_URL = CommonProperties.BASE_URL + CommonProperties.PCTOOL_API_PREFIX;

    /**
     * oplog日志输出接口
     * @param auditLog
     */
    private void auditLog(String auditLog) {
        // Blank text writes no audit line.
        if (StringUtils.isNotBlank(auditLog)) {
            LOGGER.info(" [AUDIT] {}", auditLog);
        }
    }
    
    /**
     * 系统信息
     * 
     * @param version
     *            版本
     * @param netIp
     *            外网ip
     */
    public void env(String version, String netIp) {
        // Exceptions are caught inside the runnable, logged and stored, so none reach the caller.
        ThreadUtils.run(() -> {
            final String urlSuffix ="/info/upload";
            final String fieldName ="systemInfo";
            // Stays empty if building the payload fails. saveFailLog skips blank values, so such a
            // failure leaves nothing to resend.
            String fieldValue ="";
            try {
                StatEnvDataDto systemInfo = SystemUtils.getSystemInfo();
                CommonUser monUser = getStatUser();
                systemInfo.setNetIp(netIp);
                systemInfo.setUsername(monUser.getUserName());
                systemInfo.setUserId(monUser.getUserId());
                systemInfo.setUserType(monUser.getUserType().getValue().toString());
                String machineUuid = SystemUtils.getAndSaveMachineUuid();
                String startStr = "machineUUID";
                if(machineUuid.startsWith(startStr)) {
                    //如果以machineUUID开头，说明获取出错了，记录错误信息
                    systemInfo.setErrMsg(machineUuid);
                }else {
                    systemInfo.setMachineUuid(machineUuid);
                }
                systemInfo.setVersion(version);
                Gson gson = new Gson();
                fieldValue=gson.toJson(systemInfo);
                
                // The payload is serialized before the network check, so an offline run still
                // stores a complete record for resending.
                if (!NetUtils.getNetStatus()) {
                    throw new PctoolException("无网络连接");
                }
                
                MultipartRequest multipartRequest  = new MultipartRequest(BASE_URL + urlSuffix, Charsets.UTF_8.name());
                multipartRequest.addFormField(fieldName, fieldValue);
                multipartRequest.finish();
            } catch (Exception e) {
                saveFailLog(urlSuffix,fieldName, fieldValue, e);
                LOGGER.info("收集系统信息出错：", e);
            }

        });

    }

    /**
     * 表单发送失败，存储起来，以便补发
     * 
     * @param url
     *            地址后缀
     * @param fieldName
     *            字段名
     * @param fieldValue
     *            字段值
     * @param e
     *            异常
     */
    private void saveFailLog(String url,String fieldName, String fieldValue, Exception e) {
        // A blank payload is not stored, because there would be nothing to resend.
        if (StringUtils.isNotBlank(fieldValue)) {
            StatFailLog failLog = new StatFailLog();
            failLog.setUrl(url);
            failLog.setFieldName(fieldName);
            failLog.setFieldValue(fieldValue);
            // Only the exception's message is kept, not its type or stack trace.
            failLog.setErrorMessage(e.getMessage());
            statFailLogDao.insert(failLog);
        }
    }

    /**
     * 重发之前发送失败的统计数据
     */
    public void failLogHandle() {
        ThreadUtils.run(() -> {
            // 删除超时的发送失败的日志
            statFailLogDao.deleteTiemoutLog(6);
            // Pruning has already run at this point, even when offline. Without network nothing is
            // resent, and the records wait for a later call.
            if (!NetUtils.getNetStatus()) {
                return;
            }
            // 取出所有发送失败的记录
            List<StatFailLog> failLogList = statFailLogDao.selectAll();
            if (failLogList.size() > 0) {
                // 取出所有发送失败的记录,逐一再次发送
                int count = 0;
                long start = System.currentTimeMillis();
                for (StatFailLog statFailLog : failLogList) {
                    try {
                        // Each record is resent as stored and deleted only after the send
                        // completes. A record whose send throws stays stored for the next run.
                        MultipartRequest multipart = new MultipartRequest(BASE_URL + statFailLog.getUrl(), "utf-8");
                        multipart.addFormField(statFailLog.getFieldName(), statFailLog.getFieldValue());
                        multipart.finish();
                        statFailLogDao.deleteByPrimaryKey(statFailLog.getId());
                        count++;
                    } catch (IOException e) {
                        // 发送失败，看网络是否还有，如果有，就接着发
                        if (!NetUtils.getNetStatus()) {
                            // Ends the run without the summary log. Records not yet tried stay
                            // stored. While the network is still up, a failed record is skipped
                            // and the loop moves on.
                            return;
                        }
                        // 如果继续发送，直到所有的都发送完或者网络断开，就退出此次执行
                    }
                }
                // The timing covers only the resend loop. For example, 3 records sent in 420 ms
                // log a count of 3 and 420 ms.
                long elapsedTime = System.currentTimeMillis() - start;
                LOGGER.info("数据统计记录重发成功，共重发{}条，耗时{}ms", count, elapsedTime);
            }
        });
    }

    /**
     * 
     * 程序运行时长
     * 
     * @param id
     *            统计id
     * @param msTime
     *            时长毫秒
     */
    public void duration(String id, double msTime, String auditLog) {
        // Runs the audit line, the record build and the send on one background thread.
        ThreadUtils.run(() -> {
            auditLog(auditLog);
            String urlSuffix = "/monStat/upload";
            String fieldName = "monStatData";
            String fieldValue = "";
            try {
                StatMonDto monStatDto = new StatMonDto();
                CommonUser user = getStatUser();
                monStatDto.setUserId(user.getUserId());
                monStatDto.setUserName(user.getUserName());
                monStatDto.setUserType(user.getUserType().getValue().toString());
                monStatDto.setGroupId(GROUP_ID);
                monStatDto.setSourceIp(SystemUtils.getMachineIp());
                // MAC lookup errors are swallowed, leaving an empty MAC instead of failing the
                // record.
                String mac = "";
                try {
                    mac = SystemUtils.ethernet();
                } catch (Exception e) {
                }
                monStatDto.setSourceMac(mac);
                // The serial comes from a cscript run, so wherever that cannot run the value is
                // empty.
                monStatDto.setMotherBoardSn(getMotherboardSn());
                // Can block for about six seconds while it waits for the machine uuid.
                monStatDto.setMachineUuid(getMachineUuid());
                // Milliseconds become seconds as a double, so 90500 ms gives 90.5.
                monStatDto.setElapsedSeconds(msTime / 1000);
                monStatDto.setStatId(id);
                Gson gson = new Gson();
                fieldValue = gson.toJson(monStatDto);
                if (!NetUtils.getNetStatus()) {
                    throw new PctoolException("无网络连接");
                }
                // Uses the same suffix and field name as urlSuffix and fieldName, so a stored
                // record resends the same way.
                MultipartRequest multipart = new MultipartRequest(BASE_URL + "/monStat/upload", "utf-8");
                multipart.addFormField("monStatData", fieldValue);
                multipart.finish();
            } catch (IOException | PctoolException e) {
                saveFailLog(urlSuffix,fieldName, fieldValue, e);
            }
        });
    }

    /**
     * 
     * 页面访问量
     * 
     * @param id
     *            统计id
     */
    public void pv(String id, String auditLog) {
        // Follows the same flow as duration with fewer fields: no IP, MAC, motherboard serial or
        // elapsed time.
        ThreadUtils.run(() -> {
            auditLog(auditLog);
            String urlSuffix = "/monStat/uploadPvData";
            String fieldName = "pvStatData";
            String fieldValue = "";
            try {
                CommonUser user = getStatUser();
                StatMonDto monStatDto = new StatMonDto();
                monStatDto.setUserId(user.getUserId());
                monStatDto.setUserName(user.getUserName());
                monStatDto.setUserType(user.getUserType().getValue().toString());
                monStatDto.setGroupId(GROUP_ID);
                monStatDto.setMachineUuid(getMachineUuid());
                monStatDto.setStatId(id);
                Gson gson = new Gson();
                fieldValue = gson.toJson(monStatDto);
                
                if (!NetUtils.getNetStatus()) {
                    throw new PctoolException("无网络连接");
                }
                
                MultipartRequest multipart = new MultipartRequest(BASE_URL + "/monStat/uploadPvData", "utf-8");
                multipart.addFormField("pvStatData", fieldValue);
                multipart.finish();
            } catch (IOException | PctoolException e) {
                saveFailLog(urlSuffix,fieldName, fieldValue, e);
            }
        });
    }
    
    /**
     * 功能统计
     * @param statId 唯一标识， 每处代码识别不能重复
     * @param statName 名字， 上报服务端时的名称，便于服务端识别。
     */
    public void func(String statId, String statName) {
        // Fills in appId "pctool" and empty content.
        func("pctool", statId, "", statName);
    }

    /**
     * 功能统计
     * @param statId 唯一标识， 每处代码识别不能重复
     * @param data 　内容　主要用于统计点击量　注意这里的统计是根据　每处代码 + 内容同时记录
     * @param statName 名字， 上报服务端时的名称，便于服务端识别。
     */
    public void func(String statId, String data, String statName) {
    	// Fills in appId "pctool" and passes the content through.
    	func("pctool", statId, data, statName);
    }
    
    
    /**
     * 功能统计
     * @param appId 工具唯一标识
     * @param statId 唯一标识， 每处代码识别不能重复
     * @param data 　内容　主要用于统计点击量　注意这里的统计是根据　每处代码 + 内容同时记录
     * @param statName 名字， 上报服务端时的名称，便于服务端识别。
     */
    public void func(String appId, String statId, String data, String statName) {
        // statName also serves as the audit text, so a blank name writes no audit line.
        ThreadUtils.run(() -> {
            auditLog(statName);
            String urlSuffix ="/monStat/uploadFuncData";
            final String fieldName ="funcStatData";
            String fieldValue ="";
            try {
                CommonUser user = getStatUser();
                StatFuncDto funcStatDto = new StatFuncDto();
                funcStatDto.setUserId(user.getUserId());
                funcStatDto.setUserName(user.getUserName());
                funcStatDto.setUserType(user.getUserType().getValue().toString());
                funcStatDto.setGroupId(GROUP_ID);
                funcStatDto.setMachineUuid(getMachineUuid());
                funcStatDto.setStatId(statId);
                funcStatDto.setContent(data);
                funcStatDto.setStatName(statName);
                funcStatDto.setAppId(appId);
                Gson gson = new Gson();
                
                fieldValue = gson.toJson(funcStatDto);
                
                if (!NetUtils.getNetStatus()) {
                    throw new PctoolException("无网络连接");
                }
                
                MultipartRequest multipart = new MultipartRequest(BASE_URL + "/monStat/uploadFuncData", "utf-8");
                multipart.addFormField("funcStatData", fieldValue);
                multipart.finish();
            } catch (IOException | PctoolException e) {
                saveFailLog(urlSuffix, fieldName, fieldValue, e);
            }
        });
    }    
    

    /**
     * 主板序列号
     * 
     * @return motherSn
     */
    private String getMotherboardSn() {
        // Writes a short VBScript that queries WMI for the first baseboard serial, runs it with
        // cscript and joins all of its output lines. On any error, the stack trace is printed and
        // whatever was read so far is returned trimmed, often an empty string.
        String result = "";
        try {
            File file = File.createTempFile("realhowto", ".vbs");
            // The temporary script is removed when the JVM exits, not when this method returns.
            file.deleteOnExit();
            FileWriter fw = new java.io.FileWriter(file);
            String vbs = "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n"
                    + "Set colItems = objWMIService.ExecQuery _ \n" + "   (\"Select * from Win32_BaseBoard\") \n"
                    + "For Each objItem in colItems \n" + "    Wscript.Echo objItem.SerialNumber \n"
                    + "    exit for  ' do the first cpu only! \n" + "Next \n";
            fw.write(vbs);
            fw.close();
            String path = file.getPath().replace("%20", " ");
            // Passing the arguments as an array keeps a path that contains spaces as one argument.
            Process p = Runtime.getRuntime().exec(new String[] {"cscript", "//NoLogo", path});
            // Only standard output is read, until end of stream. The process's exit status is
            // never checked.
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = input.readLine()) != null) {
                result += line;
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.trim();
    }

    /**
     * 等待异步执行系统信息存储到数据库
     * @return machineUuid
     */
    protected String getMachineUuid() {
        // Checks for a non-blank uuid and sleeps one second between checks. times reaches 6 on the
        // sixth sleep and breaks, so at most about six seconds pass. Then the current value is
        // returned, which may still be blank. Interrupts are ignored and the waiting goes on.
        int times = 1;
        while(StringUtils.isBlank(SystemUtils.getMachineUUid())) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            if(times > 5) {
                break;
            }
            times ++;
        }
        
        return SystemUtils.getMachineUUid();
    }

    /**
     * Uses the first logged-in user. With none, it returns a new CommonUser: a guest without id
     * or name.
     */
    private CommonUser getStatUser() {
        // When several users are logged in, the order from getLoginUser decides which one is used.
        List<CommonUser> userList = monUserDao.getLoginUser();
        if (userList.size() > 0) {
            return userList.get(0);
        }
        return new CommonUser();
    }

}
