/*
 * Sends authenticated requests to the app backend and unwraps a JSON reply of the form {"code":
 * ..., "data": ...}. Each public method returns the text of "data" when "code" is "ok" and throws
 * otherwise. The appPost, appPostWithBase and appPost2 overloads all delegate to appPost1, which
 * takes the user from the injected userService, sends the user as headers and calls
 * HttpUtils.getJson. appPostForm takes the user from UserUtils instead and wraps every failure,
 * including a non-ok code, in BusinessException. appPostIncludeFile sends a multipart body and
 * repeats the same reply parsing.
 */
package com.prirarix.pctool.setting.utils;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.common.util.network.HttpClientUtils;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.login.entity.User;
import com.prirarix.pctool.login.service.UserService;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.execchain.RequestAbortedException;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
@Creatable
public class AppHttpClientService {
	private static final Logger LOGGER = LoggerFactory.getLogger(AppHttpClientService.class);
	/**
	 * Field of the reply JSON that holds the status code.
	 */
	private static final String CODE = "code";
	/**
	 * Only this exact code counts as success; the check is a case-sensitive equals.
	 */
	private static final String SUCCESS = "ok";
	/**
	 * Header names under which the user's token, id, name and type are sent.
	 */
	private static final String TOKEN = "token";
	private static final String USERID = "userId";
	private static final String USERNAME = "userName";
	private static final String USERTYPE = "userType";

	/**
	 * Charset name used both in the Content-Type header and for URL-encoding header values.
	 */
	private static final String UTF_8 = "utf-8";

	/**
	 * Supplies the logged-in user for appPost1 and appPostIncludeFile.
	 */
	@Inject
	private UserService userService;

	/**
	 * wimcloud mobile http post
	 * 
	 * @param api requested api
	 * @throws MalformedURLException
	 * @throws RequestAbortedException if failed, return custom error info
	 */
	public String appPost(String api) throws MalformedURLException, RequestAbortedException {
		// An empty map means the request carries only the user headers.
		return appPost(api, new HashMap<>());
	}

	/**
	 * wimcloud mobile http post
	 * 
	 * @param api
	 * @param paramMap
	 * @throws MalformedURLException
	 * @throws RequestAbortedException if failed, return custom error info
	 */
	public String appPost(String api, Map<String, String> paramMap) throws MalformedURLException, RequestAbortedException {
		// Fixes the base to Constants.APP_BASE_URL, so callers pass only the api path.
		return appPost1(Constants.APP_BASE_URL, api, paramMap);
	}

	/**
	 * wimcloud mobile http post with base url
	 * 
	 * @param baseUrl base url
	 * @param api     requested url
	 * @throws MalformedURLException
	 */
	public String appPostWithBase(String baseUrl, String api) throws MalformedURLException, RequestAbortedException {
		return appPost1(baseUrl, api, new HashMap<>());
	}

	/**
	 * @param baseUrl  Base url
	 * @param api      request address
	 * @param paramMap request param
	 * @throws MalformedURLException
	 * @throws RequestAbortedException
	 */
	public String appPost2(String baseUrl, String api, Map<String, String> paramMap) throws MalformedURLException, RequestAbortedException {
		return appPost1(baseUrl, api, paramMap);
	}

	/**
	 * @param appBaseUrl base url of the wimcloud mobile service interface
	 * @param api        request address
	 * @param paramMap   request param
	 * @throws MalformedURLException
	 * @throws RequestAbortedException
	 */
	public String appPost1(String appBaseUrl, String api, Map<String, String> paramMap) throws MalformedURLException, RequestAbortedException {
		URL url = new URL(appBaseUrl + api);
		User user = userService.getLoginUserOrDefault();
		String response = "";
		// Any transport failure is logged and reported as a RequestAbortedException.
		try {
			Map<String, String> headersMap = new HashMap<>();
			// The body is form-encoded, with the charset named explicitly.
			headersMap.put(HttpHeaders.CONTENT_TYPE, "application/x-www-form-urlencoded;charset=" + UTF_8);
			headersMap.put(TOKEN, user.getToken());
			// Id and name are URL-encoded so that non-ASCII text fits in a header; a space becomes
			// "+".
			headersMap.put(USERID, URLEncoder.encode(user.getUserId(), UTF_8));
			headersMap.put(USERNAME, URLEncoder.encode(user.getUserName(), UTF_8));
			headersMap.put(USERTYPE, user.getUserType().getValue().toString());

			HttpUtils.Response<String> httpResponse = HttpUtils.getJson(url.toExternalForm(), paramMap,
					headersMap);
			response = httpResponse.body();
		} catch (Exception e) {
			// The log entry has an empty message; only the stack trace identifies the failure.
			LOGGER.error("", e);
			// Callers see only the original message, not the cause.
			throw new RequestAbortedException(e.getMessage());
		}

		// Parsing happens outside the try, so an invalid body, or a missing "code" or "data" field
		// (Gson's get returns null), fails with an unchecked exception rather than
		// RequestAbortedException.
		JsonObject object = JsonUtils.toBean(response, JsonObject.class);
		String code = object.get(CODE).getAsString();
		String data = "";
		JsonElement dataJsonElement = object.get("data");
		// Objects and arrays become JSON text, JSON null becomes "", and primitives become their
		// bare value, e.g. data 42 gives "42" and data "abc" gives abc without quotes.
		if (dataJsonElement.isJsonObject()) {
			data = dataJsonElement.getAsJsonObject().toString();
		} else if (dataJsonElement.isJsonArray()) {
			data = dataJsonElement.getAsJsonArray().toString();
		} else if (dataJsonElement.isJsonNull()) {
			data = "";
		} else {
			data = dataJsonElement.getAsString();
		}

		if (SUCCESS.equals(code)) {
			return data;
		} else {
			// The server's data doubles as the error message: {"code":"err","data":"denied"}
			// throws with "denied".
			throw new RequestAbortedException(data);
		}
	}

