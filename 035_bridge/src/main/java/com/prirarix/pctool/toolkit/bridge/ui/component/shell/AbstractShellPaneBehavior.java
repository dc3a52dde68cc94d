/*
 * Routes mouse and keyboard input on a shell pane's styled text area to shell-style actions, and
 * leaves the concrete editing and sending rules to subclasses through abstract hooks. One static
 * input-map template is built at class load. It maps Ctrl+Shift+C/V/A to copy, paste and
 * select-all. It sends plain Ctrl+A/C/E/U/V/W and the arrow keys to subclass hooks, and typed text
 * to inputDataHandler, enter or backspace. Mouse presses, drags and releases drive caret,
 * selection and paste handling. Each instance installs that template on its area in the
 * constructor, tracks drag state between press and release, and scrolls the area on animation
 * frames while a drag leaves its bounds.
 */
package com.prirarix.pctool.toolkit.bridge.ui.component.shell;

import com.prirarix.pctool.common.util.fx.ClipboardUtils;

import java.util.function.Predicate;

import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.control.IndexRange;
import javafx.scene.input.KeyCharacterCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.fxmisc.richtext.CharacterHit;
import org.fxmisc.richtext.GenericStyledArea;
import org.fxmisc.richtext.NavigationActions;
import org.fxmisc.wellbehaved.event.EventPattern;
import org.fxmisc.wellbehaved.event.InputHandler;
import org.fxmisc.wellbehaved.event.InputHandler.Result;
import org.fxmisc.wellbehaved.event.template.InputMapTemplate;
import org.reactfx.EventStream;
import org.reactfx.EventStreams;
import org.reactfx.value.Val;
import org.reactfx.value.Var;

import static javafx.scene.input.KeyCode.DOWN;
import static javafx.scene.input.KeyCode.KP_DOWN;
import static javafx.scene.input.KeyCode.KP_LEFT;
import static javafx.scene.input.KeyCode.KP_RIGHT;
import static javafx.scene.input.KeyCode.KP_UP;
import static javafx.scene.input.KeyCode.LEFT;
import static javafx.scene.input.KeyCode.RIGHT;
import static javafx.scene.input.KeyCode.UP;
import static javafx.scene.input.MouseButton.PRIMARY;
import static org.fxmisc.wellbehaved.event.EventPattern.anyOf;
import static org.fxmisc.wellbehaved.event.EventPattern.keyPressed;
import static org.fxmisc.wellbehaved.event.EventPattern.mouseDragged;
import static org.fxmisc.wellbehaved.event.EventPattern.mousePressed;
import static org.fxmisc.wellbehaved.event.EventPattern.mouseReleased;
import static org.fxmisc.wellbehaved.event.template.InputMapTemplate.consume;
import static org.fxmisc.wellbehaved.event.template.InputMapTemplate.process;
import static org.fxmisc.wellbehaved.event.template.InputMapTemplate.sequence;

/**
 * @description: 统一管理键盘快捷键
 */
public abstract class AbstractShellPaneBehavior {

    /**
     * The owning pane; subclasses reach its send and reconnection methods through this reference.
     */
    public final AbstractShellPane shellPane;

    /**
     * The pane's area, cast once so every handler can use its caret, selection, hit-testing and
     * scrolling methods; the cast throws ClassCastException if getArea returns another type.
     */
    public final GenericStyledArea<?, ?, ?> view;

    /**
     * Built once by the static initializer and shared by every instance; each constructor installs
     * it against its own behavior.
     */
    public static InputMapTemplate<AbstractShellPaneBehavior, ? super Event> EVENT_TEMPLATE;

    /**
     * Set by handleFirstPrimaryPress and reset to NO_DRAG on every release that
     * processMouseReleased handles; dragTo and the release switch read it.
     */
    private DragState dragSelection = DragState.NO_DRAG;

    private DragState dragNewSelection = DragState.NO_DRAG;

    /**
     * Pointer position outside the view that auto-scroll moves toward; null means no scrolling is
     * active.
     */
    protected final Var<Point2D> autoscrollTo = Var.newSimpleVar(null);

