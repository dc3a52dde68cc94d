package com.prirarix.pctool.common.ui.component.textfield;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MaskTextFieldTest {

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test of this run started it
        }
    }

    @Test
    void maskFormatsInputAndPlainTextDropsFixedCharacters() {
        MaskTextField partnerId = new MaskTextField();
        partnerId.setMask("DDD DDD DDD");
        partnerId.setText("12a3456789123");
        assertEquals("123 456 789", partnerId.getText());
        assertEquals("123456789", partnerId.getPlainText());

        MaskTextField threads = new MaskTextField();
        threads.setMask("D!");
        threads.setPlainText("8x0");
        assertEquals("80", threads.getText());
    }
}