	/**
	 * wimcloud mobile http post
	 * 
	 * @param api     requested api
	 * @param formMap form param
	 * @throws BusinessException if failed, wraps the error info
	 */
	public String appPostForm(String api, Map<String, Object> formMap) {
		String url = Constants.APP_BASE_URL + api;
		try {
			// With no user, the request goes out without any auth headers.
			UserDto user = UserUtils.get();
			Map<String, String> headersMap = new HashMap<>();
			if (user != null) {
				headersMap.put(TOKEN, user.getToken());
				headersMap.put(USERID, URLEncoder.encode(user.getUserId(), StandardCharsets.UTF_8.name()));
				headersMap.put(USERNAME, URLEncoder.encode(user.getUserName(), StandardCharsets.UTF_8.name()));
				headersMap.put(USERTYPE, user.getUserType().getValue().toString());
			}

			// Unlike appPost1, this method sets no Content-Type header here; the form body is sent
			// through HttpUtils.postForm.
			HttpUtils.Response<String> response = HttpUtils.postForm(url, formMap, headersMap);
			JsonObject object = JsonUtils.toBean(response.body(), JsonObject.class);
			String code = object.get(CODE).getAsString();
			String data = "";
			JsonElement dataJsonElement = object.get("data");
			if (dataJsonElement.isJsonObject()) {
				data = dataJsonElement.getAsJsonObject().toString();
			} else if (dataJsonElement.isJsonArray()) {
				data = dataJsonElement.getAsJsonArray().toString();
			} else if (dataJsonElement.isJsonNull()) {
				data = "";
			} else {
				data = dataJsonElement.getAsString();
			}

			if (SUCCESS.equals(code)) {
				return data;
			} else {
				// Thrown inside the try, so it is caught below and reaches callers wrapped in
				// BusinessException.
				throw new RequestAbortedException(data);
			}
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	/**
	 * wimcloud mobile http post
	 * 
	 * @param api      requested api
	 * @param paramMap param
	 * @throws RequestAbortedException if failed, return custom error info
	 */
	public String appPostIncludeFile(String api, Map<String, Object> paramMap) throws MalformedURLException, RequestAbortedException {
		URL url = new URL(Constants.APP_BASE_URL + api);
		User user = userService.getLoginUserOrDefault();
		String response = "";
		// Try-with-resources closes the client once the body has been read.
		try (CloseableHttpClient httpClient = HttpClientUtils.getDefaultHttpClient();) {
			HttpPost httpPost = new HttpPost(url.toString());
			httpPost.addHeader(TOKEN, user.getToken());
			httpPost.addHeader(USERID, URLEncoder.encode(user.getUserId(), UTF_8));
			httpPost.addHeader(USERNAME, URLEncoder.encode(user.getUserName(), UTF_8));
			httpPost.addHeader(USERTYPE, user.getUserType().getValue().toString());

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// File values become binary parts and all other values become text parts;
			// String.valueOf turns a null value into "null".
			for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
				if (entry.getValue() instanceof File) {
					builder.addBinaryBody(entry.getKey(), (File) entry.getValue());
				} else {
					builder.addTextBody(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
			httpPost.setEntity(builder.build());

			CloseableHttpResponse closeableHttpResponse = httpClient.execute(httpPost);
			// The whole reply is read into memory and decoded as UTF-8.
			byte[] bytes = ByteStreams.toByteArray(closeableHttpResponse.getEntity().getContent());
			response = new String(bytes, StandardCharsets.UTF_8.name());
		} catch (Exception e) {
			// Every failure in this block gives the same fixed upload-failed message; the real
			// cause appears only in the log.
			LOGGER.error(SettingNLSMessage.setting_cert_upload_failed, e);
			throw new RequestAbortedException(SettingNLSMessage.setting_cert_upload_failed);
		}

		// The reply is parsed the same way as in appPost1, so a non-ok code throws
		// RequestAbortedException carrying the data text.
		JsonObject object = JsonUtils.toBean(response, JsonObject.class);
		String code = object.get(CODE).getAsString();
		String data = "";
		JsonElement dataJsonElement = object.get("data");
		if (dataJsonElement.isJsonObject()) {
			data = dataJsonElement.getAsJsonObject().toString();
		} else if (dataJsonElement.isJsonArray()) {
			data = dataJsonElement.getAsJsonArray().toString();
		} else if (dataJsonElement.isJsonNull()) {
			data = "";
		} else {
			data = dataJsonElement.getAsString();
		}

		if (SUCCESS.equals(code)) {
			return data;
		} else {
			throw new RequestAbortedException(data);
		}
	}
}
