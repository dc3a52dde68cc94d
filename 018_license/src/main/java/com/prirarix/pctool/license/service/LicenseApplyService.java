/*
 * Handles offline licence login. getLicenseApplyDto reads and RSA-decrypts a licence file into a
 * LicenseApplyDto and remembers the file. validate compares the file's ESN with one freshly
 * collected from this machine. login then saves or updates the user and a default customer, copies
 * the remembered file into the workspace, starts a data roaming sync, records stats and sends the
 * userLogin event. Call order matters: login copies licenseFile, which only getLicenseApplyDto
 * sets, so that method must have run first on this singleton.
 */
package com.prirarix.pctool.license.service;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.prirarix.pctool.basic.dto.UserVo;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.entity.enums.CustomerType;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.DataRoamingService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.util.VoUtils;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.util.io.PathUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.datasource.util.RsaUtils;
import com.prirarix.pctool.common.util.serial.GsonUtils;
import com.prirarix.pctool.login.dto.LicenseApplyDto;
import com.prirarix.pctool.license.esn.EsnManager;
import com.prirarix.pctool.license.esn.EsnObj;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.bind.ValidationException;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 授权申请服务层.
 * <p>
 * 描述：获取授权文件的license对象(即电脑扫描获取的esn编码);<br/>
 * 授权文件解密后的授权文件对象dto操作 <br/>
 * 默认数据操作：插入默认的用户、默认的客户信息
 * </p>
 */