    /**
     * Caret offset saved on a single primary press and restored on release when nothing is
     * selected, so a plain click leaves the typing position where it was.
     */
    private int caretPositon = 0;

    public AbstractShellPaneBehavior(AbstractShellPane shellPane) {
        this.view = (GenericStyledArea<?, ?, ?>) shellPane.getArea();
        this.shellPane = shellPane;
        // Installed as a fallback, so input maps added to the area later take precedence; the
        // static block has already run, so EVENT_TEMPLATE is set at this point.
        InputMapTemplate.installFallback(EVENT_TEMPLATE, this, it -> it.view);
        initScroll();
    }

    private void initScroll() {

        // The auto-scroll target clamped into the view's current layout bounds.
        Val<Point2D> projection = Val.combine(
                autoscrollTo, view.layoutBoundsProperty(),
                AbstractShellPaneBehavior::project);

        // Zero while the target is inside the bounds, otherwise the overshoot, e.g. target (200,
        // 330) with maxY 300 projects to (200, 300), giving (0, 30).
        Val<Point2D> distance = Val.combine(autoscrollTo, projection, Point2D::subtract);

        // On each animation frame the distance is scaled by elapsed nanoseconds / 1e8; a 16 ms
        // frame (16,000,000 ns) with distance (0, 30) scrolls by (0, 4.8), so the speed grows with
        // distance from the edge.
        EventStream<Point2D> deltas = EventStreams
                .nonNullValuesOf(distance)
                .emitBothOnEach(EventStreams.animationFrames())
                .map(t -> t.map((ds, nanos) -> ds.multiply(nanos / 1.0e8)));

        // Frame deltas flow only while autoscrollTo is non-null; setting it back to null switches
        // to never(), which stops the scrolling.
        EventStreams
                .valuesOf(autoscrollTo)
                .flatMap(p -> p == null
                        ? EventStreams.never()
                        : deltas)
                .subscribe(ds -> {
                    view.scrollBy(ds);
                    // After each scroll step the selection is extended to the clamped point, so
                    // text scrolling in under the edge is selected.
                    projection.ifPresent(this::dragTo);
                });

    }

    static {
        // Runs once at class load, before any constructor uses EVENT_TEMPLATE.
        initInputMap();
    }

