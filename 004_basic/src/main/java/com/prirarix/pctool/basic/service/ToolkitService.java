package com.prirarix.pctool.basic.service;

import com.prirarix.pctool.basic.dao.ToolkitDao;
import com.prirarix.pctool.basic.entity.Toolkit;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 工具箱中的工具：内置工具不带用户（user_id 为空），用户添加的程序与网页归登录用户
 */
@Creatable
public class ToolkitService {

    @Inject
    private ToolkitDao toolkitDao;

    @Inject
    private UserService userService;

    public List<Toolkit> selectAll() {
        return toolkitDao.selectAll();
    }

    /**
     * 不属于任何用户的工具
     */
    public List<Toolkit> selectAllByExist() {
        return toolkitDao.selectAllByExist();
    }

    public List<Toolkit> selectAllWithLoginUser() {
        return toolkitDao.selectAll(userService.getLoginUserOrDefault().getId());
    }

    public Toolkit selectByToolId(String toolId) {
        return toolkitDao.selectByToolId(toolId);
    }

    public Toolkit selectByToolIdAndUid(String toolId) {
        return toolkitDao.selectByToolIdAndUid(toolId, userService.getLoginUserOrDefault().getId());
    }

    public boolean deleteByPrimaryKey(String id) {
        return toolkitDao.deleteByPrimaryKey(id);
    }

    public boolean updateByPrimaryKey(Toolkit toolkit) {
        return toolkitDao.updateByPrimaryKey(toolkit);
    }

    /**
     * 按 toolId 新增或更新（更新时沿用已有记录的 id）
     */
    public boolean insertOrUpdate(Toolkit toolkit) {
        Toolkit old = toolkitDao.selectByToolId(toolkit.getToolId());
        if (old == null) {
            return toolkitDao.insert(toolkit);
        }
        toolkit.setId(old.getId());
        toolkit.setCreatedDate(old.getCreatedDate());
        toolkit.setModifedDate(new Date());
        return toolkitDao.updateByPrimaryKey(toolkit);
    }

    /**
     * 新增归登录用户的工具
     */
    public boolean insertByUserId(Toolkit toolkit) {
        toolkit.setUserId(userService.getLoginUserOrDefault().getId());
        return toolkitDao.insertByUserId(toolkit);
    }
}
