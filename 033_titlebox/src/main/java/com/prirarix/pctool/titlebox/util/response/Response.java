package com.prirarix.pctool.titlebox.util.response;

import com.prirarix.pctool.titlebox.constant.ErrorCode;

import lombok.Data;

/**
 * 返回给页面的结果：code（见 {@link ErrorCode}）、失败时的提示 msg 及数据 data
 */
@Data
public class Response<T> {

    private int code;

    private String msg;

    private T data;

    public static <T> Response<T> success() {
        return success(null);
    }

    public static <T> Response<T> success(T data) {
        Response<T> response = new Response<>();
        response.setCode(ErrorCode.SUCCESS);
        response.setData(data);
        return response;
    }

    public static <T> Response<T> fail(String msg, int code) {
        Response<T> response = new Response<>();
        response.setCode(code);
        response.setMsg(msg);
        return response;
    }
}