    static void initInputMap() {

        //// 快捷键配置

        // ctrl+shift+c
        KeyCharacterCombination shortcutCkey = new KeyCharacterCombination("c", KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);
        // ctrl+shift+c 复制
        InputMapTemplate<AbstractShellPaneBehavior, KeyEvent> copyAction = consume(anyOf(keyPressed(shortcutCkey)),
                (b, e) -> b.view.copy());

        // ctrl+shift+v
        KeyCharacterCombination shortcutVkey = new KeyCharacterCombination("v", KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);
        // ctrl+shift+v 粘贴
        InputMapTemplate<AbstractShellPaneBehavior, KeyEvent> pasteAction = consume(anyOf(keyPressed(shortcutVkey)),
                (b, e) -> b.paste());

        // ctrl+shift+a
        KeyCharacterCombination shortcutAkey = new KeyCharacterCombination("a", KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);
        // ctrl+shift+a 全选
        InputMapTemplate<AbstractShellPaneBehavior, KeyEvent> selectAllAction = consume(anyOf(keyPressed(shortcutAkey)),
                (b, e) -> b.selectAll());

        // ctrl+c
        KeyCharacterCombination ctrlCkey = new KeyCharacterCombination("c", KeyCombination.CONTROL_DOWN);
        // Plain Ctrl shortcuts only call subclass hooks, so each shell type defines its own
        // meaning; the Shift variants come earlier in the chain below.
        InputMapTemplate<AbstractShellPaneBehavior, KeyEvent> ctrlCAction = consume(anyOf(keyPressed(ctrlCkey)),
                (b, e) -> b.ctrlC());

        // ctrl+v
        KeyCharacterCombination ctrlVkey = new KeyCharacterCombination("v", KeyCombination.CONTROL_DOWN);
        InputMapTemplate<AbstractShellPaneBehavior, KeyEvent> ctrlVAction = consume(anyOf(keyPressed(ctrlVkey)),
                (b, e) -> b.ctrlV());

        // ctrl+a
        KeyCharacterCombination ctrlAkey = new KeyCharacterCombination("a", KeyCombination.CONTROL_DOWN);
        // ctrl+a 移动到行首
        InputMapTemplate<AbstractShellPaneBehavior, KeyEvent> ctrlAAction = consume(anyOf(keyPressed(ctrlAkey)),
                (b, e) -> b.ctrlA());

        // ctrl+w
        KeyCharacterCombination ctrlWkey = new KeyCharacterCombination("w", KeyCombination.CONTROL_DOWN);
        // ctrl+w 删除光标左边的一个单词
        InputMapTemplate<AbstractShellPaneBehavior, KeyEvent> ctrlWAction = consume(anyOf(keyPressed(ctrlWkey)),
                (b, e) -> b.ctrlW());

        // ctrl+e
        KeyCharacterCombination ctrlEkey = new KeyCharacterCombination("e", KeyCombination.CONTROL_DOWN);
        // ctrl+e 移动到行尾
        InputMapTemplate<AbstractShellPaneBehavior, KeyEvent> ctrlEAction = consume(anyOf(keyPressed(ctrlEkey)),
                (b, e) -> b.ctrlE());

        // ctrl+u
        KeyCharacterCombination ctrlUkey = new KeyCharacterCombination("u", KeyCombination.CONTROL_DOWN);
        // ctrl+u 删除光标左边的所有的字符
        InputMapTemplate<AbstractShellPaneBehavior, KeyEvent> ctrlUAction = consume(anyOf(keyPressed(ctrlUkey)),
                (b, e) -> b.ctrlU());

        // 上下左右
        InputMapTemplate<AbstractShellPaneBehavior, KeyEvent> navigationAction = sequence(
                consume(anyOf(keyPressed(UP), keyPressed(KP_UP)), (b, e) -> b.up()),
                consume(anyOf(keyPressed(DOWN), keyPressed(KP_DOWN)), (b, e) -> b.down()),
                consume(anyOf(keyPressed(RIGHT), keyPressed(KP_RIGHT)), AbstractShellPaneBehavior::right),
                consume(anyOf(keyPressed(LEFT), keyPressed(KP_LEFT)), AbstractShellPaneBehavior::left)
        );

        // True without Ctrl and Meta, or with Meta up and Ctrl held together with Alt: Ctrl+Alt+x
        // passes, Ctrl+x and Meta+x fail.
        Predicate<KeyEvent> noControlKeys =
                e -> !e.isControlDown() && !e.isMetaDown() ||
                        !e.isMetaDown() && (!e.isControlDown() || e.isAltDown());
        // Only letter, digit and whitespace keys count as character keys here.
        Predicate<KeyEvent> isChar = e -> e.getCode().isLetterKey() || e.getCode().isDigitKey() || e.getCode().isWhitespaceKey();

        // Swallows character key presses so the area's own key-pressed handling does not act on
        // them; the characters themselves arrive as KEY_TYPED events and are handled by the typed
        // template.
        InputMapTemplate<AbstractShellPaneBehavior, KeyEvent> charPressConsumer = consume(
                keyPressed().onlyIf(isChar.and(noControlKeys)));

        // 按下
        InputMapTemplate<AbstractShellPaneBehavior, ? super KeyEvent> keyPressedTemplate =
                navigationAction
                        .orElse(copyAction).ifConsumed((b, e) -> b.view.requestFollowCaret())
                        .orElse(pasteAction).ifConsumed((b, e) -> b.view.requestFollowCaret())
                        .orElse(selectAllAction).ifConsumed((b, e) -> b.view.requestFollowCaret())
                        .orElse(ctrlCAction).ifConsumed((b, e) -> b.view.requestFollowCaret())
                        .orElse(ctrlVAction).ifConsumed((b, e) -> b.view.requestFollowCaret())
                        .orElse(ctrlAAction).ifConsumed((b, e) -> b.view.requestFollowCaret())
                        .orElse(ctrlWAction).ifConsumed((b, e) -> b.view.requestFollowCaret())
                        .orElse(ctrlEAction).ifConsumed((b, e) -> b.view.requestFollowCaret())
                        .orElse(ctrlUAction).ifConsumed((b, e) -> b.view.requestFollowCaret())
                        .orElse(charPressConsumer).ifConsumed((b, e) -> b.keyPress(e));

        // 输入
        InputMapTemplate<AbstractShellPaneBehavior, KeyEvent> keyTypedBase =
                consume(EventPattern.keyTyped().onlyIf(noControlKeys.and(AbstractShellPaneBehavior::isLegal)),
                        AbstractShellPaneBehavior::keyTyped).ifConsumed((b, e) -> b.view.requestFollowCaret());

        // Typed text is handled only while the area is editable; otherwise the event passes
        // through unconsumed.
        InputMapTemplate<AbstractShellPaneBehavior, ? super KeyEvent> keyTypedTemplate =
                InputMapTemplate.when(b -> b.view.isEditable(), keyTypedBase);

        InputMapTemplate<AbstractShellPaneBehavior, ? super MouseEvent> mouseTemplate = createMousePressedTemplate();

        // An event matches only the templates written for its type, so order matters only among
        // handlers of the same type.
        EVENT_TEMPLATE = InputMapTemplate.sequence(
                mouseTemplate,
                keyPressedTemplate,
                keyTypedTemplate
        );
    }

