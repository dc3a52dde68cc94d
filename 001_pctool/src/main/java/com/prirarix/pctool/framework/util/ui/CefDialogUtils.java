/*
 * Builds CEF-backed dialogs and sends UI events to their web pages. defaultDialog applies a shared
 * setup: window proc, modality, a caption hit test, DPI sizing and centring. openEmptyDialog and
 * openDialog run that setup inside JfxUtils.runAndWait and hand the dialog back through an
 * AtomicReference. openDialog then binds a Java object and loads a host page whose query carries
 * the title, the target url and extra params, and openIframe does the same with an iframe host
 * page. The loading, alert and message helpers only build CustomEvent payloads in the "dialog"
 * group and pass them to JfxCefUtils.dispatchEvent, either for a given window or through the
 * overload that takes no window.
 */
package com.prirarix.pctool.framework.util.ui;

import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.jna.User32Ex;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CefDialogUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CefDialogUtils.class);

    private static final String SHOW_MESSAGE = "showMessage";
    private static final String MESSAGE = "message";
    public static final String DEFAULT_WINDOW_URL = "http://platform/plugin/com.prirarix.pctool.framework/webjars/window.html";

    /**
     * Unmodifiable set of "true" flags for close, restore and minimize; its type fits the params
     * argument of openDialog, where each entry becomes a query pair such as showClose=true.
     */
    public static final Map<String, String> PARAM_DEF_WIN_BTN;

    /**
     * Same as PARAM_DEF_WIN_BTN without the restore flag, so only close and minimize are
     * requested.
     */
    public static final Map<String, String> PARAM_WIN_MIN_CLOSE_BTN;


    /**
     * Type values for the inner alert and message helpers; INNER_NONE is null, which fails
     * isNotBlank there, so no "type" key is sent at all.
     */
    public static final String INNER_NONE = null;
    public static final String INNER_SUCCESS = "success";
    public static final String INNER_INFO = "info";
    public static final String INNER_WARNING = "warning";
    public static final String INNER_ERROR = "error";

    static {
        Map<String, String> map = new HashMap<>(3);
        map.put("showClose", "true");
        map.put("showRestore", "true");
        map.put("showMinimized", "true");
        PARAM_DEF_WIN_BTN = Collections.unmodifiableMap(map);

        map = new HashMap<>(2);
        map.put("showClose", "true");
        map.put("showMinimized", "true");
        PARAM_WIN_MIN_CLOSE_BTN = Collections.unmodifiableMap(map);
    }

    private CefDialogUtils() {

    }

    /**
     * Shorthand for the four-argument form with resizing turned off.
     */
    public static <T extends CefDialog> T defaultDialog(T dialog, boolean showModal, final Rect size) {
        return defaultDialog(dialog, showModal, size, false);
    }

    /**
     * Configures and builds the dialog in place and returns the same instance, so calls can be
     * chained on subclasses of CefDialog.
     */
    public static <T extends CefDialog> T defaultDialog(T dialog, boolean showModal, final Rect size, boolean resizable) {
        dialog.defaultWindowProc();
        dialog.setModal(showModal);
        dialog.setDbClickRestoreWindow(false);
        dialog.setResizable(resizable);
        // Created once per dialog and captured by the hit test below; it is rescaled on every
        // test, so it follows the dialog's current DPI.
        final Rect rect = new Rect(55, 44);
        // the top strip acts as caption, except the button area at its right end
        dialog.setCaptionHitTest(lp -> {
            // Example: with a dialog width of 800 and a scaled button width of 55, points with x
            // from 1 to 744 and y from 1 to just under the scaled height count as caption; the
            // edge at 0 and the right-hand strip do not.
            int x = User32Ex.getXlParam(lp);
            int y = User32Ex.getYlParam(lp);
            rect.adjustWindowForDpi(dialog.getDpi());
            boolean xp = x > 0 && x < dialog.getWidth() - rect.getDpiWidth();
            boolean yp = y > 0 && y < rect.getDpiHeight();
            return xp && yp;
        });
        // Sizing and centring run only after build(), and moveCenter comes last so centring uses
        // the size just set.
        dialog.build();
        dialog.adjustSizeForDpi(size.getWidth(), size.getHeight());
        dialog.moveCenter();
        return dialog;
    }

    /**
     * The dialog is created inside runAndWait and stored in the AtomicReference, so the value read
     * afterwards is the one set by that block.
     */
    public static CefDialog openEmptyDialog(final CefWindow parent, boolean showModal, final Rect size, final String title, boolean resizable) {
        AtomicReference<CefDialog> reference = new AtomicReference<>();
        JfxUtils.runAndWait(() -> {
            reference.set(openEmptyDialog0(parent, showModal, size, title, resizable));
        });
        return reference.get();
    }

    public static CefDialog openEmptyDialog(final CefWindow parent, boolean showModal, final Rect size, final String title) {
        AtomicReference<CefDialog> reference = new AtomicReference<>();
        JfxUtils.runAndWait(() -> {
            reference.set(openEmptyDialog0(parent, showModal, size, title, false));
        });
        return reference.get();
    }

    /**
     * Shared body of both openEmptyDialog overloads and of the nine-argument openDialog; it
     * applies defaultDialog to a new titled dialog, then calls exec on it.
     */
    private static CefDialog openEmptyDialog0(final CefWindow parent, boolean showModal, final Rect size, final String title, boolean resizable) {
        CefDialog cefDialog = defaultDialog(new CefDialog(parent, title), showModal, size, resizable);
        cefDialog.exec();
        return cefDialog;
    }

    /**
     * Same flow as openDialog but with the iframe host page as base; the added handler forwards
     * each window status change to the page as a "windowStatusChange" event.
     */
    public static CefDialog openIframe(final CefWindow parent, boolean showModal, final Rect size, final String title, final String url, final Object bindObj, Map<String, String> params, final boolean resizable) {
        String baseUrl = "http://platform/plugin/com.prirarix.pctool.framework/webjars/dialog-iframe.html";
        final CefDialog dialog = openDialog(parent, showModal, size, title, baseUrl, url, bindObj, params, resizable);
        dialog.addWindowStatusChangedEventHandler(status -> JfxCefUtils.dispatchEvent(dialog, new CustomEvent("dialog", "windowStatusChange", status)));
        return dialog;
    }

    public static CefDialog openIframe(final CefWindow parent, boolean showModal, final Rect size, final String title, final String url, final Object bindObj) {
        return openIframe(parent, showModal, size, title, url, bindObj, null, false);
    }

    public static CefDialog openIframe(final CefWindow parent, boolean showModal, final Rect size, final String title, final String url) {
        return openIframe(parent, showModal, size, title, url, null, null, false);
    }

    /**
     * Overloads without a parent use JfxCefUtils.getMainWindow() as the parent and do not allow
     * resizing.
     */
    public static CefDialog openIframe(boolean showModal, final Rect size, final String title, final String url, final Object bindObj) {
        return openIframe(JfxCefUtils.getMainWindow(), showModal, size, title, url, bindObj, null, false);
    }

    public static CefDialog openIframe(boolean showModal, final Rect size, final String title, final String url) {
        return openIframe(JfxCefUtils.getMainWindow(), showModal, size, title, url, null, null, false);
    }

    /**
     * Loads dialog.html with the given url as its src; like openIframe, it also forwards window
     * status changes to the page.
     */
    public static CefDialog openDialog(final CefWindow parent, boolean showModal, final Rect size, final String title, final String url, final Object bindObj, Map<String, String> params, final boolean resizable) {
        String baseUrl = "http://platform/plugin/com.prirarix.pctool.framework/webjars/dialog.html";
        final CefDialog dialog =  openDialog(parent, showModal, size, title, baseUrl, url, bindObj, params, resizable);
        dialog.addWindowStatusChangedEventHandler(status -> JfxCefUtils.dispatchEvent(dialog, new CustomEvent("dialog", "windowStatusChange", status)));
        return dialog;
    }
    /**
     * Unlike the other openDialog forms, this one takes the host page as baseUrl and adds no
     * window status handler.
     */
    public static CefDialog openDialog(final CefWindow parent, boolean showModal, final Rect size, final String title, final String baseUrl, final String url, final Object bindObj, Map<String, String> params, final boolean resizable) {
        AtomicReference<CefDialog> reference = new AtomicReference<>();
        JfxUtils.runAndWait(() -> {
            reference.set(openEmptyDialog0(parent, showModal, size, title, resizable));
            CefDialog dialog = reference.get();
            // With no bindObj, the dialog itself is bound, so its own methods are what the page
            // can call.
            dialog.bindJavaMethods(null == bindObj ? dialog : bindObj);
            StringBuilder builder;
            try {
                // Title and url are URL-encoded as UTF-8, so a title such as "A & B" arrives as
                // title=A+%26+B and cannot break the query.
                builder = new StringBuilder(256)
                            .append(baseUrl).append("?title=").append(URLEncoder.encode(title, StandardCharsets.UTF_8.name()))
                            .append("&src=").append(URLEncoder.encode(url, StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                builder = new StringBuilder();
            }
            // Extra params are appended after title and src in the map's own iteration order; null
            // or empty params add nothing.
            if (null != params && !params.isEmpty()) {
                StringBuilder finalBuilder = builder;
                params.forEach((key, val) -> {
                    try {
                        finalBuilder.append("&")
                                .append(URLEncoder.encode(key, StandardCharsets.UTF_8.name()))
                                .append("=")
                                .append(URLEncoder.encode(val, StandardCharsets.UTF_8.name()));
                    } catch (UnsupportedEncodingException ignore) {}
                });
            }
            // The page is loaded only after the Java methods are bound above.
            dialog.loadUrl(builder.toString());
        });
        return reference.get();
    }

    /**
     * The overloads from here down route to the eight-argument openDialog, so they use dialog.html
     * and keep resizing off.
     */
    public static CefDialog openDialog(final CefWindow parent, boolean showModal, final Rect size, final String title, final String url, final Object bindObj, Map<String, String> params) {
        return openDialog(parent, showModal, size, title, url, bindObj, params, false);
    }
    public static CefDialog openDialog(final CefWindow parent, boolean showModal, final Rect size, final String title, final String url, final Object bindObj) {
        return openDialog(parent, showModal, size, title, url, bindObj, null);
    }
    public static CefDialog openDialog(boolean showModal, final Rect size, final String title, final String url, final Object bindObj) {
        return openDialog(JfxCefUtils.getMainWindow(), showModal, size, title, url, bindObj, null);
    }
    public static CefDialog openDialog(final CefWindow parent, boolean showModal, final Rect size, final String title, final String url) {
        return openDialog(parent, showModal, size, title, url, null, null);
    }
    public static CefDialog openDialog(boolean showModal, final Rect size, final String title, final String url) {
        return openDialog(JfxCefUtils.getMainWindow(), showModal, size, title, url, null, null);
    }

    /**
     * The window-less overloads call the single-argument dispatchEvent, so the receiving window is
     * left to that method.
     */
    public static void showLoading(boolean show) {
        JfxCefUtils.dispatchEvent(new CustomEvent("dialog", "showLoading",  show));
    }

    /**
     * The alert payload always has title and message keys; "type" is added only when it is not
     * blank.
     */
    public static void showInnerAlert(String title, String message, String type) {
        Map<String, String> map = new HashMap<>(3);
        map.put("title", title);
        map.put(MESSAGE, message);
        if (StringUtils.isNotBlank(type)) {
            map.put("type", type);
        }
        JfxCefUtils.dispatchEvent(new CustomEvent("dialog", "showAlert", map));
    }

    public static void showInnerMessage(String message, String type) {
        Map<String, String> map = new HashMap<>(2);
        map.put(MESSAGE, message);
        if (StringUtils.isNotBlank(type)) {
            map.put("type", type);
        }
        JfxCefUtils.dispatchEvent(new CustomEvent("dialog", SHOW_MESSAGE, map));
    }

    /**
     * Any timeout of zero or more adds a fresh random UUID as "id" and the timeout as "duration"
     * and returns that id, e.g. timeout 3000 gives {message, type, id, duration=3000}; a negative
     * timeout sends neither key and returns null.
     */
    public static String showInnerMessage(String message, String type, int timeout) {
        Map<String, Object> map = new HashMap<>(4);
        map.put(MESSAGE, message);
        if (StringUtils.isNotBlank(type)) {
            map.put("type", type);
        }
        if (timeout >= 0) {
            String uuid = UUID.randomUUID().toString();
            map.put("id", uuid);
            map.put("duration", timeout);
            JfxCefUtils.dispatchEvent(new CustomEvent("dialog", SHOW_MESSAGE, map));
            return uuid;
        }
        JfxCefUtils.dispatchEvent(new CustomEvent("dialog", SHOW_MESSAGE, map));
        return null;
    }

    /**
     * The id is the value returned by the timed showInnerMessage; it is sent as the whole payload
     * of a "closeMessage" event.
     */
    public static void closeInnerMessage(String id) {
        JfxCefUtils.dispatchEvent(new CustomEvent("dialog", "closeMessage", id));
    }

    /**
     * Window-targeted forms of the helpers above; they build the same payloads but deliver the
     * event to the given window.
     */
    public static void showLoading(CefWindow dialog, boolean show) {
        JfxCefUtils.dispatchEvent(dialog, new CustomEvent("dialog", "showLoading", show));
    }

    public static void showInnerAlert(CefWindow dialog, String title, String message, String type) {
        Map<String, String> map = new HashMap<>(3);
        map.put("title", title);
        map.put(MESSAGE, message);
        if (StringUtils.isNotBlank(type)) {
            map.put("type", type);
        }
        JfxCefUtils.dispatchEvent(dialog, new CustomEvent("dialog", "showAlert", map));
    }

    public static void showInnerMessage(CefWindow dialog, String message, String type) {
        Map<String, String> map = new HashMap<>(2);
        map.put(MESSAGE, message);
        if (StringUtils.isNotBlank(type)) {
            map.put("type", type);
        }
        JfxCefUtils.dispatchEvent(dialog, new CustomEvent("dialog", SHOW_MESSAGE, map));
    }
}
