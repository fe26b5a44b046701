/*
 * Runs a tabbed editor screen for per-slot transforms and colors, 16×16 painted canvases, presets
 * and settings, drawn in a fixed 640×430 virtual space that Layout scales onto the real screen.
 * Each render frame rebuilds the layout and the list of Hit rectangles as buttons are drawn. Mouse
 * and key handlers map raw coordinates back into virtual ones and dispatch to those hits, the
 * paint grid, the color picker or a preview drag. Per-screen State lives in a weak map keyed by
 * the screen object and is dropped in onClose. Profile access, saving, presets, primitive drawing
 * and the player preview go through lazily cached reflective calls into EditorV240, with touch
 * after drag and paint steps and saveNow after hit clicks, finished drags and on close.
 */
package lain.mods.cos.impl.client.editor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * 装飾エディター画面。保存・プリセット・プレビュー描画はEditorV240の処理を反射で呼び出す。
 * UI描画と入力処理はThrowableで隔離し、エラー時も編集画面を落とさない。
 */
public final class EditorV258 {
    /**
     * All drawing and hit testing use this virtual space. The editor is BASE_W by BASE_H units and
     * the control column ends near CONTROL_W. The preview box spans 404..632 across and 48..378
     * down. Layout maps these units to real pixels, so changing a constant moves both the drawn
     * shape and the area that reacts to the mouse.
     */
    private static final int BASE_W = 640, CONTROL_W = 396, PREVIEW_X = 404, PREVIEW_Y = 48, PREVIEW_W = 228, PREVIEW_H = 330, BASE_H = 430;
    /**
     * Per-screen editor state, created on first use by state(). Weak keys let an entry go once its
     * screen is unreferenced, and onClose removes it at once. The synchronized wrapper guards the
     * map itself, not the State objects inside it.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Temporary profile per screen, used by profile() only when loading the real one throws.
     * Keeping it here means edits made during such a session land on the same object on every call
     * instead of a fresh default each time.
     */
    private static final Map<Object, EditorV240.Profile> FALLBACK_PROFILES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Layout in force while render() runs on this thread. fill() and text() scale through it, and
     * render()'s finally block clears it, so drawing outside a frame uses raw coordinates.
     */
    private static final ThreadLocal<Layout> ACTIVE_LAYOUT = new ThreadLocal<>();
    /**
     * Reflective handles into EditorV240. Each is looked up and made accessible on first use, then
     * reused by every screen.
     */
    private static Method M_PROFILE, M_SAVE_PROFILE, M_SYNC_LEGACY, M_RENDER_PREVIEW, M_RAW_FILL, M_TEXT, M_SAVE_PRESET, M_LOAD_PRESET, M_PRESET_NAMES, M_DELETE_PRESET;

    private EditorV258() {}

    /**
     * Lets EditorV240 initialise the screen first. It then seeds the picker color from the
     * selected slot (0xFFFF4040 when the slot has no override) and derives hue, saturation,
     * brightness and alpha from it. The preview view is reset to yaw 20, pitch 0 and scale 0.62,
     * the same values the centre button restores. Any failure is shown in the status line instead
     * of escaping.
     */
    public static void onInit(Object screen) {
        try {
            EditorV240.onInit(screen);
            State state = state(screen);
            state.color = initialColor(profile(screen), state);
            setHsv(state, state.color);
            state.previewYaw = 20F; state.previewPitch = 0F; state.previewScale = 0.62F;
            CosmerRioPreviewFix.apply(state);
            state.status = "右側プレビューはドラッグと下部ボタンの両方で調整できます";
        } catch (Throwable t) {
            state(screen).status = "初期化エラー: " + shortError(t);
        }
    }

    /**
     * Commits any open typed value, saves, then hands closing to EditorV240. Whatever of that
     * fails, the finally block drops this screen's State and fallback profile. The
     * CosmerRioFeatures270 hook runs last, after both are gone.
     */
    public static void onClose(Object screen) {
        State state = state(screen);
        try {
            finishEdit(screen, profile(screen), state, true); saveNow(screen); EditorV240.onClose(screen);
        } catch (Throwable ignored) {
        } finally { STATES.remove(screen); FALLBACK_PROFILES.remove(screen); }
        CosmerRioFeatures270.onClose(screen);
    }

    /**
     * Draws one frame. The layout and hover position are refreshed and the hit list is emptied
     * before anything is drawn, because every button call below appends its Hit, and mouseClicked
     * later tests exactly this frame's hits. pollPreviewInput runs next, so a drag can start or
     * advance from polled mouse state before the panels show the new values.
     */
    public static void render(Object screen, Object graphics, int mouseX, int mouseY, float partialTick) {
        State s = state(screen);
        try {
            EditorV240.Profile p = profile(screen);
            // hoverX and hoverY are in virtual units, so button() compares them with the same
            // rectangles it draws. ACTIVE_LAYOUT makes fill() and text() scale those rectangles
            // onto the screen.
            Layout l = layout(screen, p, mouseX, mouseY); s.layout = l; s.hoverX = l.vx(mouseX); s.hoverY = l.vy(mouseY); s.hits.clear(); ACTIVE_LAYOUT.set(l);
            pollPreviewInput(screen, p, s, mouseX, mouseY);

            // Backdrop for the whole editor, then the control column (to x 394) and the preview
            // column (x 400 to 634). These are drawn first so everything later sits on top.
            fill(graphics, 0, 0, BASE_W, BASE_H, 0xE6101118);
            fill(graphics, 6, 6, CONTROL_W - 2, BASE_H - 6, 0xE6222633);
            fill(graphics, PREVIEW_X - 4, 6, BASE_W - 6, BASE_H - 6, 0xE61A1E29);
            text(screen, graphics, "CosmerRio 装飾エディター", 14, 14, 0xFFFFFFFF);
            text(screen, graphics, "UI " + Math.round(p.uiScale * 100F) + "%", 310, 15, 0xFFB9C8E8);

            drawTabs(screen, graphics, s);
            // Tabs 0 to 3 have their own panels; any other value, 4 included, shows settings.
            switch (s.tab) {
                case 0 -> drawTransform(screen, graphics, p, s);
                case 1 -> drawPaint(screen, graphics, p, s);
                case 2 -> drawColor(screen, graphics, p, s);
                case 3 -> drawPresets(screen, graphics, p, s);
                default -> drawSettings(screen, graphics, p, s);
            }
            drawPreviewPanel(screen, graphics, p, s, l);
            // The status line sits below the preview box, at y 404.
            if (s.status != null && !s.status.isEmpty()) text(screen, graphics, s.status, 14, PREVIEW_Y + PREVIEW_H + 26, 0xFFFFD27A);
        } catch (Throwable t) {
            s.status = "描画エラー: " + shortError(t);
            System.err.println("[CosmerRio] Editor render failed");
            t.printStackTrace(System.err);
            try {
                rawFillDirect(graphics, 4, 4, Math.max(5, width(screen) - 4), 34, 0xE0882020);
                rawTextDirect(screen, graphics, s.status, 10, 11, 0xFFFFFFFF);
            } catch (Throwable ignored) {}
        } finally { ACTIVE_LAYOUT.remove(); }
    }

    /**
     * Routes a click in this order: the CosmerRioFeatures270 hook, painting on the 256×256 grid
     * (tab 1), the color picker (tabs 1 and 2), this frame's hits, then starting a preview drag.
     * The first match consumes the click. lastRawX and lastRawY are set before any drag can start,
     * so the first drag step measures from this point.
     */
    public static boolean mouseClicked(Object screen, double rx, double ry, int button) {
        State s = state(screen);
        try {
            EditorV240.Profile p = profile(screen); Layout l = ensureLayout(screen, p, rx, ry); double mx = l.vx(rx), my = l.vy(ry);
            if (CosmerRioFeatures270.mouseClicked(screen, s, mx, my, button)) return true;
            s.lastRawX = rx; s.lastRawY = ry;
            // Any open typed value is committed before the stroke starts. newStroke=true paints
            // just this cell instead of joining a line from an older stroke.
            if (s.tab == 1 && button == 0 && inside(mx, my, 18, 102, 256, 256)) { finishEdit(screen, p, s, true); s.painting = true; paintAt(screen, p, s, mx, my, true); return true; }
            if ((s.tab == 1 || s.tab == 2) && button == 0 && beginColorPick(s, mx, my)) { finishEdit(screen, p, s, true); updateColorPick(s, mx, my); return true; }
            // Hits are tested from last to first, so where rectangles overlap, the one drawn
            // later, which is on top, wins. Every hit action is followed by saveNow, so each
            // button press is written out.
            for (int i = s.hits.size() - 1; i >= 0; i--) { Hit h = s.hits.get(i); if (h.contains(mx, my)) { h.action.run(); saveNow(screen); return true; } }
            if (inside(mx, my, PREVIEW_X, PREVIEW_Y, PREVIEW_W, PREVIEW_H)) {
                finishEdit(screen, p, s, true);
                // A left drag on the preview edits the selected transform and is armed only on tab
                // 0. A right drag rotates the view on any tab.
                if (button == 0 && s.tab == 0) { s.leftDrag = true; s.rightDrag = false; setScreenDragging(screen, true); s.status = modeName(s) + " " + axisName(s) + " をプレビュー上で調整中"; return true; }
                if (button == 1) { s.rightDrag = true; s.leftDrag = false; setScreenDragging(screen, true); s.status = "プレビューを回転中"; return true; }
            }
            return false;
        } catch (Throwable t) { s.status = "クリックエラー: " + shortError(t); return false; }
    }

    /**
     * When a drag event arrives with no drag armed over the preview, the previous pointer position
     * is rebuilt from the event's delta. That way the very first drag() call already applies this
     * event's motion; for example, rx 300 with dx 4 seeds lastRawX 296.
     */
    public static boolean mouseDragged(Object screen, double rx, double ry, int button, double dx, double dy) {
        State s = state(screen);
        try {
            Layout l = ensureLayout(screen, profile(screen), rx, ry); double mx = l.vx(rx), my = l.vy(ry);
            if (!s.leftDrag && !s.rightDrag && inside(mx, my, PREVIEW_X, PREVIEW_Y, PREVIEW_W, PREVIEW_H)) {
                s.lastRawX = rx - dx; s.lastRawY = ry - dy;
                if (button == 0 && s.tab == 0) s.leftDrag = true;
                if (button == 1) s.rightDrag = true;
            }
        } catch (Throwable ignored) {}
        return drag(screen, rx, ry);
    }

    /**
     * Uses polled button state rather than events. A flag whose button is no longer down is
     * cleared even if mouseReleased was not called, and a button held over the preview arms a drag
     * here as well. drag() then acts only if a drag or stroke is active.
     */
    public static void mouseMoved(Object screen, double rx, double ry) {
        State s = state(screen);
        try {
            Layout l = ensureLayout(screen, profile(screen), rx, ry); double mx = l.vx(rx), my = l.vy(ry);
            boolean left = mouseButtonDown(screen, 0), right = mouseButtonDown(screen, 1);
            if (!left) s.leftDrag = false; if (!right) s.rightDrag = false;
            if (!s.leftDrag && !s.rightDrag && inside(mx, my, PREVIEW_X, PREVIEW_Y, PREVIEW_W, PREVIEW_H)) { s.lastRawX = rx; s.lastRawY = ry; if (left && s.tab == 0) s.leftDrag = true; else if (right) s.rightDrag = true; }
        } catch (Throwable ignored) {}
        drag(screen, rx, ry);
    }

    /**
     * Shared step for every drag source. The current and last raw positions are mapped through the
     * same layout, so the delta is in virtual units: at scale 0.5 a 10-pixel move becomes 20
     * units. lastRaw is updated before acting, so a second call for the same position, from
     * mouseMoved, mouseDragged or pollPreviewInput, sees a zero delta. Modes are checked in
     * priority order: color picker, painting, view rotation, then transform edit.
     */
    private static boolean drag(Object screen, double rx, double ry) {
        State s = state(screen);
        try {
            EditorV240.Profile p = profile(screen); Layout l = ensureLayout(screen, p, rx, ry);
            double mx = l.vx(rx), my = l.vy(ry), px = s.lastRawX, py = s.lastRawY, ox = l.vx(px), oy = l.vy(py);
            float dx = (float) (mx - ox), dy = (float) (my - oy); s.lastRawX = rx; s.lastRawY = ry;
            if (s.colorDrag != 0) { updateColorPick(s, mx, my); return true; }
            if (s.painting) { paintAt(screen, p, s, mx, my, false); return true; }
            // Horizontal motion turns yaw at 1.25 per unit and vertical motion turns pitch at
            // 0.75, each passed through CosmerRioFeatures270.scalePreviewDrag. Yaw wraps within
            // -180..180 and pitch stops at ±45.
            if (s.rightDrag) { s.previewYaw = wrap(s.previewYaw + CosmerRioFeatures270.scalePreviewDrag(dx * 1.25F), -180F, 180F); s.previewPitch = clamp(s.previewPitch + CosmerRioFeatures270.scalePreviewDrag(dy * 0.75F), -45F, 45F); CosmerRioPreviewFix.capture(s); return true; }
            if (!s.leftDrag) return false;
            // A step that snaps to zero keeps the last point, so slow motion adds up to a step.
            if (!applyDrag(screen, p, s, dx, dy)) { s.lastRawX = px; s.lastRawY = py; return true; } touch(screen, p); return true;
        } catch (Throwable t) { s.status = "ドラッグエラー: " + shortError(t); return false; }
    }

