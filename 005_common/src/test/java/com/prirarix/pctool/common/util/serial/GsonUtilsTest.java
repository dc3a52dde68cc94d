package com.prirarix.pctool.common.util.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class GsonUtilsTest {

    static class Favorite {
        String title;
        int type;
    }

    @Test
    void arrayOfRowsBecomesTypedList() {
        List<Favorite> rows = GsonUtils.fromJsonArray("[{\"title\":\"RG-S5750\",\"type\":2},{\"title\":\"AP\"}]",
                Favorite.class);
        assertEquals(2, rows.size());
        assertEquals("RG-S5750", rows.get(0).title);
        assertEquals(2, rows.get(0).type);
        assertEquals("AP", GsonUtils.fromJsonObject("{\"title\":\"AP\"}", Favorite.class).title);
    }
}
