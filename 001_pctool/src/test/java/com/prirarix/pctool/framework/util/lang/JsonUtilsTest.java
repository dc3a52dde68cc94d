package com.prirarix.pctool.framework.util.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonIOException;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {

    static class Task {
        Date createdDate;
        LocalDateTime scheduledTime;
    }

    @Test
    void datesTravelAsPageTextAndAreReadFromTextOrMillis() {
        Task task = JsonUtils.toBean("{\"createdDate\":\"2024-01-02 03:04:05\",\"scheduledTime\":\"2024-05-06 07:08:09\"}", Task.class);
        assertEquals(LocalDateTime.of(2024, 5, 6, 7, 8, 9), task.scheduledTime);
        assertEquals("{\"createdDate\":\"2024-01-02 03:04:05\",\"scheduledTime\":\"2024-05-06 07:08:09\"}", JsonUtils.toJson(task));

        Task fromServer = JsonUtils.toBean("{\"createdDate\":" + task.createdDate.getTime() + "}", Task.class);
        assertEquals(task.createdDate, fromServer.createdDate);
    }

    static class Customer {
        String name = "Campus";
        transient List<String> children = List.of("Default group");
    }

    static class TaskInfo {
        String deviceName = "access-A";
        AtomicReference<String> taskBundle;
    }

    @Test
    void transientFieldsReachThePage() {
        // a customer's groups are a transient field of 024 CustomerDTO
        assertEquals("{\"name\":\"Campus\",\"children\":[\"Default group\"]}", JsonUtils.toJson(new Customer()));
    }

    @Test
    void aNullFieldOfATypeThisJvmDoesNotOpenIsLeftOut() {
        // 026 BatchConfigTaskInfoDto.taskBundle (a TaskBundle, holding AtomicReference fields) is null on the page
        TaskInfo info = new TaskInfo();
        assertEquals("{\"deviceName\":\"access-A\"}", JsonUtils.toJson(info));
        assertEquals("access-A", JsonUtils.toBean("{\"deviceName\":\"access-A\"}", TaskInfo.class).deviceName);
        info.taskBundle = new AtomicReference<>("PROGRESS");
        assertThrows(JsonIOException.class, () -> JsonUtils.toJson(info));
    }

    @Test
    void typedListsAndMapsKeepTheirElementTypes() {
        List<Integer> list = JsonUtils.toList("[1,2]", Integer.class);
        assertEquals(Integer.valueOf(2), list.get(1));
        Map<String, Integer> map = JsonUtils.toMap("{\"code\":200}", String.class, Integer.class);
        assertEquals(Integer.valueOf(200), map.get("code"));
    }

    @Test
    void dialogButtonsGoToThePageWithLowerCaseTypes() {
        String json = JsonUtils.toJson(new CefDialog.Button[]{new CefDialog.Button("Update <now>", CefDialog.ButtonType.PRIMARY)});
        assertEquals("[{\"text\":\"Update <now>\",\"type\":\"primary\"}]", json);
        assertEquals(CefDialog.ButtonType.DEFAULT, JsonUtils.toBean("{\"type\":\"default\"}", CefDialog.Button.class).getType());
    }
}