    /**
     * Ends every kind of drag and the current paint stroke; lastCell goes back to -1 so the next
     * stroke does not join this one. It saves and reports the event as handled only when something
     * was active, so other releases pass through.
     */
    public static boolean mouseReleased(Object screen, double rx, double ry, int button) {
        State s = state(screen); boolean wasActive = s.leftDrag || s.rightDrag || s.painting || s.colorDrag != 0;
        s.leftDrag = false; s.rightDrag = false; s.painting = false; s.colorDrag = 0; s.lastCellX = -1; s.lastCellY = -1; setScreenDragging(screen, false); if (wasActive) saveNow(screen); return wasActive;
    }

    /**
     * Key codes are GLFW's: 256 Escape, 257 and 335 the two Enter keys, 259 Backspace, 261 Delete.
     * While a value is being typed, only these editing keys are consumed; other keys return false
     * so their characters reach charTyped.
     */
    public static boolean keyPressed(Object screen, int key, int scan, int mods) {
        if (CosmerRioFeatures270.keyPressed(screen, key, scan, mods)) return true;
        State s = state(screen);
        try {
            EditorV240.Profile p = profile(screen);
            if (s.editField >= 0) {
                if (key == 256) { finishEdit(screen, p, s, false); s.status = "数値入力をキャンセル"; return true; }
                if (key == 257 || key == 335) { finishEdit(screen, p, s, true); saveNow(screen); return true; }
                if (key == 259) { if (!s.editText.isEmpty()) s.editText = s.editText.substring(0, s.editText.length() - 1); return true; }
                if (key == 261) { s.editText = ""; return true; }
                return false;
            }
            // Outside typed input, Escape closes the whole editor through closeScreen.
            if (key == 256) { closeScreen(screen); return true; }
            // GLFW letter key codes equal the uppercase ASCII value, so 'G' matches the G key with
            // or without Shift. On the presets tab letters type the preset name instead.
            if (s.tab == 3 && key >= 'A' && key <= 'Z') return false;
            // G, R and S pick move, rotate and size; X, Y and Z pick the axis. On the presets tab
            // the check above returns first, so the letters go to the name field instead.
            if (key == 'G') { s.mode = 0; s.status = "移動モード"; return true; }
            if (key == 'R') { s.mode = 1; s.status = "回転モード"; return true; }
            if (key == 'S') { s.mode = 2; s.status = "サイズモード"; return true; }
            if (key == 'X') { s.axis = 0; return true; }
            if (key == 'Y') { s.axis = 1; return true; }
            if (key == 'Z') { s.axis = 2; return true; }
            // On the presets tab, Backspace trims the typed preset name and Enter saves under it.
            // A name that is blank after trimming is refused by savePreset.
            if (s.tab == 3) {
                if (key == 259 && !s.presetName.isEmpty()) { s.presetName = s.presetName.substring(0, s.presetName.length() - 1); return true; }
                if (key == 257 || key == 335) { savePreset(screen, s.presetName); return true; }
            }
            return false;
        } catch (Throwable t) { s.status = "キー入力エラー: " + shortError(t); return false; }
    }

    /**
     * Typed numeric input accepts digits, signs, the point and e or E, since inputFormat can
     * pre-fill exponent text such as 1.0E-5; it is capped at 24 characters. Preset names take any
     * character from space upward except DEL, up to 32.
     */
    public static boolean charTyped(Object screen, char c, int m) {
        if (CosmerRioFeatures270.charTyped(screen, c, m)) return true;
        State s = state(screen);
        if (s.editField >= 0) { if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E') { if (s.editText.length() < 24) s.editText += c; return true; } return false; }
        if (s.tab == 3 && c >= 32 && c != 127 && s.presetName.length() < 32) { s.presetName += c; return true; }
        return false;
    }

    private static void drawTabs(Object screen, Object g, State s) {
        // Tab x positions advance by width plus 4: 12, 86, 172, 258, 332, so the last tab ends at
        // 386, inside the control column. Switching tabs also ends any color-picker drag.
        String[] labels = {"装備変形", "絵・ブロック", "装飾カラー", "プリセット", "設定"};
        int[] width = {70, 82, 82, 70, 54}; int x = 12;
        // The loop index is copied into tab because a lambda can only capture an effectively final
        // local.
        for (int i = 0; i < labels.length; i++) { int tab = i; int w = width[i]; button(screen, g, s, x, 32, w, 18, labels[i], s.tab == i, () -> { s.tab = tab; s.colorDrag = 0; s.status = labels[tab]; }); x += w + 4; }
    }

    /**
     * Both variants share one layout: nine value rows at y 132 + 23·i (the last ends at 336), then
     * action rows at 344 and 370. The canvas branch edits the selected CanvasData and the other
     * branch edits the selected slot's Transform.
     */
    private static void drawTransform(Object screen, Object g, EditorV240.Profile p, State s) {
        drawTarget(screen, g, p, s, 14, 58, true);
        button(screen, g, s, 14, 108, 68, 18, "G 移動", s.mode == 0, () -> s.mode = 0);
        button(screen, g, s, 86, 108, 68, 18, "R 回転", s.mode == 1, () -> s.mode = 1);
        button(screen, g, s, 158, 108, 68, 18, "S サイズ", s.mode == 2, () -> s.mode = 2);
        button(screen, g, s, 234, 108, 38, 18, "X", s.axis == 0, () -> s.axis = 0); button(screen, g, s, 276, 108, 38, 18, "Y", s.axis == 1, () -> s.axis = 1); button(screen, g, s, 318, 108, 38, 18, "Z", s.axis == 2, () -> s.axis = 2);
        // Toggles snapping for preview drags. The button shows as active while snap is on.
        button(screen, g, s, 360, 108, 28, 18, s.snap ? "吸" : "滑", s.snap, () -> s.snap = !s.snap);
        if (s.targetCanvas) {
            // normalizeCanvas guarantees at least one canvas and an in-range index before get().
            normalizeCanvas(p, s); EditorV240.CanvasData cd = p.canvases.get(s.canvasIndex);
            // These values are read once per frame for display only. The row buttons and value
            // boxes read and write the live object through field indexes 0–8.
            float[] vals = {cd.canvas.x, cd.canvas.y, cd.canvas.z, cd.canvas.rx, cd.canvas.ry, cd.canvas.rz, cd.sx, cd.sy, cd.sz};
            String[] names = {"位置X 左右", "位置Y 上下", "位置Z 前後", "向きX", "向きY", "向きZ", "サイズX", "サイズY", "サイズZ"};
            // canvas=true marks these rows so editing and step buttons act on the canvas rather
            // than the slot.
            for (int i = 0; i < 9; i++) valueRow(screen, g, s, p, names[i], vals[i], i, 14, 132 + i * 23, true);
            button(screen, g, s, 14, 344, 86, 20, "変形リセット", false, () -> resetCanvasTransform(cd));
            button(screen, g, s, 104, 344, 68, 20, cd.canvas.visible ? "表示ON" : "表示OFF", cd.canvas.visible, () -> cd.canvas.visible = !cd.canvas.visible);
            button(screen, g, s, 176, 344, 94, 20, cd.fixed ? "アニメ固定ON" : "アニメ固定OFF", cd.fixed, () -> cd.fixed = !cd.fixed);
            button(screen, g, s, 274, 344, 54, 20, "コピー", false, () -> s.copiedCanvas = copyCanvas(cd));
            button(screen, g, s, 332, 344, 54, 20, "貼付", false, () -> { if (s.copiedCanvas != null) copyCanvasInto(cd, s.copiedCanvas); });
            // Canvas anchors cycle through 8 values, matching the 8 labels canvasAnchor wraps
            // over.
            button(screen, g, s, 14, 370, 134, 20, "基準: " + canvasAnchor(cd.canvas.anchor), false, () -> cd.canvas.anchor = Math.floorMod(cd.canvas.anchor + 1, 8));
            button(screen, g, s, 152, 370, 82, 20, "一括サイズ－", false, () -> scaleCanvasUniform(cd, uniformFactor(screen, false)));
            button(screen, g, s, 238, 370, 82, 20, "一括サイズ＋", false, () -> scaleCanvasUniform(cd, uniformFactor(screen, true)));
        } else {
            // selectedSlot clamps set, part and side, so this still finds a slot after the set
            // counts were lowered in settings.
            EditorV240.SlotData sd = selectedSlot(p, s); CosmeticEditorData.Transform t = sd.transform;
            float[] vals = {t.x, t.y, t.z, t.rx, t.ry, t.rz, t.sx, t.sy, t.sz};
            String[] names = {"位置X 左右", "位置Y 上下", "位置Z 前後", "向きX", "向きY", "向きZ", "サイズX", "サイズY", "サイズZ"};
            for (int i = 0; i < 9; i++) valueRow(screen, g, s, p, names[i], vals[i], i, 14, 132 + i * 23, false);
            button(screen, g, s, 14, 344, 72, 20, "枠リセット", false, t::reset);
            // Resets every slot's transform, not only the selected one.
            button(screen, g, s, 90, 344, 76, 20, "全枠リセット", false, () -> { for (EditorV240.SlotData slot : p.slots) slot.transform.reset(); });
            button(screen, g, s, 170, 344, 62, 20, t.visible ? "表示ON" : "表示OFF", t.visible, () -> t.visible = !t.visible);
            button(screen, g, s, 236, 344, 94, 20, sd.fixed ? "アニメ固定ON" : "アニメ固定OFF", sd.fixed, () -> sd.fixed = !sd.fixed);
            button(screen, g, s, 334, 344, 52, 20, "コピー", false, () -> s.copiedSlot = copySlot(sd));
            button(screen, g, s, 334, 370, 52, 20, "貼付", false, () -> { if (s.copiedSlot != null) copySlotInto(sd, s.copiedSlot); });
            // Slot anchors cycle through 10 values, matching the 10 labels in anchor().
            button(screen, g, s, 14, 370, 144, 20, "基準: " + anchor(t.anchor), false, () -> t.anchor = Math.floorMod(t.anchor + 1, 10));
            button(screen, g, s, 162, 370, 78, 20, "一括サイズ－", false, () -> scaleTransformUniform(t, uniformFactor(screen, false)));
            button(screen, g, s, 244, 370, 78, 20, "一括サイズ＋", false, () -> scaleTransformUniform(t, uniformFactor(screen, true)));
        }
    }

    /**
     * Canvas page: navigation, four tools, the 16×16 grid drawn as 16-unit cells from (18,102), a
     * current-color swatch, and copy, paste and pin buttons.
     */
    private static void drawPaint(Object screen, Object g, EditorV240.Profile p, State s) {
        normalizeCanvas(p, s); EditorV240.CanvasData cd = p.canvases.get(s.canvasIndex);
        button(screen, g, s, 14, 58, 28, 18, "<", false, () -> s.canvasIndex = Math.floorMod(s.canvasIndex - 1, p.canvases.size()));
        text(screen, g, "絵 " + (s.canvasIndex + 1) + " / " + p.canvases.size(), 48, 63, 0xFFFFFFFF);
        button(screen, g, s, 128, 58, 54, 18, "＋追加", false, () -> { p.canvases.add(new EditorV240.CanvasData()); s.canvasIndex = p.canvases.size() - 1; });
        // Deleting is refused when only one canvas is left. normalizeCanvas then wraps the index,
        // so removing the last of three (index 2) selects index 0, not the one before it.
        button(screen, g, s, 186, 58, 54, 18, "削除", false, () -> { if (p.canvases.size() > 1) { p.canvases.remove(s.canvasIndex); normalizeCanvas(p, s); } });
        button(screen, g, s, 244, 58, 28, 18, ">", false, () -> s.canvasIndex = Math.floorMod(s.canvasIndex + 1, p.canvases.size()));
        String[] tools = {"ペン", "スポイト", "塗潰", "消し"};
        // Tool indexes are 0 pen, 1 eyedropper, 2 fill and 3 eraser, matching the branches in
        // paintAt.
        for (int i = 0; i < 4; i++) { int tool = i; button(screen, g, s, 14 + i * 66, 80, 62, 18, tools[i], s.tool == i, () -> s.tool = tool); }
        // Clearing writes 0, a zero-alpha pixel. The grid shows such pixels as checkerboard and
        // the eyedropper ignores them.
        button(screen, g, s, 280, 80, 48, 18, "全消去", false, () -> Arrays.fill(cd.canvas.pixels, 0));
        button(screen, g, s, 332, 80, 56, 18, cd.canvas.visible ? "表示ON" : "表示OFF", cd.canvas.visible, () -> cd.canvas.visible = !cd.canvas.visible);
        int cell = 16;
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            // Pixels are stored row by row at index y·16 + x. A zero-alpha pixel is empty and
            // drawn as a two-tone checkerboard chosen by (x + y) parity. Each cell is drawn one
            // unit short, leaving a 1-unit gap between cells.
            int cx = 18 + x * cell, cy = 102 + y * cell; int argb = cd.canvas.pixels[y * 16 + x]; if ((argb >>> 24) == 0) argb = ((x + y) & 1) == 0 ? 0xFF30343D : 0xFF252932;
            fill(g, cx, cy, cx + cell - 1, cy + cell - 1, argb);
        }
        // The frame lies one unit outside the grid, covering 17..275 in each direction.
        outline(g, 17, 101, 258, 258, 0xFF8A96B2);
        drawMiniColor(screen, g, s, 286, 112);
        button(screen, g, s, 282, 210, 104, 20, "自由色を作る", false, () -> s.tab = 2);
        button(screen, g, s, 282, 236, 50, 20, "コピー", false, () -> s.copiedCanvas = copyCanvas(cd));
        button(screen, g, s, 336, 236, 50, 20, "貼付", false, () -> { if (s.copiedCanvas != null) copyCanvasInto(cd, s.copiedCanvas); });
        button(screen, g, s, 282, 262, 104, 20, cd.fixed ? "アニメ固定ON" : "アニメ固定OFF", cd.fixed, () -> cd.fixed = !cd.fixed);
        text(screen, g, "変形は「装備変形」タブで", 282, 292, 0xFFBEC8DD);
        text(screen, g, "対象を「絵」に切替", 282, 304, 0xFFBEC8DD);
    }

