/*
 * Serves as the Java object that VideoUtils injects into the loaded video page through
 * WebViewUtils.javaMethodHandle, extending BaseWebViewContextFunction. It keeps three pieces of
 * state set by VideoUtils.player: the user, the player stage and saved window bounds. Downloads
 * get the URL's extension appended, browser links carry an encrypted user token, download paths
 * are built per user name, and maximize/minimize swap the stage between the screen's visual bounds
 * and the saved ones. setUser must come before getUser or getDestFile, and setStage must come
 * before maximize or minimize.
 */
package com.prirarix.pctool.elearning.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.ui.component.webview.BaseWebViewContextFunction;
import com.prirarix.pctool.common.util.io.PathUtils;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javafx.geometry.BoundingBox;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName ElearningJsContextUtils
 * @Description elearning js环境
 */

public class ElearningJsContextUtils extends BaseWebViewContextFunction{

    private Logger LOGGER = LoggerFactory.getLogger(ElearningJsContextUtils.class);
    private Stage stage;
    /**
     * Window bounds captured by maximize and applied by minimize; VideoUtils also seeds it through
     * setCurrentBoundingBox, possibly with null.
     */
    private BoundingBox currentBoundingBox;
    private User user;
    
    
    @Override
    public void download(String url, String docName) {
        LOGGER.info("下载elearning附件地址："+url+"文件名："+docName);
    	// Takes the text after the last dot of the URL's last path segment as the extension, e.g.
    	// url ".../files/a.b.pdf" with docName "Guide" gives "Guide.pdf"; a segment with no dot is
    	// used whole, so ".../files/report" gives "Guide.report".
    	String[] split = url.split("/");
		String lastElement = split[split.length-1];
		String[] ext = lastElement.split("\\.");
		String docType = ext[ext.length-1];
		docName = docName+"."+docType;
		
    	super.download(url, docName);
    }
    
	public void openBrowerByUrl(String id, String sid) {
    	// The token comes from VideoUtils.getUserToken, which returns an empty string if
    	// encryption fails, so the link is still built in that case.
    	String token = VideoUtils.getUserToken();
		String webUrl = ElearningContants.EL_API+"?token=" + token + "&id="+id+"&sid="+sid+"&type=1";
		super.openBrowerByUrl(webUrl);
	}
    
	/**
	 * 获取下载文件目录
	 * @return
	 */
	private File getDestDir() {
		// Blank user names share the 游客 folder; others get a folder named after the user, both
		// under the workspace with backslash separators.
		File destDir = null;
		File workSpaceDir = PathUtils.getWorkspaceDir();
		if(StringUtils.isBlank(user.getUserName())) {
			destDir = new File(workSpaceDir+"\\游客\\download\\el-doc");
		}else {
			destDir = new File(workSpaceDir+"\\"+user.getUserName() + "\\download\\el-doc");
		}
		return destDir;
	}

    public File getDestFile(String docName) {
        // Rejects names that could point outside the el-doc folder before any path is built.
        if(!isPlainFileName(docName)) {
            throw new IllegalArgumentException("Invalid file name: " + docName);
        }
        File destDir = null;
        File workSpaceDir = PathUtils.getWorkspaceDir();
        if(StringUtils.isBlank(user.getUserName())) {
            // Same folder layout as getDestDir, with the checked file name appended.
            destDir = new File(workSpaceDir+"\\游客\\download\\el-doc\\"+docName);
        }else {
            destDir = new File(workSpaceDir+"\\"+user.getUserName() + "\\download\\el-doc\\"+docName);
        }
        return destDir;
    }

    private static boolean isPlainFileName(String name) {
        // Blank names, names with either slash, and "." or ".." are refused outright; the last
        // check also refuses any name that File.getName would shorten, so "report.pdf" passes and
        // "a/b" fails.
        if(StringUtils.isBlank(name) || name.contains("/") || name.contains("\\")
                || ".".equals(name) || "..".equals(name)) {
            return false;
        }
        return name.equals(new File(name).getName());
    }
	
	/**
	 * @Title maximize
	 * @Description 全屏
	 */
	public void maximize() {
		GraphicsEnvironment.getLocalGraphicsEnvironment();
		// Uses the first screen that overlaps the window's current rectangle, so maximizing fills
		// the monitor the window is on.
		Screen screen = Screen.getScreensForRectangle(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()).get(0);
		//整个显示区域
		Rectangle2D bounds = screen.getVisualBounds();
		BoundingBox maximizedBox = new BoundingBox(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight());
		// Captured before the stage is resized so minimize can put the window back where it was.
		currentBoundingBox = new BoundingBox(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
		stage.setX(maximizedBox.getMinX());
		stage.setY(maximizedBox.getMinY());
		stage.setWidth(maximizedBox.getWidth());
		stage.setHeight(maximizedBox.getHeight());
    }
    
    /**
	 * @Title minimize
	 * @Description 恢复
	 */
	public void minimize() {
		// Needs a prior maximize or a non-null setCurrentBoundingBox, since these values come
		// straight from currentBoundingBox.
		stage.setX(currentBoundingBox.getMinX());
    	stage.setY(currentBoundingBox.getMinY());
    	stage.setWidth(currentBoundingBox.getWidth());
    	stage.setHeight(currentBoundingBox.getHeight());
    }


    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public BoundingBox getCurrentBoundingBox() {
        return currentBoundingBox;
    }

    public void setCurrentBoundingBox(BoundingBox currentBoundingBox) {
        this.currentBoundingBox = currentBoundingBox;
    }

    public String getUser() {
    	// Round-trips the user through Gson into a JsonObject so a userType property holding the
    	// enum's value as a string can be added; user and its user type must be non-null.
    	Gson gson = new Gson();
    	String userStr = gson.toJson(user);
    	JsonObject userObj = gson.fromJson(userStr, JsonObject.class);
    	userObj.addProperty("userType", user.getUserType().getValue().toString());
        return userObj.toString();
    }

    public void setUser(User user) {
        this.user = user;
    }
}