    private static InputMapTemplate<AbstractShellPaneBehavior, ? super MouseEvent> createMousePressedTemplate() {

        // In a sequence, IGNORE stops the remaining handlers, so a primary press on a disabled
        // view neither hides the menu nor changes the selection; PROCEED passes the event on.
        InputMapTemplate<AbstractShellPaneBehavior, ? super MouseEvent> mousePressedTemplate =
                sequence(
                        // handle left mouse button
                        // primary mouse button을 눌렀을때  shellPane.isDisable -> IGNORE
                        process(mousePressed(MouseButton.PRIMARY),
                                (b, e) -> (b.view.isDisabled()) ? Result.IGNORE : Result.PROCEED),

                        // 해당 event에서 contextMenu hidden 처리
                        process(mousePressed(), (b, e) -> {
                            // Any press, of any button, closes an open context menu before the
                            // handlers below run.
                            b.view.hideContextMenu();
                            return Result.PROCEED;
                        }),

                        // shift + PRIMARY mouse button을 눌렀을때 -> handleShiftPress
                        consume(mousePressed(MouseButton.PRIMARY).onlyIf(MouseEvent::isShiftDown),
                                AbstractShellPaneBehavior::handleShiftPress),

                        // 마우스 직접 단일 클릭
                        consume(mousePressed(MouseButton.PRIMARY).onlyIf(e -> e.getClickCount() == 1),
                                AbstractShellPaneBehavior::handleFirstPrimaryPress),

                        // handle right mouse button

                        // 마우스 2번째 버튼 클릭 붙여넣기
                        consume(mousePressed(MouseButton.SECONDARY).onlyIf(e -> e.getClickCount() == 1),
                                AbstractShellPaneBehavior::handleSecondPress)

                );

        // 드래그
        Predicate<MouseEvent> primaryOnlyButton = e -> e.getButton() == PRIMARY && !e.isMiddleButtonDown() && !e.isSecondaryButtonDown();

        // A primary-only drag runs processPrimaryOnlyMouseDragged, which returns PROCEED, and then
        // the catch-all consume, so both handlers see the same event.
        InputMapTemplate<AbstractShellPaneBehavior, ? super MouseEvent> mouseDragTemplate =
                sequence(
                        process(mouseDragged().onlyIf(primaryOnlyButton),
                                AbstractShellPaneBehavior::processPrimaryOnlyMouseDragged),

                        consume(mouseDragged(), AbstractShellPaneBehavior::continueOrStopAutoScroll)
                );

        // When processMouseReleased returns IGNORE for a disabled view, the second handler is
        // skipped and autoscrollTo keeps its value.
        InputMapTemplate<AbstractShellPaneBehavior, ? super MouseEvent> mouseReleasedTemplate =
                sequence(
                        // 마우스 버튼을 릴리스하면 자동 스크롤이 중지됩니다
                        process(mouseReleased().onlyIf(primaryOnlyButton), AbstractShellPaneBehavior::processMouseReleased),
                        consume(mouseReleased(), (b, e) -> b.autoscrollTo.setValue(null))
                );

        InputMapTemplate<AbstractShellPaneBehavior, ? super MouseEvent> mouseTemplate =
                sequence(mousePressedTemplate, mouseDragTemplate, mouseReleasedTemplate);
        return mouseTemplate;

    }

