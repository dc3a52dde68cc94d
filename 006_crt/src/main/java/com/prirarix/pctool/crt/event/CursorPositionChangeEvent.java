/*
 * Callback for cursor moves in which both methods default to no-ops. The buffer overload forwards
 * to the coordinate overload, so an implementer can override either one.
 */
package com.prirarix.pctool.crt.event;

public interface CursorPositionChangeEvent {
    default void accept(int x, int y, int width, int height) {

    }

    default void accept(CharSequence buffer, int x, int y, int width, int height) {
        accept(x, y, width, height);
    }
}
