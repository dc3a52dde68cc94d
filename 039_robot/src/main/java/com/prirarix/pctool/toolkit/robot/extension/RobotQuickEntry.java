/*
 * Adds a home-page quick entry that checks for a network connection, opens a fixed robot web page
 * in the system browser and records a page-view statistic. The getters return the entry's icon,
 * label, order 1 and a validate result that is always true. Only open does any work, and it never
 * uses the container pane or context passed to it. statService is injected, so the instance must
 * come from the injection context for open to reach the pv call.
 */
package com.prirarix.pctool.toolkit.robot.extension;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.home.extensionpoint.IHomeQuickEntry;

import java.net.URI;

import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Description: 首页闪电兔快捷链接<br>
 *
 */
@SuppressWarnings("restriction")
public class RobotQuickEntry implements IHomeQuickEntry
{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RobotQuickEntry.class);
    
    @Inject
    private StatService statService;
    
    @Override
    public String getIcon()
    {
        return "platform:/plugin/com.prirarix.pctool.toolkit.robot/image/robot.png";
    }
    
    @Override
    public String getName()
    {
        return "闪电兔";
    }
    
    @Override
    public int getOrder()
    {
        return 1;
    }
    
    @Override
    public boolean validate()
    {
        return true;
    }
    
    @Override
    public void open(StackPane containerPane, IEclipseContext context)
    {
        try
        {
            //检测是否有网络
            if (!NetUtils.verfyOnlineTips())
            {
                return;
            }
            DesktopUtils.browse(new URI("http://robot-service.example:8888/robot/interface/index.html"));
            // The stat id joins a fixed prefix, the home bundle name and a quick-entry path,
            // giving an id that ends in quick-entry/robot.
            String id = "pctool/" + "com.prirarix.pctool.home" + "/quick-entry/robot";
            statService.pv(id, "用户从首页打开了闪电兔快捷链接");
        }
        catch (Exception e)
        {
            // Any failure from URI parsing, browsing or the stat call ends up here. Only the
            // message is logged, so the stack trace is lost.
            LOGGER.error("打开闪电兔页面 失败：" + e.getMessage());
        }
        
    }
}