    /**
     * drawTarget is called with allowCanvas false, which sets targetCanvas to false, so this page
     * edits the selected slot's color.
     */
    private static void drawColor(Object screen, Object g, EditorV240.Profile p, State s) {
        drawTarget(screen, g, p, s, 14, 58, false); drawColorPicker(screen, g, s);
        fill(g, 286, 120, 382, 182, 0xFF1B1E27); fill(g, 294, 128, 374, 174, s.color); outline(g, 286, 120, 96, 62, 0xFF8491AC);
        text(screen, g, String.format("#%08X", s.color), 292, 188, 0xFFFFFFFF);
        if (!s.targetCanvas) {
            EditorV240.SlotData sd = selectedSlot(p, s);
            // forceAlpha turns a zero-alpha picker color opaque before it is applied. Color -1,
            // set by the next button, is the no-override value that the text below shows as the
            // original texture.
            button(screen, g, s, 286, 216, 96, 22, "装飾へ適用", false, () -> { sd.color = forceAlpha(s.color); s.status = "装飾色を適用"; });
            button(screen, g, s, 286, 244, 96, 22, "元の色に戻す", false, () -> { sd.color = -1; s.status = "装飾色を解除"; });
            button(screen, g, s, 286, 272, 46, 20, "コピー", false, () -> s.copiedColor = sd.color);
            // copiedColor starts at Integer.MIN_VALUE, meaning nothing has been copied. -1 is a
            // real value here (no override) and can be copied and pasted.
            button(screen, g, s, 336, 272, 46, 20, "貼付", false, () -> { if (s.copiedColor != Integer.MIN_VALUE) sd.color = s.copiedColor; });
            text(screen, g, sd.color == -1 ? "現在: 元テクスチャ" : String.format("現在: #%08X", sd.color), 286, 302, 0xFFDDE7FF);
        } else { text(screen, g, "絵では選択色をペン・塗潰に使用", 282, 220, 0xFFDDE7FF); button(screen, g, s, 286, 248, 96, 22, "絵タブへ", false, () -> s.tab = 1); }
    }

    /**
     * The page is skipped entirely when CosmerRioFeatures270 draws its own presets page.
     */
    private static void drawPresets(Object screen, Object g, EditorV240.Profile p, State s) {
        if (CosmerRioFeatures270.drawPresetsOverride(screen, g, p, s)) return;
        text(screen, g, "プリセット名", 18, 66, 0xFFFFFFFF); fill(g, 18, 82, 368, 104, 0xFF11141B); outline(g, 18, 82, 350, 22, 0xFF72809D); text(screen, g, s.presetName.isEmpty() ? "ここへ名前を入力" : s.presetName, 24, 89, s.presetName.isEmpty() ? 0xFF7F899E : 0xFFFFFFFF);
        button(screen, g, s, 18, 112, 108, 22, "保存／上書き", false, () -> savePreset(screen, s.presetName));
        button(screen, g, s, 132, 112, 72, 22, "呼び出し", false, () -> loadSelectedPreset(screen));
        button(screen, g, s, 210, 112, 72, 22, "削除", false, () -> deleteSelectedPreset(screen));
        button(screen, g, s, 288, 112, 80, 22, "入力名へ改名", false, () -> renameSelectedPreset(screen));
        // Ten names per page; pages is the ceiling of count/10 but at least 1, and the saved page
        // is clamped in case the list shrank. Example: 23 names give 3 pages, and page index 2
        // shows names 20 to 22.
        List<String> names = presetNames(); int perPage = 10; int pages = Math.max(1, (names.size() + perPage - 1) / perPage); s.presetPage = clamp(s.presetPage, 0, pages - 1); int first = s.presetPage * perPage;
        // Selecting a row stores its absolute index and copies its name into the name field, so
        // overwrite and rename start from it.
        for (int i = 0; i < perPage; i++) { int idx = first + i; if (idx >= names.size()) break; String name = names.get(idx); button(screen, g, s, 18, 148 + i * 23, 350, 20, name, s.presetIndex == idx, () -> { s.presetIndex = idx; s.presetName = name; }); }
        button(screen, g, s, 18, 384, 70, 20, "前頁", false, () -> s.presetPage = Math.max(0, s.presetPage - 1));
        text(screen, g, (s.presetPage + 1) + " / " + pages, 168, 390, 0xFFFFFFFF);
        button(screen, g, s, 298, 384, 70, 20, "次頁", false, () -> s.presetPage = Math.min(pages - 1, s.presetPage + 1));
        CosmerRioFeatures270.drawPresetsExtras(screen, g, p, s);
    }

    /**
     * The page is skipped when CosmerRioFeatures270 supplies its own settings page.
     */
    private static void drawSettings(Object screen, Object g, EditorV240.Profile p, State s) {
        if (CosmerRioFeatures270.drawSettingsOverride(screen, g, p, s)) return;
        // UI scale moves in 0.1 steps within 0.5..1.5, shown as 50% to 150%. layout() can still
        // shrink it further to fit the screen.
        text(screen, g, "UIサイズ", 18, 70, 0xFFFFFFFF); button(screen, g, s, 132, 62, 44, 22, "－", false, () -> p.uiScale = clamp(p.uiScale - 0.1F, 0.5F, 1.5F)); fill(g, 182, 62, 258, 84, 0xFF11141B); text(screen, g, Math.round(p.uiScale * 100F) + "%", 204, 70, 0xFFFFFFFF); button(screen, g, s, 264, 62, 44, 22, "＋", false, () -> p.uiScale = clamp(p.uiScale + 0.1F, 0.5F, 1.5F));
        // Set counts stay within 1..8. With 4 armor parts and 2 hand sides that allows at most 32
        // + 16 slots, as the text below says.
        text(screen, g, "防具セット数", 18, 112, 0xFFFFFFFF); button(screen, g, s, 132, 104, 44, 22, "－", false, () -> p.armorSets = clamp(p.armorSets - 1, 1, 8)); fill(g, 182, 104, 258, 126, 0xFF11141B); text(screen, g, Integer.toString(p.armorSets), 218, 112, 0xFFFFFFFF); button(screen, g, s, 264, 104, 44, 22, "＋", false, () -> p.armorSets = clamp(p.armorSets + 1, 1, 8));
        text(screen, g, "両手セット数", 18, 154, 0xFFFFFFFF); button(screen, g, s, 132, 146, 44, 22, "－", false, () -> p.handSets = clamp(p.handSets - 1, 1, 8)); fill(g, 182, 146, 258, 168, 0xFF11141B); text(screen, g, Integer.toString(p.handSets), 218, 154, 0xFFFFFFFF); button(screen, g, s, 264, 146, 44, 22, "＋", false, () -> p.handSets = clamp(p.handSets + 1, 1, 8));
        button(screen, g, s, 18, 196, 290, 24, p.playerTransparent ? "プレイヤー透明: ON" : "プレイヤー透明: OFF", p.playerTransparent, () -> p.playerTransparent = !p.playerTransparent);
        text(screen, g, "装飾・絵は透明化せず表示", 24, 230, 0xFFBEC8DD); text(screen, g, "最大: 防具32枠＋両手16枠＝48枠", 24, 252, 0xFFBEC8DD);
        button(screen, g, s, 18, 286, 140, 22, "全装飾変形リセット", false, () -> { for (EditorV240.SlotData slot : p.slots) slot.transform.reset(); }); button(screen, g, s, 164, 286, 144, 22, "全装飾色を解除", false, () -> { for (EditorV240.SlotData slot : p.slots) slot.color = -1; });
        button(screen, g, s, 18, 316, 140, 22, "全アニメ固定ON", false, () -> { for (EditorV240.SlotData slot : p.slots) slot.fixed = true; for (EditorV240.CanvasData cd : p.canvases) cd.fixed = true; }); button(screen, g, s, 164, 316, 144, 22, "全アニメ固定OFF", false, () -> { for (EditorV240.SlotData slot : p.slots) slot.fixed = false; for (EditorV240.CanvasData cd : p.canvases) cd.fixed = false; });
        text(screen, g, "設定・旧プリセットは config/cosmeticarmorreworked/editor/", 18, 360, 0xFF9FB0CF);
        CosmerRioFeatures270.drawSettingsExtras(screen, g, p, s);
    }

    /**
     * Draws the target selector. With allowCanvas set and the canvas target chosen, only canvas
     * navigation is drawn and the method returns. Otherwise the slot row appears, shifted down 24
     * when the target toggle is shown, with the armor or hand choice, set arrows that wrap with
     * floorMod, and part or side buttons.
     */
    private static void drawTarget(Object screen, Object g, EditorV240.Profile p, State s, int x, int y, boolean allowCanvas) {
        if (allowCanvas) {
            button(screen, g, s, x, y, 64, 20, "装飾装備", !s.targetCanvas, () -> s.targetCanvas = false);
            button(screen, g, s, x + 68, y, 54, 20, "絵", s.targetCanvas, () -> s.targetCanvas = true);
            if (s.targetCanvas) {
                normalizeCanvas(p, s); button(screen, g, s, x + 132, y, 26, 20, "<", false, () -> s.canvasIndex = Math.floorMod(s.canvasIndex - 1, p.canvases.size())); text(screen, g, "絵" + (s.canvasIndex + 1) + "/" + p.canvases.size(), x + 164, y + 6, 0xFFFFFFFF); button(screen, g, s, x + 226, y, 26, 20, ">", false, () -> s.canvasIndex = Math.floorMod(s.canvasIndex + 1, p.canvases.size())); return;
            }
            y += 24;
        } else s.targetCanvas = false;
        button(screen, g, s, x, y, 42, 20, "防具", s.armorSelection, () -> s.armorSelection = true); button(screen, g, s, x + 46, y, 34, 20, "手", !s.armorSelection, () -> s.armorSelection = false);
        int setCount = s.armorSelection ? p.armorSets : p.handSets; int setIndex = s.armorSelection ? s.armorSet : s.handSet;
        // Set arrows wrap: with 3 armor sets, going left from set 0 gives set 2.
        button(screen, g, s, x + 84, y, 22, 20, "<", false, () -> { if (s.armorSelection) s.armorSet = Math.floorMod(s.armorSet - 1, p.armorSets); else s.handSet = Math.floorMod(s.handSet - 1, p.handSets); });
        text(screen, g, (setIndex + 1) + "/" + setCount, x + 110, y + 6, 0xFFFFFFFF);
        button(screen, g, s, x + 144, y, 22, 20, ">", false, () -> { if (s.armorSelection) s.armorSet = Math.floorMod(s.armorSet + 1, p.armorSets); else s.handSet = Math.floorMod(s.handSet + 1, p.handSets); });
        if (s.armorSelection) {
            String[] parts = {"足", "脚", "胴", "頭"};
            for (int i = 0; i < 4; i++) { int part = i; button(screen, g, s, x + 174 + i * 48, y, 44, 20, parts[i], s.armorPart == i, () -> s.armorPart = part); }
        } else {
            button(screen, g, s, x + 174, y, 82, 20, "メイン", s.handSide == 0, () -> s.handSide = 0); button(screen, g, s, x + 260, y, 82, 20, "オフ", s.handSide == 1, () -> s.handSide = 1);
        }
    }