    /**
     * keyTyped
     *
     * @param event eventHandlers
     */
    private void keyTyped(KeyEvent event) {
        String text = event.getCharacter();
        int n = text.length();
        // Events without a character are dropped.
        if (n == 0)
            return;
        // Carriage return and backspace go to their own hooks; all other text, including pasted
        // text, ends in inputDataHandler.
        if ("\r".equals(text)) {
            enter(event);
            return;
        }
        if ("\b".equals(text)) {
            backspace(event);
            return;
        }
        inputDataHandler(text);
    }

    /**
     * Runs after charPressConsumer swallows a character key press; with an empty body, such
     * presses are only consumed.
     */
    private void keyPress(KeyEvent event) {
    }

    /**
     * 输入数据处理器
     */
    abstract void inputDataHandler(String text);

    /**
     * Fails if any character of the event text is an ISO control character; empty text passes.
     */
    private static boolean isLegal(KeyEvent e) {
        String text = e.getText();
        int n = text.length();
        for (int i = 0; i < n; ++i) {
            if (Character.isISOControl(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * ctrl+a
     */
    abstract void ctrlA();

    /**
     * ctrl+c
     */
    abstract void ctrlC();

    /**
     * ctrl+v
     */
    abstract void ctrlV();

    /**
     * ctrl+w
     */
    abstract void ctrlW();

    /**
     * ctrl+e
     */
    abstract void ctrlE();

    /**
     * ctrl+u
     */
    abstract void ctrlU();

    abstract void up();

    abstract void down();

    abstract void left(KeyEvent event);

    abstract void right(KeyEvent event);

    abstract void backspace(KeyEvent event);

    abstract void enter(KeyEvent event);

    void paste() {
        // Clipboard text takes the same path as typed text, so the subclass's insertion rules
        // apply to it.
        String text = ClipboardUtils.getSysClipboardString();
        inputDataHandler(text);
    }

    // 마우스 두번째 단추 클릭
    void handleSecondPress(MouseEvent e) {
        // The press is consumed, so a single right-click pastes the clipboard.
        paste();
    }

    // 全选
    void selectAll() {
        view.selectAll();
    }

    // on-shift-pressed 描述：按住shift和左键
    void handleShiftPress(MouseEvent e) {
        view.requestFocus();
        CharacterHit hit = view.hit(e.getX(), e.getY());
        // ADJUST keeps the selection anchor and moves the caret to the clicked index, which
        // extends or shrinks the selection.
        view.moveTo(hit.getInsertionIndex(), NavigationActions.SelectionPolicy.ADJUST);
    }

    // 描述：处理第一次按下主键
    void handleFirstPrimaryPress(MouseEvent e) {

        // An existing selection is dropped by moving the caret back to the offset saved on the
        // previous press.
        if (view.getSelectedText().length() > 0) {
            view.moveTo(caretPositon);
        }

        // Example: caret at 120 after typed input and a click at offset 40; caretPositon becomes
        // 120, the outside-press handler moves the caret, and release restores 120 when nothing
        // got selected.
        caretPositon = view.getCaretPosition();

        view.requestFocus();

        CharacterHit hit = view.hit(e.getX(), e.getY());
        IndexRange selection = view.getSelection();
        // getCharacterIndex is empty when the click hits no character, and such presses take the
        // outside branch.
        if (view.isEditable() &&
                selection.getLength() != 0 &&
                hit.getCharacterIndex().isPresent() &&
                hit.getCharacterIndex().getAsInt() >= selection.getStart() &&
                hit.getCharacterIndex().getAsInt() < selection.getEnd()) {

            // press is inside selection
            // 鼠标第一下左键按下：potential drag的意思是：拖动的开头，potential选中
            dragSelection = DragState.POTENTIAL_DRAG;
            dragNewSelection = DragState.NO_DRAG;

        } else {
            dragSelection = DragState.NO_DRAG;
            dragNewSelection = DragState.NO_DRAG;
            // Outside presses are handled by the area's own configured handler.
            view.getOnOutsideSelectionMousePressed().handle(e);
        }

    }

    // 描述：处理PRIMARY_ONLY_MOUSE_DRAGGED
    private InputHandler.Result processPrimaryOnlyMouseDragged(MouseEvent e) {

        Point2D p = new Point2D(e.getX(), e.getY());

        // Points outside the bounds are left to the auto-scroll loop, which calls dragTo with the
        // clamped point.
        if (view.getLayoutBounds().contains(p)) {
            dragTo(p);
        }

        // Set on every primary drag, so continueOrStopAutoScroll, which runs next for the same
        // event, keeps auto-scroll enabled.
        view.setAutoScrollOnDragDesired(true);
        return InputHandler.Result.PROCEED;

    }

    /**
     * 尝试自动滚动
     */
    private void continueOrStopAutoScroll(MouseEvent e) {
        // Clears the target when auto-scroll is not desired; the bounds test below then sets the
        // final value for this event.
        if (!view.isAutoScrollOnDragDesired()) {
            autoscrollTo.setValue(null);
        }
        Point2D p = new Point2D(e.getX(), e.getY());
        // 当鼠标拖动到gsa（浏览器）界限内时，停止滚动；
        if (view.getLayoutBounds().contains(p)) {
            autoscrollTo.setValue(null);
        } else {
            autoscrollTo.setValue(p);
        }
    }

    /**
     * 文字选中拖动
     */
    private void dragTo(Point2D point) {
        // A drag that began inside a selection goes to the area's selection-drag handler; any
        // other drag goes to its new-selection handler.
        if (dragSelection == DragState.DRAG || dragSelection == DragState.POTENTIAL_DRAG) {
            view.getOnSelectionDrag().accept(point);
        } else {
            view.getOnNewSelectionDrag().accept(point);
        }
    }

    /**
     * 描述：处理MouseReleased事件
     */
    private InputHandler.Result processMouseReleased(MouseEvent e) {

        // Returning IGNORE here also skips the autoscroll reset that is registered after this
        // handler.
        if (view.isDisabled())
            return InputHandler.Result.IGNORE;

        switch (dragSelection) {
            case NO_DRAG:
                if (dragNewSelection == DragState.DRAG) {
                    view.getOnNewSelectionDragFinished().handle(e);
                }
                //first press released
                if (view.getSelectedText().length() == 0) {
                    // With no selection after press and release, the caret returns to the offset
                    // saved when the button was pressed.
                    view.moveTo(caretPositon);
                }
                break;
            case POTENTIAL_DRAG:
                view.getOnInsideSelectionMousePressReleased().handle(e);
                break;
            case DRAG:
                view.getOnSelectionDropped().handle(e);
                break;
        }
        // Both states are reset on every processed release, so the next press starts from NO_DRAG.
        dragNewSelection = DragState.NO_DRAG;
        dragSelection = DragState.NO_DRAG;
        return InputHandler.Result.PROCEED;
    }

    /**
     * Projects point p into the given bounds, that is, the
     * point in the box, closest to p.
     */
    private static Point2D project(Point2D p, Bounds bounds) {
        // Example: p = (500, -20) with bounds x 0..400 and y 0..300 projects to (400, 0).
        double x = clamp(p.getX(), bounds.getMinX(), bounds.getMaxX());
        double y = clamp(p.getY(), bounds.getMinY(), bounds.getMaxY());
        return new Point2D(x, y);
    }

    private static double clamp(double x, double min, double max) {
        // Assumes min <= max: values below min become min, values above max become max.
        return Math.min(Math.max(x, min), max);
    }

    /**
     * 表示TextField文本区域上的鼠标的拖动状态
     */
    enum DragState {

        // 表示TextField不是由drag创建的
        NO_DRAG,
        // 这是出现在左键单击（按下和释放时没有移动）文本域内部的文本选择期间的中间状态
        POTENTIAL_DRAG,
        // 此状态持续至释放鼠标键，表示拖动选择
        DRAG
    }

}
