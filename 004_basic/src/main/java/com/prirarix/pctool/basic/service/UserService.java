/*
 * Keeps a static snapshot of the logged-in user, takes that user's login state through the DAO,
 * and fetches remote account data for them. `loginUser` is set from the DAO's login rows at
 * construction and again on each `refreshUserValue` call. It does not follow later DAO changes on
 * its own. `saveOrUpdateUser` clears every login flag before it inserts or updates the user who
 * logs in. `getUserInfo` sends two POST requests carrying that user's token and identity headers,
 * and keeps only the `data` object of replies whose `code` is `ok`.
 */
package com.prirarix.pctool.basic.service;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prirarix.pctool.basic.dao.UserDao;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.exception.NoLoginException;
import com.prirarix.pctool.common.util.misc.CommonProperties;


import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class UserService{
	private static Logger LOGGER = LoggerFactory.getLogger(UserService.class);
	@Inject private UserDao userDao;
	/**
	 * Shared by all instances and written only by postConstruct and refreshUserValue; when no
	 * login row exists it holds an empty User, not null.
	 */
	public static User loginUser;
	
	@PostConstruct
	public void postConstruct(){
		loginUser = getLoginUserOrDefault();
	}
	
	public void refreshUserValue(){
		loginUser = getLoginUserOrDefault();
	}

	/**
	 * Returns the MD5 digest of the text as 32 lowercase hex characters.
	 */
	public static String toMD5(String text){
        return DigestUtils.md5Hex(text);
    }
	
	public boolean updateByPrimaryKey(User user) {
		return userDao.updateByPrimaryKey(user);
	}
	/**
	 * The DAO's timed-out user, if any, is logged out by clearing its flag and token and saving
	 * it; the changed user, or null, is returned.
	 */
	public User selectTimeOutUser() {
		User user = userDao.selectTimeOutUser();
		if(user!=null){
			user.setLogin(false);
			user.setToken("");
			userDao.updateByPrimaryKey(user);
		}
		return user;
	}
	public User selectByPrimaryKey(String id) {
		return userDao.selectByPrimaryKey(id);
	}
	public User selectByUserId(String userId) {
		return userDao.selectByUserId(userId);
	}
	public List<User> selectAll() {
		return userDao.selectAll();
	}

	private void validateDomain(User user) {
		// Validate.notNull throws IllegalArgumentException with this message when the id is null.
		Validate.notNull(user.getId() , "id不能为空");
	}
	
	/**
	 * True when at least one login row exists; exceptions other than NoLoginException still
	 * propagate.
	 */
	public boolean isLogin(){
		try {
			getLoginUser();
		} catch (NoLoginException e) {
			return false;
		}
		return true;
	}


	public User getLoginUser() throws NoLoginException {
		List<User> listUser = userDao.getLoginUser();
		// With several login rows, the DAO's order decides which one is returned.
		if (listUser.size() > 0) {
			return listUser.get(0);
		}else{
			throw new NoLoginException("用户未登录");
		}
	}
	
	public User getLoginUserOrDefault()  {
		List<User> listUser = userDao.getLoginUser();
		if (listUser.size() > 0) {
			return listUser.get(0);
		}else{
			// Callers get a blank User instead of an exception, so this never returns null.
			return  new User();
		}
	}

	public boolean resetUserLoginStatus(){
		return userDao.resetUserLoginStatus();
	}
	public boolean saveOrUpdateUser(User loginUser) {
		// All login flags are cleared first; if that fails, nothing is stored and false is
		// returned.
		boolean suc = userDao.resetUserLoginStatus();
		if(suc){
			// The user type is matched by its enum name, while the HTTP headers below send its
			// numeric value.
			User user = selectByUserIdAndType(loginUser.getUserId(),loginUser.getUserType().name());
			if(user==null){
				// An unseen user is inserted as given, with whatever login flag the caller set.
				return userDao.insert(loginUser);
			}else{
				
				user.setLogin(true);
				user.setModifedDate(new Date());
				user.setDepartmentCode(loginUser.getDepartmentCode());
				user.setDepartmentName(loginUser.getDepartmentName());
				user.setPostCode(loginUser.getPostCode());
				user.setPostName(loginUser.getPostName());
				user.setToken(loginUser.getToken());
				return userDao.updateByPrimaryKey(user);
			}
		}
		return false;
	}

	private User selectByUserIdAndType(String userId,String userType) {
		return userDao.selectByUserIdAndType(userId,userType);
	}

	private String getUserInfoByType(String type){

		StringBuffer buffer = new StringBuffer();
		try{
			User user = getLoginUser();

			// The endpoint is the base URL plus "/" plus the type, e.g. "getUserPoint".
			URL url = new URL(CommonProperties.APP_BASE_URL + "/" + (type));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);

			conn.setRequestProperty("token", user.getToken());
			// The user id and name are URL-encoded as UTF-8 so that non-ASCII text fits in the
			// header values; no request body is written.
			conn.setRequestProperty("userId", URLEncoder.encode(user.getUserId(), Charsets.UTF_8.name()));
			conn.setRequestProperty("userName", URLEncoder.encode(user.getUserName(), Charsets.UTF_8.name()));
			conn.setRequestProperty("userType", user.getUserType().getValue().toString());
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.connect();

			InputStream is = conn.getInputStream();// 获取返回的数据
			InputStreamReader isr = new InputStreamReader(is, "utf-8");// 考虑到编码格式
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			// Lines are joined without separators, which keeps a JSON reply intact.
			while ((line = br.readLine()) != null) {
				buffer.append(line);
			}
		}catch (Exception e){
			LOGGER.error("获取用户信息【"+type+"】失败：",e);
		}
		return buffer.toString();
	}

	public Map<String,JsonObject> getUserInfo(){
		// A key is present only when its reply parsed, so both lookups failing gives an empty map.
		Map<String,JsonObject> infoMap = new HashMap<>();
		String pointStr= getUserInfoByType("getUserPoint");
		JsonObject pObject = parseStrToRet(pointStr);
		if(pObject!=null){
			infoMap.put("pointObject",pObject);
		}
		String infoStr = getUserInfoByType("getUserInfo");
		JsonObject infoObject = parseStrToRet(infoStr);
		if(infoObject!=null){
			infoMap.put("infoObject",infoObject);
		}
		return infoMap;
	}

	private JsonObject parseStrToRet(String retStr){
		try{
			// Each failure yields null: a blank, non-JSON or non-"ok" reply, a missing code, or
			// non-object data, e.g. {"code":"ok","data":{"a":1}} gives {"a":1} but {"code":"err"}
			// gives null.
			if(!StringUtils.isNotBlank(retStr)){
				return null;
			}
			Gson gson = new Gson();
			JsonObject retObj =gson.fromJson(retStr, JsonObject.class);
			if(!"ok".equals(retObj.get("code").getAsString())){
				return null;
			}
			JsonObject data = retObj.get("data").getAsJsonObject();
			return data;
		}catch (Exception e){
			return null;
		}
	}

}