    /**
     * One numeric row: label, minus, value box, plus. Minus and plus commit any typed value first,
     * then add ±step(field) times modifierMultiplier; for a rotation field with Ctrl held that is
     * ±50.
     */
    private static void valueRow(Object screen, Object g, State s, EditorV240.Profile p, String label, float value, int field, int x, int y, boolean canvas) {
        text(screen, g, label, x, y + 7, 0xFFE0E7F4);
        button(screen, g, s, x + 118, y, 36, 20, "－", false, () -> { finishEdit(screen, p, s, true); adjustValue(p, s, field, -step(field) * modifierMultiplier(screen), canvas); });
        // A row is in edit mode only when both the field index and the canvas flag match, since
        // slot rows and canvas rows reuse indexes 0–8.
        boolean editing = s.editField == field && s.editCanvas == canvas; boolean hover = inside(s.hoverX, s.hoverY, x + 158, y, 82, 20);
        fill(g, x + 158, y, x + 240, y + 20, editing ? 0xFF273B58 : hover ? 0xFF202A39 : 0xFF11141B); outline(g, x + 158, y, 82, 20, editing ? 0xFFAFC9FF : hover ? 0xFF8FA7CF : 0xFF4F596D); text(screen, g, editing ? (s.editText.isEmpty() ? "_" : s.editText + "_") : format(value), x + 164, y + 7, editing ? 0xFFFFFFFF : 0xFFEAF0FA);
        // Clicking the value box commits any open typed input, then starts typed input for this
        // field, pre-filled with its current value.
        s.hits.add(new Hit(x + 158, y, 82, 20, () -> { finishEdit(screen, p, s, true); beginEdit(s, field, canvas, currentValue(p, s, field, canvas)); }));
        button(screen, g, s, x + 244, y, 36, 20, "＋", false, () -> { finishEdit(screen, p, s, true); adjustValue(p, s, field, step(field) * modifierMultiplier(screen), canvas); });
    }

    /**
     * Small swatch and hex readout of the current pick, used on the paint page.
     */
    private static void drawMiniColor(Object screen, Object g, State s, int x, int y) {
        text(screen, g, "現在色", x, y, 0xFFFFFFFF); fill(g, x, y + 16, x + 96, y + 62, 0xFF11141B); fill(g, x + 7, y + 23, x + 89, y + 55, s.color); text(screen, g, String.format("#%08X", s.color), x, y + 70, 0xFFCDD8EC);
    }

    /**
     * The picker geometry must match beginColorPick and updateColorPick. The 220×150 square at
     * (18,112) shows saturation rising to the right (px/219) and brightness falling downward (1 −
     * py/149) for the current hue, drawn in 4-unit blocks. The hue bar at x 246 maps py/149 to
     * hue, and the 248-wide strip at y 278 shows alpha px/247 of the current color.
     */
    private static void drawColorPicker(Object screen, Object g, State s) {
        int x = 18, y = 112, w = 220, h = 150;
        for (int py = 0; py < h; py += 4) { float v = 1F - py / (float) (h - 1); for (int px = 0; px < w; px += 4) fill(g, x + px, y + py, x + Math.min(w, px + 4), y + Math.min(h, py + 4), hsv(s.hue, px / (float) (w - 1), v, 1F)); }
        for (int py = 0; py < h; py += 3) fill(g, 246, y + py, 266, y + Math.min(h, py + 3), hsv(py / (float) (h - 1), 1F, 1F, 1F));
        for (int px = 0; px < 248; px += 4) fill(g, x + px, 278, x + Math.min(248, px + 4), 296, hsv(s.hue, s.saturation, s.brightness, px / 247F));
        outline(g, x, y, w, h, 0xFF8B97B2); outline(g, 246, y, 20, h, 0xFF8B97B2); outline(g, x, 278, 248, 18, 0xFF8B97B2);
        text(screen, g, "彩度・明るさ", x, y - 12, 0xFFFFFFFF); text(screen, g, "色相", 246, y - 12, 0xFFFFFFFF); text(screen, g, "透明度", x, 302, 0xFFFFFFFF);
    }

    /**
     * Draws the preview box, clips the player render to its inner area, then draws the view
     * buttons below it. pollPreviewInput arms drags only above y 320, which keeps them clear of
     * these button rows.
     */
    private static void drawPreviewPanel(Object screen, Object g, EditorV240.Profile p, State s, Layout l) {
        boolean hover = inside(s.hoverX, s.hoverY, PREVIEW_X, PREVIEW_Y, PREVIEW_W, PREVIEW_H);
        text(screen, g, "リアルタイムプレビュー", PREVIEW_X + 12, 18, 0xFFFFFFFF);
        text(screen, g, "ボタン操作: 上下・左右回転 / 中央 / 縮小・拡大", PREVIEW_X + 12, 31, 0xFFBFD2F4);
        fill(g, PREVIEW_X, PREVIEW_Y, PREVIEW_X + PREVIEW_W, 378, hover ? 0xFF242B39 : 0xFF1D222D); outline(g, PREVIEW_X, PREVIEW_Y, PREVIEW_W, PREVIEW_H, hover ? 0xFFB8C9EA : 0xFF59657A);
        // Faint guides: a vertical line at x 518, the box centre where the player is drawn, and a
        // horizontal line at y 310, the render baseline.
        fill(g, 518, 60, 519, 336, 0x405A6A82); fill(g, PREVIEW_X + 12, 310, PREVIEW_X + PREVIEW_W - 12, 311, 0x405A6A82);
        // Scissor corners are converted to screen pixels with the layout because clipping works in
        // screen coordinates. Render scale is max(18, round(58 × layout scale × previewScale)),
        // with previewScale clamped to 0.15..2.5. At layout scale 1 and the default 0.62 that is
        // round(35.96) = 36. endScissor sits in finally so clipping is turned off even when the
        // render throws.
        beginScissor(g, l.ax(PREVIEW_X + 2), l.ay(50), l.ax(PREVIEW_X + PREVIEW_W - 2), l.ay(320)); try { renderPreview(screen, g, l.ax(PREVIEW_X + PREVIEW_W / 2.0), l.ay(310), Math.max(18, Math.round(58F * l.scale * clamp(s.previewScale, 0.15F, 2.5F))), s.previewYaw, s.previewPitch); } finally { endScissor(g); }
        // Pitch buttons move 6 and yaw buttons 8 per press, scaled by modifierMultiplier (Shift
        // 0.1×, Ctrl 10×). The centre button restores the onInit defaults. Each change is passed
        // to CosmerRioPreviewFix.capture.
        int py = 325; button(screen, g, s, PREVIEW_X + 7, py, 40, 20, "上を見る", false, () -> { s.previewPitch = clamp(s.previewPitch - modifierStep(screen, 6F), -45F, 45F); CosmerRioPreviewFix.capture(s); }); button(screen, g, s, PREVIEW_X + 50, py, 40, 20, "下を見る", false, () -> { s.previewPitch = clamp(s.previewPitch + modifierStep(screen, 6F), -45F, 45F); CosmerRioPreviewFix.capture(s); }); button(screen, g, s, PREVIEW_X + 93, py, 40, 20, "左回転", false, () -> { s.previewYaw = wrap(s.previewYaw - modifierStep(screen, 8F), -180F, 180F); CosmerRioPreviewFix.capture(s); }); button(screen, g, s, PREVIEW_X + 136, py, 40, 20, "右回転", false, () -> { s.previewYaw = wrap(s.previewYaw + modifierStep(screen, 8F), -180F, 180F); CosmerRioPreviewFix.capture(s); }); button(screen, g, s, PREVIEW_X + 179, py, 42, 20, "中央", false, () -> { s.previewYaw = 20F; s.previewPitch = 0F; s.previewScale = 0.62F; CosmerRioPreviewFix.capture(s); });
        // Zoom divides or multiplies by 1.12, or by 1.01 with Shift and 2.0 with Ctrl, through
        // modifierFactor. Example: 0.62 × 1.12 = 0.6944, or 1.24 with Ctrl. The result stays
        // within 0.15..2.5.
        int py2 = 349; button(screen, g, s, PREVIEW_X + 31, py2, 76, 20, "プレビュー縮小", false, () -> { s.previewScale = clamp(s.previewScale / modifierFactor(screen, 1.12F), 0.15F, 2.5F); CosmerRioPreviewFix.capture(s); }); button(screen, g, s, PREVIEW_X + 121, py2, 76, 20, "プレビュー拡大", false, () -> { s.previewScale = clamp(s.previewScale * modifierFactor(screen, 1.12F), 0.15F, 2.5F); CosmerRioPreviewFix.capture(s); });
        text(screen, g, modeName(s) + " / " + axisName(s), PREVIEW_X + 12, PREVIEW_Y + PREVIEW_H + 8, 0xFFFFD27A); text(screen, g, "ドラッグ不要：下の視点ボタンだけで操作できます", PREVIEW_X + 12, PREVIEW_Y + PREVIEW_H + 21, 0xFFBFD2F4);
    }

    /**
     * Runs every frame from render() and drives preview drags from polled button state, so
     * dragging does not depend on the screen's drag events alone. A button that is no longer down
     * ends its drag; a finished left drag is saved, a view rotation is not. A button held over the
     * draggable area arms a drag at the current point. drag() is called only when the pointer has
     * moved more than 0.001 from the last applied point.
     */
    private static void pollPreviewInput(Object screen, EditorV240.Profile p, State s, double rx, double ry) {
        try {
            Layout l = s.layout == null ? ensureLayout(screen, p, rx, ry) : s.layout; double mx = l.vx(rx), my = l.vy(ry);
            boolean left = mouseButtonDown(screen, 0), right = mouseButtonDown(screen, 1);
            if (!left && s.leftDrag) { s.leftDrag = false; setScreenDragging(screen, false); saveNow(screen); }
            if (!right && s.rightDrag) { s.rightDrag = false; setScreenDragging(screen, false); }
            // 下部の視点ボタン列を除いたプレビュー領域
            boolean inside = inside(mx, my, PREVIEW_X, PREVIEW_Y, PREVIEW_W, PREVIEW_H - 58);
            // PREVIEW_H − 58 is 272, so the draggable area ends at y 320, just above the first
            // button row at 325.
            if (!s.leftDrag && !s.rightDrag && inside) {
                if (left && s.tab == 0) { s.leftDrag = true; s.lastRawX = rx; s.lastRawY = ry; setScreenDragging(screen, true); }
                else if (right) { s.rightDrag = true; s.lastRawX = rx; s.lastRawY = ry; setScreenDragging(screen, true); }
            }
            if ((s.leftDrag && left) || (s.rightDrag && right)) if (Math.abs(rx - s.lastRawX) > 0.001D || Math.abs(ry - s.lastRawY) > 0.001D) drag(screen, rx, ry);
        } catch (Throwable ignored) {}
    }

    /**
     * Clipping is reached by reflection under either method name. If the call fails, it is skipped
     * and drawing goes on without clipping.
     */
    private static void beginScissor(Object g, int x1, int y1, int x2, int y2) { try { invoke(g, new String[] {"enableScissor", "m_280588_"}, x1, y1, x2, y2); } catch (Throwable ignored) {} }
    private static void endScissor(Object g) { try { invoke(g, new String[] {"disableScissor", "m_280618_"}); } catch (Throwable ignored) {} }
    /**
     * Example: base 8 gives 0.8 with Shift and 80 with Ctrl.
     */
    private static float modifierStep(Object screen, float base) { return base * modifierMultiplier(screen); }
    /**
     * uniformFactor(true) returns exactly 1.10F only when neither Shift alone nor Ctrl alone is
     * held, and then the caller's base is used. Otherwise the modifier's factor, 1.01 or 2.0,
     * replaces it.
     */
    private static float modifierFactor(Object screen, float base) { float dynamic = uniformFactor(screen, true); return dynamic == 1.10F ? base : dynamic; }
    /**
     * Reads the native window handle in two reflective steps, from the client object and then its
     * window, and asks GLFW whether the button is pressed (state 1). Any failure counts as not
     * pressed, which ends polled drags.
     */
    private static boolean mouseButtonDown(Object screen, int button) { try { Object win = invokeResult(invokeResult(minecraft(screen), new String[] {"getWindow", "m_91268_"}), new String[] {"getWindow", "m_85439_"}); if (!(win instanceof Number n)) return false; Method m = Class.forName("org.lwjgl.glfw.GLFW").getMethod("glfwGetMouseButton", long.class, int.class); return ((Number) m.invoke(null, n.longValue(), button)).intValue() == 1; } catch (Throwable ignored) { return false; } }