@Creatable
@Singleton
public class LicenseApplyService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseApplyService.class);

    /**
     * Splits an address at its third slash, for example "A/B/C/D street" gives group 1 "A/B/C/"
     * and group 2 "D street". Each of the first three segments needs at least one character. An
     * address with fewer than three slashes does not match.
     */
    private static final Pattern PATTERN = Pattern.compile("(.+?/.+?/.+?/)(.*)");

    @Inject
    private UserService userService;
    @Inject
    private CustomerService customerService;
    @Inject
    private IEventBroker eventBroker;
    @Inject
    private DataRoamingService dataRoamingService;

    /**
     * Set by postConstruct and returned by getEsnNumber. It stays empty until collection succeeds.
     */
    private String esnNumber = "";
    /**
     * Written by getLicenseApplyDto and read by login as the source of the workspace copy.
     */
    private File licenseFile;

    @Inject
    private StatService statService;


    @PostConstruct
    public void postConstruct() {
        // Collection runs inside ThreadUtils.run. On failure the error is logged and esnNumber
        // keeps its previous value.
        ThreadUtils.run(() -> {
            try {
                EsnManager esnManager = EsnManager.getInstance();
                EsnObj collectEsn = esnManager.collectEsn();
                esnNumber = collectEsn.toString();
                LOGGER.info("esnNumber = " + esnNumber);
            } catch (Exception e) {
                LOGGER.error("esn获取失败", e);
            }
        });
    }

    /**
     * 获取文件的内容对象信息
     *
     * @param file 签证文件对象
     * @return 签证文件对象的对象信息
     * @throws Exception 文件读取或解密异常
     */
    public LicenseApplyDto getLicenseApplyDto(File file) throws Exception {
        // Stored before reading, so licenseFile points at this file even if decryption below
        // fails.
        licenseFile = file;

        // Line breaks (LF or CRLF) are stripped before decryption, so a ciphertext wrapped over
        // several lines decrypts as one string.
        String result = Files.toString(file, Charsets.UTF_8).replaceAll("\r?\n", "");
        String json = RsaUtils.decrypt(result);

        LicenseApplyDto dto = GsonUtils.fromJsonObject(json, LicenseApplyDto.class);

        return dto;
    }

    /**
     * 判断授权申请对象信息的esn号与当前电脑的esn号是否相同
     *
     * @param licenseApplyDto license申请信息
     * @throws PctoolException esn不同异常
     */
    public void validate(LicenseApplyDto licenseApplyDto) throws ValidationException, IOException, PctoolException {
        EsnManager esnManager = EsnManager.getInstance();

        // 判断esn号是否一致
        String esnNumber = esnManager.collectEsn().toString();
        // The ESN is collected again here rather than taken from esnNumber, so the check does not
        // depend on postConstruct having finished. The comparison is an exact string match.
        if (!licenseApplyDto.getEsn().equals(esnNumber)) {
            throw new PctoolException("电子序列号不一致，请使用当前电脑申请授权！");
        }
    }


    /**
     * 完成离线授权的登录
     *
     * @param licenseApplyDto 签证文件内容对象
     * @throws Exception 文件复制异常
     */
    public void login(LicenseApplyDto licenseApplyDto) throws Exception {
        // 1，默认的用户和客户信息保存
        User user = defaultDataHandle(licenseApplyDto);

        // 2，临时签证文件复制到工作空间路径下
        String path = PathUtils.getWorkspaceDir() + File.separator + licenseApplyDto.getCustomerName() + File.separator + "license";
        // Builds workspace/customerName/license/license.lic. This is the path
        // LicenseUserService.getOfflineUser reads, since a newly created user gets the customer
        // name as its user name.
        File localLicenseFile = new File(path + "/license.lic");
        // Creates the missing directories so the copy does not fail on a customer's first login.
        Files.createParentDirs(localLicenseFile);
        Files.copy(licenseFile, localLicenseFile);

        // 3，漫游拉去更新离线授权信息
        dataRoamingService.syncWithThread(false);

        // 4，用户登录后相关操作
        String auditMsg = MessageFormat.format("授权用户{0}登录了", licenseApplyDto.getCustomerName());
        String data = "userName= " + licenseApplyDto.getCustomerName();
        statService.func("pctool/com.prirarix.pctool.license/offline-login-complete", data, auditMsg);

        // 4.1 触发eventbus/userLogin事件
        UserVo userVo = new UserVo();
        VoUtils.toUserVo(userVo, user);

        // IEventBroker.send delivers the event synchronously, so userLogin handlers run before
        // login returns.
        eventBroker.send("eventbus/userLogin", userVo);
    }

    /**
     * 默认的客户信息保存到数据库中.
     *
     * @param licenseApplyDto 签证信息
     * @throws Exception 保存异常
     */
    private void saveDefaultCustomer(LicenseApplyDto licenseApplyDto) throws Exception {
        // 登录用户已有唯一客户时不再保存默认客户
        List<Customer> customerList = customerService.selectAllWithLoginUser();
        // With exactly one customer for the login user, nothing is saved. With zero, several or a
        // null list, a new offline customer is saved. The check runs after defaultDataHandle has
        // marked the user logged in.
        if (customerList != null && customerList.size() == 1) {
            return;
        }

        // 保存默认的客户信息
        Customer customer = new Customer();
        customer.setName(licenseApplyDto.getCustomerName());
        customer.setUserId(licenseApplyDto.getUserId());
        // This type is what LicenseUserService.isLicenseUser checks to recognise an offline
        // licence user.
        customer.setType(CustomerType.OFFLIENT);
        customer.setContactPerson(licenseApplyDto.getCustomerContactPerson());
        customer.setContactPersonPhone(licenseApplyDto.getCustomerContactPhone());

        // If the address does not match, province and address stay unset while the customer is
        // still saved.
        Matcher matcher = PATTERN.matcher(licenseApplyDto.getCustomerAddress());
        if (matcher.find()) {
            customer.setProvince(matcher.group(1));
            customer.setAddress(matcher.group(2));
        }

        customerService.saveOrUpdate(customer);
    }

    /**
     * 插入默认用户
     *
     * @param licenseApplyDto 只含签证文件中的内容对象信息
     * @return 保存的默认的用户信息(而非签证文件中的内容)
     * @throws Exception 用户或客户保存异常
     */
    private User defaultDataHandle(LicenseApplyDto licenseApplyDto) throws Exception {
        String userId = licenseApplyDto.getUserId();
        User user = userService.selectByUserId(userId);
        if (Objects.nonNull(user)) {
            // The reset comes before this user is marked logged in and written back, so it cannot
            // undo that flag.
            userService.resetUserLoginStatus();
            user.setLogin(true);
            user.setToken(licenseApplyDto.getToken());
            user.setModifedDate(new Date());

            userService.updateByPrimaryKey(user);
        } else {
            // 保存默认用户信息表
            user = new User();
            user.setUserName(licenseApplyDto.getCustomerName());
            user.setUserId(licenseApplyDto.getUserId());
            user.setToken(licenseApplyDto.getToken());
            // The user type string is parsed as an integer. A non-numeric value throws here, so
            // login fails before the licence file is copied.
            user.setUserType(UserType.get(Integer.valueOf(licenseApplyDto.getUserType())));
            user.setCreatedDate(new Date());
            user.setLogin(true);
            user.setMobilephone(licenseApplyDto.getCustomerContactPhone());

            userService.saveOrUpdateUser(user);
        }

        // 添加默认的客户信息
        saveDefaultCustomer(licenseApplyDto);

        return user;
    }

    /**
     * @return esn序列号
     */
    public String getEsnNumber() {
        return esnNumber;
    }
}
