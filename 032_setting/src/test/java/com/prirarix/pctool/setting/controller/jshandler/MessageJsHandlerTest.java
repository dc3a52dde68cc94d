package com.prirarix.pctool.setting.controller.jshandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirarix.pctool.framework.exception.ExecutionException;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.setting.TestHost;
import com.prirarix.pctool.setting.pojo.dto.UserMessageDto;
import com.prirarix.pctool.setting.pojo.dto.UserMessagePageDto;
import com.prirarix.pctool.setting.service.MessageQuery;
import com.prirarix.pctool.setting.service.MessageService;

import java.util.stream.Collectors;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.Test;

/**
 * The message centre page reading the signed-in user's messages from the cloud (the stand-in at pctool.base-url;
 * the mobile service is its /app).
 */
class MessageJsHandlerTest {

    private static final String HANDLER = "com.prirarix.pctool.setting.controller.jshandler.MessageJsHandler#";

    @Test
    void pageOfMessagesComesFromTheCloudWithTheUnreadCount() throws Exception {
        TestHost.loginUser();
        TestHost.ANSWERS.put("/app/selectPushMessage", "{\"code\":\"ok\",\"data\":{\"total\":12,\"rows\":["
                + "{\"msgId\":\"m11\",\"msgRead\":\"0\"},{\"msgId\":\"m12\",\"msgRead\":\"1\"}]}}");
        TestHost.ANSWERS.put("/app/selectUnreadPushMessageCount", "{\"code\":\"ok\",\"data\":3}");
        TestHost.ANSWERS.put("/app/setPushMessageRead", "{\"code\":\"ok\",\"data\":null}");
        // the handler gets its message service on a worker thread once made
        for (int i = 0; i < 50; i++) {
            try {
                TestHost.page(HANDLER + "getUnreadCount", null);
                break;
            } catch (ExecutionException e) {
                Thread.sleep(100);
            }
        }

        // no message type given: system messages
        UserMessagePageDto page = JsonUtils.toBean((String) TestHost.page(HANDLER + "getMessage",
                "{\"pageNo\":2,\"pageSize\":10}"), UserMessagePageDto.class);

        assertEquals("msgType=0&pageNo=2&pageSize=10", TestHost.QUERIES.get("/app/selectPushMessage"));
        assertEquals("m11 m12", page.getData().stream().map(UserMessageDto::getMsgId).collect(Collectors.joining(" ")));
        assertEquals("2 10 3", page.getPageNo() + " " + page.getPageSize() + " " + page.getUnreadCount());
        assertEquals("true", TestHost.page(HANDLER + "readPersonMessage", "m11"));
        assertEquals("msgId=m11", TestHost.QUERIES.get("/app/setPushMessageRead"));
    }

    @Test
    void totalOfMessagesComesFromTheCloud() throws Exception {
        TestHost.loginUser();
        TestHost.ANSWERS.put("/app/selectPushMessage", "{\"code\":\"ok\",\"data\":{\"total\":12,\"rows\":["
                + "{\"msgId\":\"m11\",\"msgRead\":\"0\"},{\"msgId\":\"m12\",\"msgRead\":\"1\"}]}}");
        MessageQuery query = new MessageQuery();
        query.setMsgType("0");
        query.setPageNo(2);
        query.setPageSize(10);

        // 12 messages in all, so the page shows two pages of 10
        assertEquals(12, ContextInjectionFactory.make(MessageService.class, TestHost.context()).getMessage(query).getTotal());
    }
}