    /**
     * colorDrag records which picker part the press began on: 1 for the square, 2 for the hue bar,
     * 3 for the alpha strip. Later drag steps keep updating that part even when the pointer leaves
     * it, because drag() checks colorDrag, not the position.
     */
    private static boolean beginColorPick(State s, double mx, double my) {
        if (inside(mx, my, 18, 112, 220, 150)) s.colorDrag = 1; else if (inside(mx, my, 246, 112, 20, 150)) s.colorDrag = 2; else if (inside(mx, my, 18, 278, 248, 18)) s.colorDrag = 3; else return false; return true;
    }
    /**
     * Inverts the drawing formulas and clamps each result to 0..1. Example: the point (127.5,
     * 186.5) in the square gives saturation 109.5/219 = 0.5 and brightness 1 − 74.5/149 = 0.5. The
     * color is rebuilt from all four components on each call.
     */
    private static void updateColorPick(State s, double mx, double my) {
        if (s.colorDrag == 1) { s.saturation = clamp((float) ((mx - 18) / 219D), 0F, 1F); s.brightness = clamp(1F - (float) ((my - 112) / 149D), 0F, 1F); }
        else if (s.colorDrag == 2) s.hue = clamp((float) ((my - 112) / 149D), 0F, 1F); else if (s.colorDrag == 3) s.alpha = clamp((float) ((mx - 18) / 247D), 0F, 1F);
        s.color = hsv(s.hue, s.saturation, s.brightness, s.alpha);
    }

    /**
     * Maps the pointer to a grid cell, clamped to 0..15 so a drag past the edge paints the border
     * cell: mx 100 gives (100 − 18)/16 = 5.125, which is cell 5. The eyedropper and fill act once
     * and clear painting, so the rest of that drag does nothing. Pen and eraser draw a line from
     * the previous cell so fast moves leave no gaps.
     */
    private static void paintAt(Object screen, EditorV240.Profile p, State s, double mx, double my, boolean newStroke) {
        normalizeCanvas(p, s); int x = clamp((int) ((mx - 18D) / 16D), 0, 15), y = clamp((int) ((my - 102D) / 16D), 0, 15); EditorV240.CanvasData cd = p.canvases.get(s.canvasIndex);
        // Picking an empty, zero-alpha pixel leaves the current color unchanged.
        if (s.tool == 1) { int picked = cd.canvas.pixels[y * 16 + x]; if ((picked >>> 24) != 0) { s.color = picked; setHsv(s, picked); } s.painting = false; return; }
        if (s.tool == 2) { flood(cd.canvas.pixels, x, y, forceAlpha(s.color)); s.painting = false; saveNow(screen); return; }
        // The eraser writes 0 (empty). The pen writes the color, with alpha made opaque when it
        // was zero. lastCell feeds the next call's line.
        int color = s.tool == 3 ? 0 : forceAlpha(s.color); if (!newStroke && s.lastCellX >= 0) line(cd.canvas.pixels, s.lastCellX, s.lastCellY, x, y, color); else cd.canvas.pixels[y * 16 + x] = color; s.lastCellX = x; s.lastCellY = y; touch(screen, p);
    }

    /**
     * Turns a virtual-unit delta into a change on the selected axis. X follows horizontal motion,
     * Y follows upward motion (dy is negated because screen y grows downward), and Z follows
     * whichever of dx and dy is larger in magnitude. Move and size change by 0.01 per unit and
     * rotation by 1, times modifierMultiplier. Example: a 30-unit drag right in rotate mode on X
     * with Shift adds 30 × 1 × 0.1 = 3. Size fields pass through nz, which keeps them off zero.
     */
    private static boolean applyDrag(Object screen, EditorV240.Profile p, State s, float dx, float dy) {
        float delta = s.axis == 0 ? dx : s.axis == 1 ? -dy : (Math.abs(dx) > Math.abs(dy) ? dx : dy); delta *= (s.mode == 0 ? 0.010F : s.mode == 1 ? 1.0F : 0.010F) * modifierMultiplier(screen);
        // With snap on, the delta is rounded to multiples of 0.05 (move, size) or 5 (rotation),
        // and a delta that rounds to zero changes nothing and returns false. Example: a 3-pixel
        // move gives 0.03, which rounds to 0.05; a 2-pixel move gives 0.02, which rounds to 0.
        if (s.snap) { float snap = s.mode == 0 ? 0.05F : s.mode == 1 ? 5F : 0.05F; delta = Math.round(delta / snap) * snap; if (delta == 0F) return false; }
        if (s.targetCanvas) {
            normalizeCanvas(p, s); EditorV240.CanvasData cd = p.canvases.get(s.canvasIndex);
            if (s.mode == 0) { if (s.axis == 0) cd.canvas.x += delta; else if (s.axis == 1) cd.canvas.y += delta; else cd.canvas.z += delta; }
            else if (s.mode == 1) { if (s.axis == 0) cd.canvas.rx += delta; else if (s.axis == 1) cd.canvas.ry += delta; else cd.canvas.rz += delta; }
            else if (s.axis == 0) cd.sx = nz(cd.sx + delta); else if (s.axis == 1) cd.sy = nz(cd.sy + delta); else cd.sz = nz(cd.sz + delta);
        } else {
            CosmeticEditorData.Transform t = selectedSlot(p, s).transform;
            if (s.mode == 0) { if (s.axis == 0) t.x += delta; else if (s.axis == 1) t.y += delta; else t.z += delta; }
            else if (s.mode == 1) { if (s.axis == 0) t.rx += delta; else if (s.axis == 1) t.ry += delta; else t.rz += delta; }
            else if (s.axis == 0) t.sx = nz(t.sx + delta); else if (s.axis == 1) t.sy = nz(t.sy + delta); else t.sz = nz(t.sz + delta);
        }
        return true;
    }

    /**
     * Applies step changes from the minus and plus buttons. A non-finite delta is dropped.
     * Positions and rotations go through finite(), which keeps them within ±1,000,000, and sizes
     * through nz(), which also keeps them off zero. Example: size 0.05 minus a 0.05 step gives 0,
     * which is stored as 0.0001.
     */
    private static void adjustValue(EditorV240.Profile p, State s, int field, float delta, boolean canvas) {
        if (!Float.isFinite(delta)) return;
        if (canvas) { normalizeCanvas(p, s); EditorV240.CanvasData cd = p.canvases.get(s.canvasIndex); switch (field) { case 0 -> cd.canvas.x = finite(cd.canvas.x + delta); case 1 -> cd.canvas.y = finite(cd.canvas.y + delta); case 2 -> cd.canvas.z = finite(cd.canvas.z + delta); case 3 -> cd.canvas.rx = finite(cd.canvas.rx + delta); case 4 -> cd.canvas.ry = finite(cd.canvas.ry + delta); case 5 -> cd.canvas.rz = finite(cd.canvas.rz + delta); case 6 -> cd.sx = nz(cd.sx + delta); case 7 -> cd.sy = nz(cd.sy + delta); case 8 -> cd.sz = nz(cd.sz + delta); } }
        else { CosmeticEditorData.Transform t = selectedSlot(p, s).transform; switch (field) { case 0 -> t.x = finite(t.x + delta); case 1 -> t.y = finite(t.y + delta); case 2 -> t.z = finite(t.z + delta); case 3 -> t.rx = finite(t.rx + delta); case 4 -> t.ry = finite(t.ry + delta); case 5 -> t.rz = finite(t.rz + delta); case 6 -> t.sx = nz(t.sx + delta); case 7 -> t.sy = nz(t.sy + delta); case 8 -> t.sz = nz(t.sz + delta); } }
    }
    /**
     * Multiplies all three sizes by one factor so their proportions hold. Ctrl-shrink halves them
     * (factor 1/2.0).
     */
    private static void scaleTransformUniform(CosmeticEditorData.Transform t, float factor) { t.sx = nz(t.sx * factor); t.sy = nz(t.sy * factor); t.sz = nz(t.sz * factor); }
    private static void scaleCanvasUniform(EditorV240.CanvasData cd, float factor) { cd.sx = nz(cd.sx * factor); cd.sy = nz(cd.sy * factor); cd.sz = nz(cd.sz * factor); }
    /**
     * Base steps by field group: positions (0–2) and sizes (6–8) move by 0.05, and rotations (3–5)
     * by 5.
     */
    private static float step(int field) { return field < 3 ? 0.05F : field < 6 ? 5F : 0.05F; }
    /**
     * Starts typed input for a field, pre-filling the text with the field's current value.
     */
    private static void beginEdit(State s, int field, boolean canvas, float value) { s.editField = field; s.editCanvas = canvas; s.editText = inputFormat(value); s.status = "数値を入力して Enter で確定"; }
    /**
     * Ends typed input, and with apply set, parses and writes the text. Empty text and a lone +, -
     * or . are ignored. Text that Float.parseFloat rejects, such as 1e or --, sets an error
     * status. A finite number is stored through setValue and synced with touch, while a value such
     * as 1e39, which parses to infinity, is refused. Input mode is cleared in each of these cases,
     * cancel included.
     */
    private static void finishEdit(Object screen, EditorV240.Profile p, State s, boolean apply) {
        if (s.editField < 0) return;
        try { if (apply) { String t = s.editText == null ? "" : s.editText.trim(); if (!t.isEmpty() && !t.equals("+") && !t.equals("-") && !t.equals(".")) { float v = Float.parseFloat(t); if (Float.isFinite(v)) { setValue(p, s, s.editField, s.editCanvas, v); touch(screen, p); s.status = "数値を反映: " + format(v); } else s.status = "有限の数値を入力してください"; } } }
        catch (NumberFormatException t) { s.status = "数値形式が正しくありません"; }
        s.editField = -1; s.editText = "";
    }
    /**
     * Reads the live value of field 0–8 on the slot or canvas target. Field 8 and any unknown
     * index fall through to the last size.
     */
    private static float currentValue(EditorV240.Profile p, State s, int field, boolean canvas) {
        if (canvas) { normalizeCanvas(p, s); EditorV240.CanvasData cd = p.canvases.get(s.canvasIndex); return switch (field) { case 0 -> cd.canvas.x; case 1 -> cd.canvas.y; case 2 -> cd.canvas.z; case 3 -> cd.canvas.rx; case 4 -> cd.canvas.ry; case 5 -> cd.canvas.rz; case 6 -> cd.sx; case 7 -> cd.sy; default -> cd.sz; }; }
        CosmeticEditorData.Transform t = selectedSlot(p, s).transform; return switch (field) { case 0 -> t.x; case 1 -> t.y; case 2 -> t.z; case 3 -> t.rx; case 4 -> t.ry; case 5 -> t.rz; case 6 -> t.sx; case 7 -> t.sy; default -> t.sz; };
    }
    /**
     * Writes a typed value: sizes (6–8) go through nz and the rest through finite, so NaN,
     * infinities and near-zero sizes are replaced by their stored limits.
     */
    private static void setValue(EditorV240.Profile p, State s, int field, boolean canvas, float value) {
        float v = field >= 6 ? nz(value) : finite(value);
        if (canvas) { normalizeCanvas(p, s); EditorV240.CanvasData cd = p.canvases.get(s.canvasIndex); switch (field) { case 0 -> cd.canvas.x = v; case 1 -> cd.canvas.y = v; case 2 -> cd.canvas.z = v; case 3 -> cd.canvas.rx = v; case 4 -> cd.canvas.ry = v; case 5 -> cd.canvas.rz = v; case 6 -> cd.sx = v; case 7 -> cd.sy = v; case 8 -> cd.sz = v; } }
        else { CosmeticEditorData.Transform t = selectedSlot(p, s).transform; switch (field) { case 0 -> t.x = v; case 1 -> t.y = v; case 2 -> t.z = v; case 3 -> t.rx = v; case 4 -> t.ry = v; case 5 -> t.rz = v; case 6 -> t.sx = v; case 7 -> t.sy = v; case 8 -> t.sz = v; } }
    }

