/*
 * Attaches a suggestion popup to a masked text field. A single primary click while the field has
 * focus shows the suggestions that contain the field's plain text. Picking one writes it back as
 * plain text and closes the popup.
 */
package com.prirarix.pctool.common.util.fx;

import com.jfoenix.controls.JFXAutoCompletePopup;
import com.prirarix.pctool.common.ui.component.textfield.MaskTextField;

import java.util.Set;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public class AutoCompleteUtils {

    public static void autoComplete(MaskTextField textField, Set<String> possibleSuggestionSet) {
        JFXAutoCompletePopup<String> autoCompletePopup = new JFXAutoCompletePopup<>();
        autoCompletePopup.getSuggestions().addAll(possibleSuggestionSet);
        autoCompletePopup.setSelectionHandler(selection -> {
            textField.setPlainText(selection.getObject());
            autoCompletePopup.hide();
        });

        // 单击时弹出匹配的候选项，双击不处理
        textField.setOnMouseClicked((MouseEvent event) -> {
            if (!textField.isFocused()) {
                return;
            }
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                if (event.getClickCount() == 2) {
                    return;
                }

                // Matching is a case-sensitive substring test on the plain text, so an empty field
                // matches every suggestion; if nothing matches, the popup is hidden instead of
                // shown empty.
                autoCompletePopup.filter(item -> item.contains(textField.getPlainText()));
                if (autoCompletePopup.getFilteredSuggestions().isEmpty()) {
                    autoCompletePopup.hide();
                } else {
                    autoCompletePopup.show(textField);
                }
            }
        });
    }
}
