/*
 * Turns an editable JFoenix combo box into a filter-as-you-type search over the items it held when
 * wrapped. Key releases rebuild the item list from that original set, and the popup opens on focus
 * or click. Whenever the popup closes, the editor text is passed to the completion callback. The
 * listeners and key handlers are attached once, in the constructor.
 */
package com.prirarix.pctool.inspect.ui.controller.inspect;

import com.jfoenix.controls.JFXComboBox;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;

public class AutoCompleteBox<T> implements EventHandler<KeyEvent> {
	public interface CallbackWhenComplete <T>{
		public void complete(String text);
	}
	/**
	 * The wrapped box, whose items property is replaced on each filter pass.
	 */
	private JFXComboBox<T> comboBox;

	/**
	 * Holds the list the box had at construction, so every filter pass starts from the full set
	 * even after setItems swaps in a narrower list.
	 */
	private final ObservableList<T> data;

	/**
	 * Optional index to preselect; stays null when the two-argument constructor is used.
	 */
	private Integer selectedIndex;

	public AutoCompleteBox(final JFXComboBox<T> comboBox,CallbackWhenComplete<String> callbackWhenComplete) {
		this.comboBox = comboBox;
		this.data = comboBox.getItems();
		doAutoCompleteBox(callbackWhenComplete);
	}

	public AutoCompleteBox( JFXComboBox<T> comboBox, Integer selectedIndex,CallbackWhenComplete<String> callbackWhenComplete) {
		this.comboBox = comboBox;
		this.data = comboBox.getItems();
		this.selectedIndex = selectedIndex;
		doAutoCompleteBox(callbackWhenComplete);
	}

	private void doAutoCompleteBox(CallbackWhenComplete<String> callbackWhenComplete) {
		comboBox.setEditable(true);
		
		comboBox.getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> {
			if(newValue) {
				comboBox.show();
			}
		});
		
		// A primary double click returns without showing the popup; every other click opens it.
		comboBox.getEditor().setOnMouseClicked(event -> {
			if(event.getButton().equals(MouseButton.PRIMARY)) {
				if(event.getClickCount() == 2) {
					return;
				}
			}
			comboBox.show();
		});

		comboBox.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
			moveCaret(comboBox.getEditor().getText().length());
		});

		// Fires on every close, including the hide at each key press, so the callback can run once
		// per keystroke.
		comboBox.showingProperty().addListener((observable,oldVal,newVal) ->{
			if(!newVal) {
				callbackWhenComplete.complete(comboBox.getEditor().getText());
			}
		});
		
		comboBox.setOnKeyPressed(event -> {
			comboBox.hide();
		});

		comboBox.setOnKeyReleased(this);

		// Selecting the given index runs after the listeners are attached, so the caret listener also fires
		// for this first selection.
		if (selectedIndex != null) {
			comboBox.getSelectionModel().select(selectedIndex);
		}

	}

	@Override
	public void handle(KeyEvent event) {
		// Navigation keys leave the current filtered list as it is.
		if (event.getCode() == KeyCode.UP || event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.RIGHT
				|| event.getCode() == KeyCode.LEFT || event.getCode() == KeyCode.HOME || event.getCode() == KeyCode.END
				|| event.getCode() == KeyCode.TAB) {
			return;
		} 
		// Backspace puts the caret at the end of the remaining text and drops the selection before
		// the list is refiltered.
		if (event.getCode() == KeyCode.BACK_SPACE) {
			String str = comboBox.getEditor().getText();
			if (str != null) {
				comboBox.getEditor().setText(str);
				moveCaret(str.length());
			}
			comboBox.getSelectionModel().clearSelection();
		}

		// Enter with an item selected keeps that choice instead of refiltering.
		if (event.getCode() == KeyCode.ENTER && comboBox.getSelectionModel().getSelectedIndex() > -1) {
			return;
		}
		setItems();
	}

	/**
	 * 设置items
	 */
	private void setItems() {
		ObservableList<T> list = FXCollections.observableArrayList();
		for (T datum : data) {
			// Case-insensitive substring match on toString(), so empty text keeps every item, and
			// typing "ab" keeps "xABy".
			final String s = comboBox.getEditor().getText().toLowerCase();
			if (datum.toString().toLowerCase().contains(s.toLowerCase()))
				list.add(datum);
		}

		if(list.isEmpty()) {
			comboBox.hide();
		}
		
		comboBox.setItems(list);
		comboBox.show();
	}

	/**
	 * 移动光标到指定位置
	 * @param textLength
	 */
	private void moveCaret(int textLength) {
		comboBox.getEditor().positionCaret(textLength);
	}

	
}