    /**
     * GLFW key codes 340 and 344 are the two Shift keys, and 341 and 345 the two Control keys.
     * Shift alone gives 0.1× and Control alone 10×; both or neither give 1×.
     */
    private static float modifierMultiplier(Object screen) { boolean shift = keyDown(screen, 340) || keyDown(screen, 344), ctrl = keyDown(screen, 341) || keyDown(screen, 345); if (shift && !ctrl) return 0.10F; if (ctrl && !shift) return 10F; return 1F; }
    /**
     * Factor for the uniform size buttons: 1.10 by default, 1.01 with Shift alone, 2.0 with
     * Control alone. Shrinking uses the reciprocal, so Control-shrink on size 1 gives 0.5.
     */
    private static float uniformFactor(Object screen, boolean grow) { boolean shift = keyDown(screen, 340) || keyDown(screen, 344), ctrl = keyDown(screen, 341) || keyDown(screen, 345); float factor = shift && !ctrl ? 1.01F : ctrl && !shift ? 2.00F : 1.10F; return grow ? factor : 1F / factor; }
    /**
     * Asks GLFW for a key state through the window handle. State 1 (pressed) or 2 (repeating)
     * counts as down, and any failure along the way counts as up.
     */
    private static boolean keyDown(Object screen, int key) { try { Object mc = findField(screen.getClass(), "f_96541_").get(screen); if (mc == null) return false; Object win = invokeResult(mc, new String[] {"getWindow", "m_91268_"}); if (win == null) return false; Object id = invokeResult(win, new String[] {"getWindow", "m_85439_"}); if (!(id instanceof Number n)) return false; Method m = Class.forName("org.lwjgl.glfw.GLFW").getMethod("glfwGetKey", long.class, int.class); int state = ((Number) m.invoke(null, n.longValue(), key)).intValue(); return state == 1 || state == 2; } catch (Throwable ignored) { return false; } }

    /**
     * Draws a button and registers its Hit. Active styling takes precedence over hover. The
     * registered action commits any open typed value first, so clicking any button ends typed
     * input with the text applied. The label sits 5 units in, at y + max(5, (h − 8)/2): 6 for h 20
     * and 5 for h 18.
     */
    private static void button(Object screen, Object g, State s, int x, int y, int w, int h, String text, boolean active, Runnable action) {
        boolean hover = inside(s.hoverX, s.hoverY, x, y, w, h); int fill = active ? 0xFF516A9A : hover ? 0xFF46546B : 0xFF343B4A, edge = active ? 0xFFAFC9FF : hover ? 0xFFB8C9EA : 0xFF667189; fill(g, x, y, x + w, y + h, fill); outline(g, x, y, w, h, edge); int tx = x + 5, ty = y + Math.max(5, (h - 8) / 2); text(screen, g, text, tx, ty, hover ? 0xFFFFFFFF : 0xFFF2F5FA); s.hits.add(new Hit(x, y, w, h, () -> { try { finishEdit(screen, profile(screen), s, true); } catch (Throwable ignored) {} action.run(); }));
    }
    /**
     * Draws four one-unit strips along the inside edges of the w×h rectangle, so the outline
     * covers x..x+w−1 and y..y+h−1.
     */
    private static void outline(Object g, int x, int y, int w, int h, int color) { fill(g, x, y, x + w, y + 1, color); fill(g, x, y + h - 1, x + w, y + h, color); fill(g, x, y, x + 1, y + h, color); fill(g, x + w - 1, y, x + w, y + h, color); }

    /**
     * Gets the editing profile from EditorV240 for this screen's owner. If that throws, the error
     * is logged and a per-screen temporary profile is returned instead; it is created on the first
     * failure and reused afterwards.
     */
    private static EditorV240.Profile profile(Object screen) throws Exception {
        try { if (M_PROFILE == null) { M_PROFILE = EditorV240.class.getDeclaredMethod("profile", UUID.class, CosmeticEditorData.class); M_PROFILE.setAccessible(true); } UUID owner = owner(screen); CosmeticEditorData data = CosmeticEditorData.local(owner); return (EditorV240.Profile) M_PROFILE.invoke(null, owner, data); }
        catch (Throwable t) { System.err.println("[CosmerRio] profile load failed; using temporary defaults"); t.printStackTrace(System.err); EditorV240.Profile p = FALLBACK_PROFILES.get(screen); if (p == null) { p = new EditorV240.Profile(owner(screen)); FALLBACK_PROFILES.put(screen, p); } return p; }
    }
    /**
     * Pushes the profile into the owner's CosmeticEditorData through EditorV240's
     * syncLegacyFromProfile and marks it dirty. It writes nothing to disk and swallows every
     * failure, so drag and paint steps call it freely.
     */
    private static void touch(Object screen, EditorV240.Profile p) { try { CosmeticEditorData data = CosmeticEditorData.local(owner(screen)); if (M_SYNC_LEGACY == null) { M_SYNC_LEGACY = EditorV240.class.getDeclaredMethod("syncLegacyFromProfile", EditorV240.Profile.class, CosmeticEditorData.class); M_SYNC_LEGACY.setAccessible(true); } M_SYNC_LEGACY.invoke(null, p, data); data.markDirty(); } catch (Throwable ignored) {} }
    /**
     * Full save: touch, then EditorV240's saveProfile, then the local data's saveLocal, then
     * CosmeticEditorRuntime.syncLocal, in that order. The first failure stops the chain and is
     * shown in the status line.
     */
    private static void saveNow(Object screen) { try { EditorV240.Profile p = profile(screen); touch(screen, p); if (M_SAVE_PROFILE == null) { M_SAVE_PROFILE = EditorV240.class.getDeclaredMethod("saveProfile", EditorV240.Profile.class); M_SAVE_PROFILE.setAccessible(true); } M_SAVE_PROFILE.invoke(null, p); CosmeticEditorData.local(owner(screen)).saveLocal(); CosmeticEditorRuntime.syncLocal(owner(screen)); } catch (Throwable t) { state(screen).status = "保存エラー: " + shortError(t); } }
    /**
     * A failure yields an empty list. The preset page then shows no entries, and load, delete and
     * rename treat it as nothing selected.
     */
    @SuppressWarnings("unchecked") private static List<String> presetNames() { try { if (M_PRESET_NAMES == null) { M_PRESET_NAMES = EditorV240.class.getDeclaredMethod("presetNames"); M_PRESET_NAMES.setAccessible(true); } return (List<String>) M_PRESET_NAMES.invoke(null); } catch (Throwable t) { return new ArrayList<>(); } }
    /**
     * Refuses blank names, then saves the current profile under the trimmed name. The
     * CosmerRioFeatures270 hook runs after the attempt whether it succeeded or failed, but not for
     * a blank name.
     */
    private static void savePreset(Object screen, String name) { State s = state(screen); if (name == null || name.trim().isEmpty()) { s.status = "プリセット名を入力してください"; return; } try { if (M_SAVE_PRESET == null) { M_SAVE_PRESET = EditorV240.class.getDeclaredMethod("savePreset", EditorV240.Profile.class, String.class); M_SAVE_PRESET.setAccessible(true); } M_SAVE_PRESET.invoke(null, profile(screen), name.trim()); s.status = "保存: " + name.trim(); } catch (Throwable t) { s.status = "プリセット保存失敗: " + shortError(t); } CosmerRioFeatures270.savePresetItems(screen, name); }
    /**
     * presetIndex is checked against a freshly read name list. The chosen preset is loaded into
     * the profile being edited and saved at once. The follow-up hook is skipped when nothing valid
     * is selected.
     */
    private static void loadSelectedPreset(Object screen) { State s = state(screen); List<String> names = presetNames(); if (names.isEmpty() || s.presetIndex < 0 || s.presetIndex >= names.size()) { s.status = "呼び出すプリセットを選択"; return; } try { if (M_LOAD_PRESET == null) { M_LOAD_PRESET = EditorV240.class.getDeclaredMethod("loadPresetInto", EditorV240.Profile.class, String.class); M_LOAD_PRESET.setAccessible(true); } M_LOAD_PRESET.invoke(null, profile(screen), names.get(s.presetIndex)); saveNow(screen); s.status = "呼び出し: " + names.get(s.presetIndex); } catch (Throwable t) { s.status = "呼び出し失敗: " + shortError(t); } CosmerRioFeatures270.loadPresetItems(screen); }
    /**
     * The prepare hook runs before the selection check, and the finish hook runs only when the
     * check passes. After a delete the selection moves back one entry, but not below 0.
     */
    private static void deleteSelectedPreset(Object screen) { CosmerRioFeatures270.preparePresetDelete(screen); State s = state(screen); List<String> names = presetNames(); if (names.isEmpty() || s.presetIndex < 0 || s.presetIndex >= names.size()) { s.status = "削除するプリセットを選択"; return; } String name = names.get(s.presetIndex); try { if (M_DELETE_PRESET == null) { M_DELETE_PRESET = EditorV240.class.getDeclaredMethod("deletePreset", String.class); M_DELETE_PRESET.setAccessible(true); } M_DELETE_PRESET.invoke(null, name); s.presetIndex = Math.max(0, s.presetIndex - 1); s.status = "削除: " + name; } catch (Throwable t) { s.status = "削除失敗: " + shortError(t); } CosmerRioFeatures270.finishPresetDelete(screen); }
    /**
     * The old preset is loaded into a scratch profile, so the profile being edited stays as it is,
     * and saved under the new name; only then is the old name deleted (unless both names are one
     * file), so a failed save leaves the old preset in place. Loading also writes the owner's
     * profile file; the save that follows every button writes the edited profile back.
     */
    private static void renameSelectedPreset(Object screen) { CosmerRioFeatures270.preparePresetRename(screen); State s = state(screen); List<String> names = presetNames(); if (names.isEmpty() || s.presetIndex < 0 || s.presetIndex >= names.size() || s.presetName.trim().isEmpty()) { s.status = "対象と新しい名前を指定"; return; } String oldName = names.get(s.presetIndex), newName = s.presetName.trim(); try { if (M_LOAD_PRESET == null) { M_LOAD_PRESET = EditorV240.class.getDeclaredMethod("loadPresetInto", EditorV240.Profile.class, String.class); M_LOAD_PRESET.setAccessible(true); } if (M_SAVE_PRESET == null) { M_SAVE_PRESET = EditorV240.class.getDeclaredMethod("savePreset", EditorV240.Profile.class, String.class); M_SAVE_PRESET.setAccessible(true); } if (M_DELETE_PRESET == null) { M_DELETE_PRESET = EditorV240.class.getDeclaredMethod("deletePreset", String.class); M_DELETE_PRESET.setAccessible(true); } EditorV240.Profile p = new EditorV240.Profile(owner(screen)); M_LOAD_PRESET.invoke(null, p, oldName); M_SAVE_PRESET.invoke(null, p, newName); if (!EditorV240.sanitize(oldName).equals(EditorV240.sanitize(newName))) M_DELETE_PRESET.invoke(null, oldName); s.status = "改名: " + oldName + " → " + newName; } catch (Throwable t) { s.status = "改名失敗: " + shortError(t); } CosmerRioFeatures270.finishPresetRename(screen); }

    /**
     * Each index is clamped before EditorV240 turns set and part or side into a slot index, and
     * the result is clamped again to the slots array. A stale selection left after set counts
     * shrink therefore still picks a slot within range.
     */
    private static EditorV240.SlotData selectedSlot(EditorV240.Profile p, State s) { int idx = s.armorSelection ? EditorV240.armorIndex(clamp(s.armorSet, 0, p.armorSets - 1), clamp(s.armorPart, 0, 3)) : EditorV240.handIndex(clamp(s.handSet, 0, p.handSets - 1), clamp(s.handSide, 0, 1)); return p.slots[clamp(idx, 0, p.slots.length - 1)]; }
    /**
     * Ensures at least one canvas exists and wraps canvasIndex into range, so −1 becomes the last
     * index and an index equal to the size becomes 0.
     */
    private static void normalizeCanvas(EditorV240.Profile p, State s) { if (p.canvases.isEmpty()) p.canvases.add(new EditorV240.CanvasData()); s.canvasIndex = Math.floorMod(s.canvasIndex, p.canvases.size()); }
    /**
     * The copy is taken value by value into a new SlotData rather than keeping a reference to the
     * source.
     */
    private static EditorV240.SlotData copySlot(EditorV240.SlotData src) { EditorV240.SlotData d = new EditorV240.SlotData(); copySlotInto(d, src); return d; }
    private static void copySlotInto(EditorV240.SlotData d, EditorV240.SlotData s) { copyTransform(d.transform, s.transform); d.fixed = s.fixed; d.color = s.color; }
    private static void copyTransform(CosmeticEditorData.Transform d, CosmeticEditorData.Transform s) { d.anchor = s.anchor; d.x = s.x; d.y = s.y; d.z = s.z; d.rx = s.rx; d.ry = s.ry; d.rz = s.rz; d.sx = s.sx; d.sy = s.sy; d.sz = s.sz; d.visible = s.visible; }
    private static EditorV240.CanvasData copyCanvas(EditorV240.CanvasData src) { EditorV240.CanvasData d = new EditorV240.CanvasData(); copyCanvasInto(d, src); return d; }
    /**
     * Pixels are copied up to the shorter array's length. Placement, scale, visibility, the three
     * sizes and the pin flag are copied as well.
     */
    private static void copyCanvasInto(EditorV240.CanvasData d, EditorV240.CanvasData s) { d.canvas.anchor = s.canvas.anchor; d.canvas.x = s.canvas.x; d.canvas.y = s.canvas.y; d.canvas.z = s.canvas.z; d.canvas.rx = s.canvas.rx; d.canvas.ry = s.canvas.ry; d.canvas.rz = s.canvas.rz; d.canvas.scale = s.canvas.scale; d.canvas.visible = s.canvas.visible; System.arraycopy(s.canvas.pixels, 0, d.canvas.pixels, 0, Math.min(s.canvas.pixels.length, d.canvas.pixels.length)); d.sx = s.sx; d.sy = s.sy; d.sz = s.sz; d.fixed = s.fixed; }
    /**
     * Resets anchor, position and rotation to 0, every scale to 1 and visibility to on; pixels and
     * the pin flag are kept.
     */
    private static void resetCanvasTransform(EditorV240.CanvasData cd) { cd.canvas.anchor = 0; cd.canvas.x = cd.canvas.y = cd.canvas.z = 0F; cd.canvas.rx = cd.canvas.ry = cd.canvas.rz = 0F; cd.canvas.scale = cd.sx = cd.sy = cd.sz = 1F; cd.canvas.visible = true; }

