package com.prirarix.pctool.common.util.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import lombok.Data;

import org.junit.jupiter.api.Test;

class BeanUtilsExtTest {

    enum Kind { GUEST, PARTNER }

    @Data
    public static class Entity {
        private String userName;
        private Kind userType;
        private Integer count;
        private String ip;
    }

    @Data
    public static class View {
        private String userName = "old";
        private String userType = "keep";
        private int count = 7;
        private String ip;
    }

    @Test
    void copiesMatchingPropertiesNullsIncludedAndSkipsMismatches() {
        Entity entity = new Entity();
        entity.setUserType(Kind.PARTNER);
        entity.setIp("10.0.0.1");
        View view = new View();

        BeanUtilsExt.copyProperties(view, entity);

        // an empty source clears the target (004's logout), a mismatching type is left to the caller
        assertNull(view.getUserName());
        assertEquals("10.0.0.1", view.getIp());
        assertEquals("keep", view.getUserType());
        assertEquals(7, view.getCount());
    }
}
