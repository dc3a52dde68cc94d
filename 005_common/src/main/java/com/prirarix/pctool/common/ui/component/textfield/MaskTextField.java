package com.prirarix.pctool.common.ui.component.textfield;

import com.jfoenix.controls.JFXTextField;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TextFormatter;

/**
 * A text field that accepts only what its mask allows and shows the mask's fixed characters
 * itself. Mask characters: D a digit, L a letter, A a letter or digit, * any character; "!" after
 * one of them repeats it without limit ("D!" = digits only). Any other character is fixed text,
 * e.g. mask "DDD DDD DDD" shows 123456789 as "123 456 789". The plain text is the input without
 * the fixed characters. Without a mask the field takes any text.
 */
public class MaskTextField extends JFXTextField {

    private final StringProperty mask = new SimpleStringProperty(this, "mask", "");

    private final StringProperty plainText = new SimpleStringProperty(this, "plainText", "");

    public MaskTextField() {
        this("");
    }

    public MaskTextField(String text) {
        super();
        setTextFormatter(new TextFormatter<String>(change -> {
            if (!change.isContentChange()) {
                return change;
            }
            String plain = toPlain(change.getControlNewText());
            String formatted = format(plain);
            change.setRange(0, change.getControlText().length());
            change.setText(formatted);
            change.setCaretPosition(formatted.length());
            change.setAnchor(formatted.length());
            return change;
        }));
        textProperty().addListener((observable, oldText, newText) -> plainText.set(toPlain(newText)));
        mask.addListener((observable, oldMask, newMask) -> setText(getText()));
        setText(text);
    }

    public final StringProperty maskProperty() {
        return mask;
    }

    public final String getMask() {
        return mask.get();
    }

    public final void setMask(String value) {
        mask.set(value);
    }

    public final StringProperty plainTextProperty() {
        return plainText;
    }

    public final String getPlainText() {
        return plainText.get();
    }

    /**
     * Shows the value through the mask; characters the mask refuses are dropped.
     */
    public final void setPlainText(String value) {
        setText(format(toPlain(value)));
    }

    /**
     * Mask tokens: a placeholder D/L/A/* (repeated when "!" follows it) or a fixed character.
     */
    private List<Token> tokens() {
        List<Token> tokens = new ArrayList<>();
        String value = getMask() == null ? "" : getMask();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean placeholder = c == 'D' || c == 'L' || c == 'A' || c == '*';
            boolean repeat = placeholder && i + 1 < value.length() && value.charAt(i + 1) == '!';
            tokens.add(new Token(c, placeholder, repeat));
            if (repeat) {
                i++;
            }
        }
        return tokens;
    }

    private String toPlain(String text) {
        if (text == null) {
            return "";
        }
        List<Token> tokens = tokens();
        if (tokens.isEmpty()) {
            return text;
        }
        StringBuilder plain = new StringBuilder();
        int index = 0;
        for (char c : text.toCharArray()) {
            if (index < tokens.size() && !tokens.get(index).placeholder && tokens.get(index).symbol == c) {
                index++;
                continue;
            }
            index = nextPlaceholder(tokens, index);
            if (index >= tokens.size()) {
                break;
            }
            Token token = tokens.get(index);
            if (token.accepts(c)) {
                plain.append(c);
                if (!token.repeat) {
                    index++;
                }
            }
        }
        return plain.toString();
    }

    private String format(String plain) {
        List<Token> tokens = tokens();
        if (tokens.isEmpty()) {
            return plain;
        }
        StringBuilder text = new StringBuilder();
        StringBuilder literals = new StringBuilder();
        int next = 0;
        for (Token token : tokens) {
            if (next >= plain.length()) {
                break;
            }
            if (!token.placeholder) {
                literals.append(token.symbol);
                continue;
            }
            text.append(literals);
            literals.setLength(0);
            if (token.repeat) {
                text.append(plain.substring(next));
                next = plain.length();
            } else {
                text.append(plain.charAt(next++));
            }
        }
        return text.toString();
    }

    private static int nextPlaceholder(List<Token> tokens, int from) {
        int index = from;
        while (index < tokens.size() && !tokens.get(index).placeholder) {
            index++;
        }
        return index;
    }

    private static final class Token {
        private final char symbol;
        private final boolean placeholder;
        private final boolean repeat;

        private Token(char symbol, boolean placeholder, boolean repeat) {
            this.symbol = symbol;
            this.placeholder = placeholder;
            this.repeat = repeat;
        }

        private boolean accepts(char c) {
            switch (symbol) {
                case 'D':
                    return Character.isDigit(c);
                case 'L':
                    return Character.isLetter(c);
                case 'A':
                    return Character.isLetterOrDigit(c);
                default:
                    return true;
            }
        }
    }
}