    /**
     * The virtual-to-screen scale is the UI scale clamped to 0.5..1.5, reduced if needed so
     * 640×430 fits with margins of 8 each side across and 4 each side down, and never below 0.25.
     * Content starts at x 8 and is centred vertically, with the top at least 4. Example: a 480×270
     * screen at UI scale 1 gives min(1, 464/640 = 0.725, 262/430 ≈ 0.609) ≈ 0.609, with the top at
     * 4.
     */
    private static Layout layout(Object screen, EditorV240.Profile p, double mx, double my) { float scale = Math.max(0.25F, Math.min(clamp(p.uiScale, 0.5F, 1.5F), Math.min((width(screen) - 16F) / BASE_W, (height(screen) - 8F) / BASE_H))); double ox = 8, oy = Math.max(4, (height(screen) - BASE_H * scale) * 0.5D); return new Layout(scale, ox, oy); }
    /**
     * Input handlers reuse the latest frame's layout, so clicks map through the same transform the
     * buttons were drawn with. A new one is built only when no frame has set one yet.
     */
    private static Layout ensureLayout(Object screen, EditorV240.Profile p, double mx, double my) { State s = state(screen); if (s.layout == null) s.layout = layout(screen, p, mx, my); return s.layout; }
    private static void pushUi(Object screen, Layout l) {}
    private static void popUi(Object screen) {}
    private static Object guiPose(Object screen) { return null; }
    /**
     * While a frame is drawing, virtual rectangles are scaled through ACTIVE_LAYOUT; outside a
     * frame, coordinates pass through unchanged.
     */
    private static void fill(Object g, int x1, int y1, int x2, int y2, int color) { Layout l = ACTIVE_LAYOUT.get(); if (l != null) rawFillDirect(g, l.ax(x1), l.ay(y1), l.ax(x2), l.ay(y2), color); else rawFillDirect(g, x1, y1, x2, y2, color); }
    /**
     * EditorV240's rawFill does the drawing. A failure is logged and that rectangle is skipped.
     */
    private static void rawFillDirect(Object g, int x1, int y1, int x2, int y2, int color) { try { if (M_RAW_FILL == null) { M_RAW_FILL = EditorV240.class.getDeclaredMethod("rawFill", Object.class, int.class, int.class, int.class, int.class, int.class); M_RAW_FILL.setAccessible(true); } M_RAW_FILL.invoke(null, g, x1, y1, x2, y2, color); } catch (Throwable t) { System.err.println("[CosmerRio] fill failed: " + shortError(t)); } }
    /**
     * Text positions are scaled the same way as fill(); the font size itself is left to
     * EditorV240's text.
     */
    private static void text(Object screen, Object g, String text, int x, int y, int color) { Layout l = ACTIVE_LAYOUT.get(); rawTextDirect(screen, g, text, l == null ? x : l.ax(x), l == null ? y : l.ay(y), color); }
    private static void rawTextDirect(Object screen, Object g, String text, int x, int y, int color) { try { if (M_TEXT == null) { M_TEXT = EditorV240.class.getDeclaredMethod("text", Object.class, Object.class, String.class, int.class, int.class, int.class); M_TEXT.setAccessible(true); } M_TEXT.invoke(null, screen, g, text, x, y, color); } catch (Throwable t) { System.err.println("[CosmerRio] text failed: " + shortError(t)); } }

    private static void enableLiveView(Object screen, State s) {
        try { Object mc = minecraft(screen); Object options = options(mc); if (options != null) { s.previousCamera = getCameraType(options); Object third = cameraConstant(s.previousCamera, "THIRD_PERSON_BACK"); if (third == null) { try { third = enumConstant(Class.forName("net.minecraft.client.CameraType"), "THIRD_PERSON_BACK"); } catch (Throwable ignored) {} } if (third != null) { setCameraType(options, third); s.cameraChanged = true; } } Object player = localPlayer(mc); if (player != null) { s.viewYaw = readFloat(player, new String[] {"getYRot", "m_146908_"}, new String[] {"f_20883_", "yRot"}, 0F); s.viewPitch = readFloat(player, new String[] {"getXRot", "m_146909_"}, new String[] {"f_19860_", "xRot"}, 0F); } } catch (Throwable t) { s.status = "三人称表示の開始失敗: " + shortError(t); }
    }
    private static void restoreLiveView(Object screen, State s) { if (!s.cameraChanged || s.previousCamera == null) return; try { Object options = options(minecraft(screen)); if (options != null) setCameraType(options, s.previousCamera); } catch (Throwable ignored) {} finally { s.cameraChanged = false; } }
    private static void rotateLiveView(Object screen, State s, float yawDelta, float pitchDelta) { s.viewYaw = wrap(s.viewYaw + yawDelta * 0.65F, -180F, 180F); s.viewPitch = clamp(s.viewPitch - pitchDelta * 0.45F, -80F, 80F); try { Object player = localPlayer(minecraft(screen)); if (player == null) return; invokeOptional(player, new String[] {"setYRot", "m_146922_"}, s.viewYaw); invokeOptional(player, new String[] {"setXRot", "m_146926_"}, s.viewPitch); invokeOptional(player, new String[] {"setYHeadRot", "m_5616_"}, s.viewYaw); setFloatAny(player, s.viewYaw, "f_20883_", "yRot"); setFloatAny(player, s.viewPitch, "f_19860_", "xRot"); } catch (Throwable ignored) {} }
    /**
     * Reads the f_96541_ field from the screen's class chain. keyDown and closeScreen read the
     * same field directly.
     */
    private static Object minecraft(Object screen) throws Exception { return findField(screen.getClass(), "f_96541_").get(screen); }
    private static Object options(Object mc) { if (mc == null) return null; for (String name : new String[] {"f_91066_", "options"}) { try { Object v = findField(mc.getClass(), name).get(mc); if (v != null) return v; } catch (Throwable ignored) {} } return null; }
    private static Object localPlayer(Object mc) { if (mc == null) return null; for (String name : new String[] {"f_91074_", "player"}) { try { Object v = findField(mc.getClass(), name).get(mc); if (v != null) return v; } catch (Throwable ignored) {} } return null; }
    private static Object getCameraType(Object options) { if (options == null) return null; for (Method m : options.getClass().getMethods()) if (m.getParameterCount() == 0 && m.getReturnType().isEnum() && enumConstant(m.getReturnType(), "THIRD_PERSON_BACK") != null) { try { m.setAccessible(true); return m.invoke(options); } catch (Throwable ignored) {} } for (Method m : options.getClass().getDeclaredMethods()) if (m.getParameterCount() == 0 && m.getReturnType().isEnum() && enumConstant(m.getReturnType(), "THIRD_PERSON_BACK") != null) { try { m.setAccessible(true); return m.invoke(options); } catch (Throwable ignored) {} } return null; }
    private static Object cameraConstant(Object prototype, String name) { return prototype == null ? null : enumConstant(prototype.getClass(), name); }
    private static Object enumConstant(Class<?> cls, String name) { if (cls == null || !cls.isEnum()) return null; Object[] values = cls.getEnumConstants(); if (values == null) return null; for (Object value : values) { String actual = value instanceof Enum<?> e ? e.name() : String.valueOf(value); if (actual.equals(name) || String.valueOf(value).contains(name)) return value; } return null; }
    private static void setCameraType(Object options, Object type) { if (options == null || type == null) return; for (Method m : options.getClass().getMethods()) if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isAssignableFrom(type.getClass())) { String n = m.getName(); if (n.equals("setCameraType") || n.equals("m_92186_") || n.toLowerCase().contains("camera")) { try { m.setAccessible(true); m.invoke(options, type); return; } catch (Throwable ignored) {} } } for (Method m : options.getClass().getDeclaredMethods()) if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isAssignableFrom(type.getClass())) { try { m.setAccessible(true); m.invoke(options, type); return; } catch (Throwable ignored) {} }
    }
    private static void invokeOptional(Object target, String[] names, float value) { if (target == null) return; try { invoke(target, names, value); } catch (Throwable ignored) {} }
    private static float readFloat(Object target, String[] methods, String[] fields, float fallback) { if (target == null) return fallback; try { Object v = invokeResult(target, methods); if (v instanceof Number n) return n.floatValue(); } catch (Throwable ignored) {} for (String name : fields) { try { Field f = findField(target.getClass(), name); if (f.getType() == float.class) return f.getFloat(target); } catch (Throwable ignored) {} } return fallback; }
    private static void setFloatAny(Object target, float value, String... names) { if (target == null) return; for (String name : names) { try { Field f = findField(target.getClass(), name); if (f.getType() == float.class) { f.setFloat(target, value); return; } } catch (Throwable ignored) {} } }

    /**
     * Delegates to EditorV240's renderPlayerPreview with a position and scale in screen pixels. A
     * failure is shown in the status line and logged.
     */
    private static void renderPreview(Object screen, Object g, int x, int y, int scale, float yaw, float pitch) {
        try {
            if (M_RENDER_PREVIEW == null) { M_RENDER_PREVIEW = EditorV240.class.getDeclaredMethod("renderPlayerPreview", Object.class, int.class, int.class, int.class, float.class, float.class); M_RENDER_PREVIEW.setAccessible(true); }
            M_RENDER_PREVIEW.invoke(null, g, x, y, scale, yaw, pitch);
        } catch (Throwable t) { state(screen).status = "プレビュー描画失敗: " + shortError(t); System.err.println("[CosmerRio] preview render failed: " + shortError(t)); }
    }

    /**
     * Reads the screen's owner field, searched up the class chain. profile, touch and saveNow all
     * depend on it.
     */
    private static UUID owner(Object screen) throws Exception { return (UUID) findField(screen.getClass(), "owner").get(screen); }
    /**
     * width and height try their names in order. If none can be read the size is 0, which drives
     * layout() down to its 0.25 floor.
     */
    private static int width(Object screen) { return intField(screen, "f_96543_", "width"); }
    private static int height(Object screen) { return intField(screen, "f_96544_", "height"); }
    private static int intField(Object obj, String... names) { for (String n : names) { try { return findField(obj.getClass(), n).getInt(obj); } catch (Throwable ignored) {} } return 0; }
    /**
     * Searches declared fields from the class up through its superclasses, so private fields of a
     * parent class are found. It throws only after the whole chain is exhausted.
     */
    private static Field findField(Class<?> cls, String name) throws Exception { Class<?> c = cls; while (c != null) { try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; } catch (NoSuchFieldException ignored) { c = c.getSuperclass(); } } throw new NoSuchFieldException(name); }
    /**
     * Sets the screen's f_96542_ flag while a drag is active and clears it when the drag ends;
     * failures are ignored.
     */
    private static void setScreenDragging(Object screen, boolean dragging) { try { findField(screen.getClass(), "f_96542_").setBoolean(screen, dragging); } catch (Throwable ignored) {} }
    /**
     * Calls the screen's own close method first, then sets the client's screen to null. The
     * argument is wrapped as new Object[] {null} because a bare null for a varargs parameter would
     * pass a null array instead of one null argument.
     */
    private static void closeScreen(Object screen) { try { invoke(screen, new String[] {"onClose", "m_7379_"}); } catch (Throwable ignored) {} try { Object mc = findField(screen.getClass(), "f_96541_").get(screen); if (mc != null) invoke(mc, new String[] {"setScreen", "m_91152_"}, new Object[] {null}); } catch (Throwable ignored) {} }
    private static Object invokeResult(Object target, String[] names, Object... args) throws Exception { return findMethod(target.getClass(), names, args).invoke(target, args); }
    private static void invoke(Object target, String[] names, Object... args) throws Exception { findMethod(target.getClass(), names, args).invoke(target, args); }
    /**
     * Matches a method by any of the given names and by argument count. Each non-null argument
     * must be an instance of its parameter type, boxed for primitives, while a null argument fits
     * any parameter. The first match, searching the class and then its superclasses, is made
     * accessible and returned.
     */
    private static Method findMethod(Class<?> cls, String[] names, Object[] args) throws Exception { for (Class<?> c = cls; c != null; c = c.getSuperclass()) for (Method m : c.getDeclaredMethods()) { boolean nameMatches = false; for (String n : names) if (m.getName().equals(n)) { nameMatches = true; break; } if (!nameMatches || m.getParameterCount() != args.length) continue; Class<?>[] types = m.getParameterTypes(); boolean ok = true; for (int i = 0; i < types.length; i++) if (args[i] != null && !box(types[i]).isInstance(args[i])) { ok = false; break; } if (ok) { m.setAccessible(true); return m; } } throw new NoSuchMethodException(Arrays.toString(names)); }
    /**
     * Maps primitive types to their wrappers so Class.isInstance can test boxed arguments; for
     * example, an int parameter accepts an Integer.
     */
    private static Class<?> box(Class<?> type) { if (!type.isPrimitive()) return type; if (type == int.class) return Integer.class; if (type == float.class) return Float.class; if (type == double.class) return Double.class; if (type == boolean.class) return Boolean.class; if (type == long.class) return Long.class; if (type == char.class) return Character.class; if (type == short.class) return Short.class; if (type == byte.class) return Byte.class; return type; }

    /**
     * computeIfAbsent runs under the synchronized map's lock, so concurrent first calls for one
     * screen share a single State.
     */
    private static State state(Object screen) { return STATES.computeIfAbsent(screen, k -> new State()); }
    /**
     * A slot color of -1 means no override, so the picker starts at 0xFFFF4040. Any other slot
     * color becomes the starting pick, with its alpha made opaque when it was zero.
     */
    private static int initialColor(EditorV240.Profile p, State s) { try { int c = selectedSlot(p, s).color; return c == -1 ? 0xFFFF4040 : forceAlpha(c); } catch (Throwable ignored) { return 0xFFFF4040; } }
    /**
     * Splits ARGB into channels for rgbToHsv. A zero alpha is stored as 1 so the picked color is
     * not invisible in the picker.
     */
    private static void setHsv(State s, int argb) { float[] hsv = rgbToHsv((argb >> 16) & 255, (argb >> 8) & 255, argb & 255); s.hue = hsv[0]; s.saturation = hsv[1]; s.brightness = hsv[2]; s.alpha = ((argb >>> 24) & 255) / 255F; if (s.alpha <= 0F) s.alpha = 1F; }
    /**
     * Six-sector HSV to RGB conversion. Hue wraps by dropping its integer part, so 1.0 equals 0.0.
     * Example: hue 0.5, saturation 1 and value 1 give h·6 = 3, sector 3 and f = 0, so r = p = 0, g
     * = q = 1 and b = v = 1, which is 0xFF00FFFF at alpha 1.
     */
    private static int hsv(float hue, float sat, float val, float alpha) { float h = hue - (float) Math.floor(hue), s = clamp(sat, 0F, 1F), v = clamp(val, 0F, 1F); int i = (int) Math.floor(h * 6F); float f = h * 6F - i, p = v * (1F - s), q = v * (1F - f * s), t = v * (1F - (1F - f) * s); float r, g, b; switch (Math.floorMod(i, 6)) { case 0 -> { r = v; g = t; b = p; } case 1 -> { r = q; g = v; b = p; } case 2 -> { r = p; g = v; b = t; } case 3 -> { r = p; g = q; b = v; } case 4 -> { r = t; g = p; b = v; } default -> { r = v; g = p; b = q; } } return (clamp(Math.round(alpha * 255F), 0, 255) << 24) | (clamp(Math.round(r * 255F), 0, 255) << 16) | (clamp(Math.round(g * 255F), 0, 255) << 8) | clamp(Math.round(b * 255F), 0, 255); }
    /**
     * Inverse of hsv(), with hue in 0..1. A red-dominant color can give a negative hue, which is
     * wrapped by adding 1: (255, 0, 128) gives about −0.084, stored as about 0.916. Grey gives hue
     * 0, and black also gives saturation 0.
     */
    private static float[] rgbToHsv(int r, int g, int b) { float fr = r / 255F, fg = g / 255F, fb = b / 255F, max = Math.max(fr, Math.max(fg, fb)), min = Math.min(fr, Math.min(fg, fb)), d = max - min, h = d == 0F ? 0F : max == fr ? (((fg - fb) / d) % 6F) : max == fg ? ((fb - fr) / d + 2F) : ((fr - fg) / d + 4F); h /= 6F; if (h < 0F) h += 1F; return new float[] {h, max == 0F ? 0F : d / max, max}; }
    /**
     * Zero alpha becomes 255 and any other alpha is kept: 0x00123456 becomes 0xFF123456, while
     * 0x80123456 is unchanged.
     */
    private static int forceAlpha(int argb) { int a = argb >>> 24; if (a == 0) a = 255; return (argb & 0x00FFFFFF) | (a << 24); }
    /**
     * Bresenham line on the 16×16 grid, skipping cells outside it. Example: from (0,0) to (3,1) it
     * sets (0,0), (1,0), (2,1) and (3,1).
     */
    private static void line(int[] pixels, int x0, int y0, int x1, int y1, int color) { int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1, dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1, err = dx + dy; while (true) { if (x0 >= 0 && x0 < 16 && y0 >= 0 && y0 < 16) pixels[y0 * 16 + x0] = color; if (x0 == x1 && y0 == y1) break; int e2 = 2 * err; if (e2 >= dy) { err += dy; x0 += sx; } if (e2 <= dx) { err += dx; y0 += sy; } } }
    /**
     * Four-way fill of the region that shares the start cell's exact ARGB value. The early return
     * when that value already equals the new color matters, because filled cells would otherwise
     * still match and be queued again without end. A cell can be queued more than once, and the
     * check on removal skips it. The px and py bounds stop a step from wrapping into the next row.
     */
    private static void flood(int[] pixels, int x, int y, int color) { int target = pixels[y * 16 + x]; if (target == color) return; ArrayDeque<Integer> q = new ArrayDeque<>(); q.add(y * 16 + x); while (!q.isEmpty()) { int idx = q.removeFirst(); if (pixels[idx] != target) continue; pixels[idx] = color; int px = idx % 16, py = idx / 16; if (px > 0) q.add(idx - 1); if (px < 15) q.add(idx + 1); if (py > 0) q.add(idx - 16); if (py < 15) q.add(idx + 16); } }
    /**
     * Labels wrap with floorMod, so any stored anchor value maps to one of the 10 entries.
     */
    private static String anchor(int i) { return new String[] {"元位置", "頭", "胴体", "背中", "右腕", "左腕", "右脚", "左脚", "足元", "前方"}[Math.floorMod(i, 10)]; }
    private static String canvasAnchor(int i) { return new String[] {"体前", "体後", "顔前", "頭後", "左側", "右側", "前方浮遊", "後方浮遊"}[Math.floorMod(i, 8)]; }
    /**
     * mode and axis are clamped, so an out-of-range value still prints a label.
     */
    private static String modeName(State s) { return new String[] {"移動", "回転", "サイズ"}[clamp(s.mode, 0, 2)]; }
    private static String axisName(State s) { return "XYZ".substring(clamp(s.axis, 0, 2), clamp(s.axis, 0, 2) + 1); }
    /**
     * Values within 0.0005 of zero print as 0 so no "-0.000" appears. From 100000 upward,
     * scientific notation keeps the text short.
     */
    private static String format(float v) { if (Math.abs(v) < 0.0005F) v = 0F; float a = Math.abs(v); if (a >= 100000F) return String.format("%.3e", v); if (a >= 1000F) return String.format("%.1f", v); return String.format("%.3f", v); }
    /**
     * Pre-fill text for typed input. Float.toString gives text that Float.parseFloat reads back as
     * the same value, and switches to exponent form outside 0.001..10,000,000 (for example
     * 1.0E-5), which charTyped accepts. Magnitudes below 1e-7 start as 0.
     */
    private static String inputFormat(float v) { if (Math.abs(v) < 0.0000001F) v = 0F; return Float.toString(v); }
    /**
     * NaN becomes 0 and the infinities become ±1,000,000; every other value is clamped to
     * ±1,000,000.
     */
    private static float finite(float v) { if (Float.isNaN(v)) return 0F; if (v == Float.POSITIVE_INFINITY) return 1_000_000F; if (v == Float.NEGATIVE_INFINITY) return -1_000_000F; return clamp(v, -1_000_000F, 1_000_000F); }
    /**
     * Keeps a size off zero while keeping its sign: 0.00005 becomes 0.0001, −0.00005 becomes
     * −0.0001, and 0 becomes 0.0001.
     */
    private static float nz(float v) { v = finite(v); if (v >= 0F && v < 0.0001F) return 0.0001F; if (v < 0F && v > -0.0001F) return -0.0001F; return v; }
    /**
     * Half-open test: the left and top edges are inside and the right and bottom edges are not, so
     * rectangles that only touch never both match one point.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    private static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }
    /**
     * Shifts by whole ranges into [min, max): with −180..180, 190 becomes −170 and 180 becomes
     * −180.
     */
    private static float wrap(float v, float min, float max) { float range = max - min; while (v < min) v += range; while (v >= max) v -= range; return v; }
    /**
     * Reports the innermost cause, which unwraps the InvocationTargetException that reflective
     * calls add, as its simple class name plus message.
     */
    private static String shortError(Throwable t) { Throwable cur = t; while (cur.getCause() != null) cur = cur.getCause(); String msg = cur.getMessage(); return cur.getClass().getSimpleName() + (msg == null ? "" : ": " + msg); }

    /**
     * Per-screen editor state, read and written by both rendering and the input handlers.
     */
    static final class State {
        /**
         * tab runs 0–4 and armorPart starts at 3, the last of the four parts. tool is 0–3, mode is
         * 0 move, 1 rotate or 2 size, and axis 0–2 stands for X, Y and Z.
         */
        int tab = 0; boolean targetCanvas = false, armorSelection = true; int armorSet = 0, armorPart = 3, handSet = 0, handSide = 0, canvasIndex = 0, tool = 0, mode = 0, axis = 0;
        /**
         * colorDrag 0 means no picker drag, and lastCellX -1 means the stroke has no previous
         * cell. lastRaw holds the last applied pointer position in screen pixels. Hover starts far
         * off-screen so nothing is highlighted before the first frame.
         */
        boolean snap = false, leftDrag = false, rightDrag = false, painting = false; int colorDrag = 0; int lastCellX = -1, lastCellY = -1; double lastRawX, lastRawY, hoverX = -10000, hoverY = -10000;
        float viewYaw = 0F, viewPitch = 0F; float previewYaw = 20F, previewPitch = 0F, previewScale = 0.62F;
        /**
         * editField -1 means no typed input is open; copiedColor Integer.MIN_VALUE means nothing
         * has been copied.
         */
        int color = 0xFFFF4040, copiedColor = Integer.MIN_VALUE; float hue, saturation, brightness, alpha = 1F; int editField = -1; boolean editCanvas = false; String editText = ""; Object previousCamera; boolean cameraChanged = false;
        /**
         * hits is rebuilt by every render and read by mouseClicked; layout is the latest frame's.
         */
        EditorV240.SlotData copiedSlot; EditorV240.CanvasData copiedCanvas; String presetName = "", status = ""; int presetIndex = 0, presetPage = 0; Layout layout; final List<Hit> hits = new ArrayList<>();

        private State() {}
    }
    /**
     * A clickable rectangle in virtual units, plus the action to run when it is hit.
     */
    private static final class Hit { final int x, y, w, h; final Runnable action; Hit(int x, int y, int w, int h, Runnable action) { this.x = x; this.y = y; this.w = w; this.h = h; this.action = action; } boolean contains(double mx, double my) { return inside(mx, my, x, y, w, h); } }
    /**
     * Converts between screen pixels and virtual units: vx(rx) = (rx − ox)/scale and ax(vx) =
     * round(ox + vx·scale). Example at scale 0.5 with ox 8: screen x 208 is virtual 400, and
     * ax(400) returns 208.
     */
    private static final class Layout { final float scale; final double ox, oy; Layout(float scale, double ox, double oy) { this.scale = scale; this.ox = ox; this.oy = oy; } double vx(double rx) { return (rx - ox) / scale; } double vy(double ry) { return (ry - oy) / scale; } int ax(double vx) { return (int) Math.round(ox + vx * scale); } int ay(double vy) { return (int) Math.round(oy + vy * scale); } }
}
