/*
 * Draws and drives a fixed 620×430 virtual-pixel editor panel for cosmetic slot transforms, 16×16
 * canvases, colors, presets and settings, on a screen object it reaches only through reflection.
 * Per-screen State lives in a weak map. Each render rebuilds the Layout and the list of clickable
 * Hit rectangles. The mouse handlers map raw coordinates back into virtual ones with that same
 * Layout and run the topmost matching Hit. Edits go straight into the EditorV240.Profile for the
 * screen's owner: touch marks data dirty during drags and paints, and saveNow writes everything
 * out after clicks, releases and preset loads. Drawing, profile access and preset storage go
 * through private EditorV240 methods that are looked up once and cached in static Method fields.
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

public final class EditorV250 {
    /**
     * Size of the virtual panel. Every widget coordinate in this class is in this space, and
     * Layout scales and centres it on the real screen.
     */
    private static final int BASE_W = 620;
    private static final int BASE_H = 430;
    /**
     * Rectangle reserved for the player preview. mouseClicked tests it before the widget hits, so
     * a press inside it always starts a drag rather than a button action.
     */
    private static final int PREVIEW_X = 398;
    private static final int PREVIEW_Y = 54;
    private static final int PREVIEW_W = 208;
    private static final int PREVIEW_H = 356;
    /**
     * Keys are the screen objects. Weak keys let a dropped screen's State be collected, and
     * onClose also removes it explicitly.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Reflective handles into EditorV240, filled lazily on first use and then shared by every
     * screen. Each stays null until its first successful lookup.
     */
    private static Method M_PROFILE, M_SAVE_PROFILE, M_SYNC_LEGACY, M_RENDER_PREVIEW, M_RAW_FILL, M_TEXT;
    private static Method M_SAVE_PRESET, M_LOAD_PRESET, M_PRESET_NAMES, M_DELETE_PRESET;

    private EditorV250() {
    }

    /**
     * EditorV240 initialises first so the profile exists. The picker colour is then seeded from
     * the default selection (armor set 0, part 3) and split into HSV so the picker controls start
     * on it. Any throw is reported in the status line instead of escaping.
     */
    public static void onInit(Object screen) {
        try {
            EditorV240.onInit(screen);
            State state = state(screen);
            state.color = initialColor(profile(screen), state);
            setHsv(state, state.color);
            state.status = "v2.0.2基準・新UI";
        } catch (Throwable t) {
            state(screen).status = "初期化エラー: " + shortError(t);
        }
    }

    /**
     * Saves before EditorV240 closes. The finally drops this screen's State even if saving or
     * closing throws, so the same screen object would start with fresh State later.
     */
    public static void onClose(Object screen) {
        try {
            saveNow(screen);
            EditorV240.onClose(screen);
        } catch (Throwable ignored) {
        } finally {
            STATES.remove(screen);
        }
    }

    /**
     * Per-frame order matters. The layout is stored in State so the mouse handlers map points with
     * the scale that was actually drawn. The hit list is rebuilt by the button calls made during
     * this frame.
     */
    public static void render(Object screen, Object g, int mouseX, int mouseY, float partialTick) {
        State state = state(screen);
        try {
            EditorV240.Profile profile = profile(screen);
            Layout layout = layout(screen, profile, mouseX, mouseY);
            state.layout = layout;
            // Cleared every frame. Every button call below re-adds its rectangle, so clicks only
            // ever act on widgets from the latest drawn frame.
            state.hits.clear();

            // From here until popUi the pose is translated and scaled, so every fill and text call
            // below uses virtual panel coordinates.
            pushUi(g, layout);
            try {
                // 背景
                fill(g, 0, 0, BASE_W, BASE_H, 0xE6101118);
                fill(g, 6, 6, BASE_W - 6, BASE_H - 6, 0xE6222633);
                text(screen, g, "CosmerRio 装飾エディター", 14, 14, 0xFFFFFFFF);
                text(screen, g, "UI " + Math.round(profile.uiScale * 100.0f) + "%", 526, 15, 0xFFB9C8E8);
                drawTabs(screen, g, state);

                // Tabs 0 to 3 are listed explicitly. Tab 4 (settings) and any other value fall to
                // the default branch.
                switch (state.tab) {
                    case 0:
                        drawTransform(screen, g, profile, state);
                        break;
                    case 1:
                        drawPaint(screen, g, profile, state);
                        break;
                    case 2:
                        drawColor(screen, g, profile, state);
                        break;
                    case 3:
                        drawPresets(screen, g, profile, state);
                        break;
                    default:
                        drawSettings(screen, g, profile, state);
                        break;
                }

                // プレビュー領域。ここにはウィジェットを置かない。
                fill(g, PREVIEW_X, PREVIEW_Y, PREVIEW_X + PREVIEW_W, PREVIEW_Y + PREVIEW_H, 0xB510121A);
                outline(g, PREVIEW_X, PREVIEW_Y, PREVIEW_W, PREVIEW_H, 0xFF6C7894);
                text(screen, g, "プレビュー", PREVIEW_X + 8, PREVIEW_Y + 7, 0xFFDDE7FF);
                text(screen, g, "左ドラッグ: 変形", PREVIEW_X + 8, 382, 0xFFB7C2D8);
                text(screen, g, "右ドラッグ: 向き", PREVIEW_X + 8, 394, 0xFFB7C2D8);
                if (state.status != null && !state.status.isEmpty()) {
                    text(screen, g, state.status, 14, 412, 0xFFFFD27A);
                }
            } finally {
                // Running in finally keeps the pose push and pop balanced even if a draw step
                // above throws.
                popUi(g);
            }

            // 3Dモデルはスケーリングせず実画面座標で描く。
            renderPreview(screen, layout.ax(502), layout.ay(376), Math.max(38, Math.round(120 * layout.scale)), state.yaw, state.pitch);
        } catch (Throwable t) {
            // By this point the pose has been popped (or never pushed), so the red error strip is
            // drawn in raw screen coordinates at the top-left.
            state.status = "描画エラー: " + shortError(t);
            try {
                // Math.max(5, …) keeps the strip's right edge past its left edge even when the
                // width field reads as 0.
                fill(g, 4, 4, Math.max(5, width(screen) - 4), 28, 0xE0882020);
                text(screen, g, state.status, 10, 11, 0xFFFFFFFF);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Checks run in priority order: preview drags, then pixel painting on the paint tab, then the
     * colour picker, then button hits. Only button actions trigger saveNow here; drags and paints
     * save on release.
     */
    public static boolean mouseClicked(Object screen, double rawX, double rawY, int button) {
        State state = state(screen);
        try {
            EditorV240.Profile profile = profile(screen);
            // Reuses the layout from the last render so the click maps with the drawn scale. A
            // fresh layout is computed only if no frame has been rendered yet.
            Layout layout = ensureLayout(screen, profile, rawX, rawY);
            double x = layout.vx(rawX);
            double y = layout.vy(rawY);
            // Gives drag its reference point. Drag deltas are measured from the raw position
            // stored here.
            state.lastRawX = rawX;
            state.lastRawY = rawY;

            if (inside(x, y, PREVIEW_X, PREVIEW_Y, PREVIEW_W, PREVIEW_H)) {
                if (button == 0) {
                    state.leftDrag = true;
                    state.status = "左ドラッグ開始: " + modeName(state) + " / " + axisName(state);
                    // Sets the boolean field f_96542_ on the screen. mouseReleased clears it
                    // again.
                    setScreenDragging(screen, true);
                    return true;
                }
                if (button == 1) {
                    state.rightDrag = true;
                    state.status = "プレビュー回転";
                    setScreenDragging(screen, true);
                    return true;
                }
            }
            // The 256×256 box is the 16×16 grid of 16-pixel cells drawn by drawPaint from (18,
            // 102).
            if (state.tab == 1 && button == 0 && inside(x, y, 18, 102, 256, 256)) {
                state.painting = true;
                paintAt(screen, profile, state, x, y, true);
                return true;
            }
            if ((state.tab == 1 || state.tab == 2) && button == 0 && beginColorPick(state, x, y)) {
                updateColorPick(state, x, y);
                return true;
            }
            // Scans newest-first because later buttons are drawn on top, so overlapping rectangles
            // resolve to the visible one. Only the first match runs.
            for (int i = state.hits.size() - 1; i >= 0; i--) {
                Hit hit = state.hits.get(i);
                if (hit.contains(x, y)) {
                    hit.action.run();
                    // Every button action is persisted right away, including pure view changes
                    // such as switching tabs.
                    saveNow(screen);
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            state.status = "クリックエラー: " + shortError(t);
            return false;
        }
    }

    /**
     * Deltas are recomputed inside drag from the stored last raw point, so the caller's dx and dy
     * are not used.
     */
    public static boolean mouseDragged(Object screen, double rawX, double rawY, int button, double dx, double dy) {
        return drag(screen, rawX, rawY);
    }

    /**
     * Shares drag with mouseDragged. Nothing changes unless a drag, paint or colour-pick flag is
     * set, in which case drag returns false.
     */
    public static void mouseMoved(Object screen, double rawX, double rawY) {
        drag(screen, rawX, rawY);
    }

    /**
     * Both the current point and the previous point pass through the same layout, so dx and dy are
     * in virtual pixels. At scale 0.5, a 10-pixel raw move gives a delta of 20.
     */
    private static boolean drag(Object screen, double rawX, double rawY) {
        State state = state(screen);
        try {
            EditorV240.Profile profile = profile(screen);
            Layout layout = ensureLayout(screen, profile, rawX, rawY);
            double x = layout.vx(rawX);
            double y = layout.vy(rawY);
            double px = layout.vx(state.lastRawX);
            double py = layout.vy(state.lastRawY);
            float dx = (float) (x - px);
            float dy = (float) (y - py);
            // The previous point is kept before being overwritten, so the snap branch below can
            // restore it when a step rounds to zero.
            double lastRawX = state.lastRawX, lastRawY = state.lastRawY;
            state.lastRawX = rawX;
            state.lastRawY = rawY;
            // At most one mode applies per event, in this order: colour pick, paint, preview
            // rotation, transform drag.
            if (state.colorDrag != 0) {
                updateColorPick(state, x, y);
                return true;
            }
            if (state.painting) {
                paintAt(screen, profile, state, x, y, false);
                return true;
            }
            if (state.rightDrag) {
                // Yaw turns 1.25° per virtual pixel and wraps into [-180, 180): 175 plus dx 8
                // gives 185, which wraps to -175. Pitch moves 0.7° per pixel, inverted, and is
                // clamped to ±35.
                state.yaw = wrap(state.yaw + dx * 1.25f, -180.0f, 180.0f);
                state.pitch = clamp(state.pitch - dy * 0.70f, -35.0f, 35.0f);
                return true;
            }
            if (state.leftDrag) {
                // A step that snaps to zero keeps the last point, so slow motion adds up to a step.
                if (!applyDrag(profile, state, dx, dy)) {
                    state.lastRawX = lastRawX;
                    state.lastRawY = lastRawY;
                    return true;
                }
                // Only marks data dirty. The full save to disk happens in mouseReleased.
                touch(screen, profile);
                return true;
            }
            return false;
        } catch (Throwable t) {
            state.status = "ドラッグエラー: " + shortError(t);
            return false;
        }
    }

    /**
     * Clears every drag mode whatever button was released. Resetting lastCell means the next pen
     * press sets a single cell instead of drawing a line from the previous stroke. Saves and
     * reports consumed only if something was active.
     */
    public static boolean mouseReleased(Object screen, double rawX, double rawY, int button) {
        State state = state(screen);
        boolean changed = state.leftDrag || state.rightDrag || state.painting || state.colorDrag != 0;
        state.leftDrag = state.rightDrag = state.painting = false;
        state.colorDrag = 0;
        state.lastCellX = state.lastCellY = -1;
        setScreenDragging(screen, false);
        if (changed) {
            saveNow(screen);
        }
        return changed;
    }

    /**
     * keyCode 256 closes the screen before any tab check. On the presets tab, 259 removes the last
     * name character and 257 or 335 save under the typed name. Unmatched keys return false.
     */
    public static boolean keyPressed(Object screen, int keyCode, int scanCode, int modifiers) {
        State state = state(screen);
        try {
            if (keyCode == 256) {
                closeScreen(screen);
                return true;
            }
            // Letter shortcuts compare keyCode with the uppercase char value. On the presets tab
            // letters type the preset name instead.
            if (state.tab == 3 && keyCode >= 'A' && keyCode <= 'Z') {
                return false;
            }
            if (keyCode == 'G') {
                state.mode = 0;
                state.status = "移動モード";
                return true;
            }
            if (keyCode == 'R') {
                state.mode = 1;
                state.status = "回転モード";
                return true;
            }
            if (keyCode == 'S') {
                state.mode = 2;
                state.status = "サイズモード";
                return true;
            }
            // Axis keys change only the axis and leave the status line as it is.
            if (keyCode == 'X') {
                state.axis = 0;
                return true;
            }
            if (keyCode == 'Y') {
                state.axis = 1;
                return true;
            }
            if (keyCode == 'Z') {
                state.axis = 2;
                return true;
            }
            // Reached on the presets tab only for non-letter keys, since letters returned false
            // above.
            if (state.tab == 3) {
                if (keyCode == 259 && !state.presetName.isEmpty()) {
                    state.presetName = state.presetName.substring(0, state.presetName.length() - 1);
                    return true;
                }
                if (keyCode == 257 || keyCode == 335) {
                    savePreset(screen, state.presetName);
                    return true;
                }
            }
        } catch (Throwable t) {
            state.status = "キー入力エラー: " + shortError(t);
        }
        return false;
    }

    /**
     * Runs only on the presets tab. It rejects control characters below 32 and 127, and once the
     * name holds 32 characters, further characters return false.
     */
    public static boolean charTyped(Object screen, char chr, int modifiers) {
        State state = state(screen);
        if (state.tab != 3 || chr < 32 || chr == 127 || state.presetName.length() >= 32) {
            return false;
        }
        state.presetName = state.presetName + chr;
        return true;
    }

    /**
     * Tabs are laid out left to right with a 4-pixel gap: x = 12, 86, 172, 258, 332, with the last
     * ending at 386. Switching tab cancels any colour drag and shows the tab name as status.
     */
    private static void drawTabs(Object screen, Object g, State state) {
        String[] names = {"装備変形", "絵・ブロック", "装飾カラー", "プリセット", "設定"};
        int[] w = {70, 82, 82, 70, 54};
        int x = 12;
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            int width = w[i];
            button(screen, g, state, x, 32, width, 18, names[i], state.tab == i, () -> {
                state.tab = index;
                state.colorDrag = 0;
                state.status = names[index];
            });
            x += width + 4;
        }
    }

    /**
     * Shows either the selected canvas or the selected slot. The numbers in v are snapshots taken
     * at draw time, while the row buttons act on the live object through adjustValue.
     */
    private static void drawTransform(Object screen, Object g, EditorV240.Profile profile, State state) {
        drawTarget(screen, g, profile, state, 14, 58, true);
        button(screen, g, state, 14, 108, 68, 18, "G 移動", state.mode == 0, () -> state.mode = 0);
        button(screen, g, state, 86, 108, 68, 18, "R 回転", state.mode == 1, () -> state.mode = 1);
        button(screen, g, state, 158, 108, 68, 18, "S サイズ", state.mode == 2, () -> state.mode = 2);
        button(screen, g, state, 234, 108, 38, 18, "X", state.axis == 0, () -> state.axis = 0);
        button(screen, g, state, 276, 108, 38, 18, "Y", state.axis == 1, () -> state.axis = 1);
        button(screen, g, state, 318, 108, 38, 18, "Z", state.axis == 2, () -> state.axis = 2);
        button(screen, g, state, 360, 108, 28, 18, state.snap ? "吸" : "滑", state.snap, () -> state.snap = !state.snap);

        if (state.targetCanvas) {
            // Must run before get so the list is non-empty and canvasIndex is in range.
            normalizeCanvas(profile, state);
            EditorV240.CanvasData cd = profile.canvases.get(state.canvasIndex);
            float[] v = {cd.canvas.x, cd.canvas.y, cd.canvas.z, cd.canvas.rx, cd.canvas.ry, cd.canvas.rz, cd.sx, cd.sy, cd.sz};
            String[] labels = {"位置X 左右", "位置Y 上下", "位置Z 前後", "向きX", "向きY", "向きZ", "サイズX", "サイズY", "サイズZ"};
            // Row index i selects both the field and the step in adjustValue: 0–2 position, 3–5
            // rotation, 6–8 size. Rows are 23 pixels apart, so the ninth row sits at y 316.
            for (int i = 0; i < labels.length; i++) valueRow(screen, g, state, profile, labels[i], v[i], i, 14, 132 + i * 23, true);
            button(screen, g, state, 14, 344, 86, 20, "変形リセット", false, () -> resetCanvasTransform(cd));
            button(screen, g, state, 104, 344, 68, 20, cd.canvas.visible ? "表示ON" : "表示OFF", cd.canvas.visible, () -> cd.canvas.visible = !cd.canvas.visible);
            button(screen, g, state, 176, 344, 94, 20, cd.fixed ? "アニメ固定ON" : "アニメ固定OFF", cd.fixed, () -> cd.fixed = !cd.fixed);
            button(screen, g, state, 274, 344, 54, 20, "コピー", false, () -> state.copiedCanvas = copyCanvas(cd));
            button(screen, g, state, 332, 344, 54, 20, "貼付", false, () -> { if (state.copiedCanvas != null) copyCanvasInto(cd, state.copiedCanvas); });
            // The canvas anchor cycles through 8 values and the slot anchor through 10,
            // matching the canvasAnchor and anchor tables.
            button(screen, g, state, 14, 370, 134, 20, "基準: " + canvasAnchor(cd.canvas.anchor), false, () -> cd.canvas.anchor = Math.floorMod(cd.canvas.anchor + 1, 8));
        } else {
            // selectedSlot clamps set, part and index, so reduced set counts or stale selections
            // still resolve to an existing slot.
            EditorV240.SlotData sd = selectedSlot(profile, state);
            CosmeticEditorData.Transform t = sd.transform;
            float[] v = {t.x, t.y, t.z, t.rx, t.ry, t.rz, t.sx, t.sy, t.sz};
            String[] labels = {"位置X 左右", "位置Y 上下", "位置Z 前後", "向きX", "向きY", "向きZ", "サイズX", "サイズY", "サイズZ"};
            for (int i = 0; i < labels.length; i++) valueRow(screen, g, state, profile, labels[i], v[i], i, 14, 132 + i * 23, false);
            button(screen, g, state, 14, 344, 72, 20, "枠リセット", false, t::reset);
            button(screen, g, state, 90, 344, 76, 20, "全枠リセット", false, () -> {
                for (EditorV240.SlotData s : profile.slots) s.transform.reset();
            });
            button(screen, g, state, 170, 344, 62, 20, t.visible ? "表示ON" : "表示OFF", t.visible, () -> t.visible = !t.visible);
            button(screen, g, state, 236, 344, 94, 20, sd.fixed ? "アニメ固定ON" : "アニメ固定OFF", sd.fixed, () -> sd.fixed = !sd.fixed);
            button(screen, g, state, 334, 344, 52, 20, "コピー", false, () -> state.copiedSlot = copySlot(sd));
            button(screen, g, state, 334, 370, 52, 20, "貼付", false, () -> { if (state.copiedSlot != null) copySlotInto(sd, state.copiedSlot); });
            button(screen, g, state, 14, 370, 144, 20, "基準: " + anchor(t.anchor), false, () -> t.anchor = Math.floorMod(t.anchor + 1, 10));
        }
    }

    /**
     * Canvas arrows wrap with floorMod. Add appends a canvas and selects it. Delete is refused
     * while one canvas remains and then re-normalises the index: deleting index 2 of 3 leaves size
     * 2, and floorMod(2, 2) selects 0.
     */
    private static void drawPaint(Object screen, Object g, EditorV240.Profile profile, State state) {
        normalizeCanvas(profile, state);
        EditorV240.CanvasData cd = profile.canvases.get(state.canvasIndex);
        button(screen, g, state, 14, 58, 28, 18, "<", false, () -> state.canvasIndex = Math.floorMod(state.canvasIndex - 1, profile.canvases.size()));
        text(screen, g, "絵 " + (state.canvasIndex + 1) + " / " + profile.canvases.size(), 48, 63, 0xFFFFFFFF);
        button(screen, g, state, 128, 58, 54, 18, "＋追加", false, () -> { profile.canvases.add(new EditorV240.CanvasData()); state.canvasIndex = profile.canvases.size() - 1; });
        button(screen, g, state, 186, 58, 54, 18, "削除", false, () -> { if (profile.canvases.size() > 1) { profile.canvases.remove(state.canvasIndex); normalizeCanvas(profile, state); } });
        button(screen, g, state, 244, 58, 28, 18, ">", false, () -> state.canvasIndex = Math.floorMod(state.canvasIndex + 1, profile.canvases.size()));

        String[] tools = {"ペン", "スポイト", "塗潰", "消し"};
        for (int i = 0; i < tools.length; i++) {
            final int tool = i;
            button(screen, g, state, 14 + i * 66, 80, 62, 18, tools[i], state.tool == i, () -> state.tool = tool);
        }
        // Zero has alpha 0, which the grid below draws as checkerboard.
        button(screen, g, state, 280, 80, 48, 18, "全消去", false, () -> Arrays.fill(cd.canvas.pixels, 0));
        button(screen, g, state, 332, 80, 56, 18, cd.canvas.visible ? "表示ON" : "表示OFF", cd.canvas.visible, () -> cd.canvas.visible = !cd.canvas.visible);

        // Pixels are row-major at y*16 + x. Each cell is drawn one pixel short (cell - 1), which
        // leaves a grid line between cells.
        int cell = 16;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int px = 18 + x * cell, py = 102 + y * cell;
                int color = cd.canvas.pixels[y * 16 + x];
                // Transparent cells show a two-tone checkerboard chosen by (x + y) parity.
                if ((color >>> 24) == 0) color = ((x + y) & 1) == 0 ? 0xFF30343D : 0xFF252932;
                fill(g, px, py, px + cell - 1, py + cell - 1, color);
            }
        }
        // The outline sits one pixel outside the 18..274 by 102..358 grid, giving 258 pixels each
        // way.
        outline(g, 17, 101, 258, 258, 0xFF8A96B2);
        drawMiniColor(screen, g, state, 286, 112);
        button(screen, g, state, 282, 210, 104, 20, "自由色を作る", false, () -> state.tab = 2);
        button(screen, g, state, 282, 236, 50, 20, "コピー", false, () -> state.copiedCanvas = copyCanvas(cd));
        button(screen, g, state, 336, 236, 50, 20, "貼付", false, () -> { if (state.copiedCanvas != null) copyCanvasInto(cd, state.copiedCanvas); });
        button(screen, g, state, 282, 262, 104, 20, cd.fixed ? "アニメ固定ON" : "アニメ固定OFF", cd.fixed, () -> cd.fixed = !cd.fixed);
        text(screen, g, "変形は「装備変形」タブで", 282, 292, 0xFFBEC8DD);
        text(screen, g, "対象を「絵」に切替", 282, 304, 0xFFBEC8DD);
    }

    /**
     * drawTarget with canvasAllowed false forces targetCanvas off, so this tab edits the selected
     * slot. Apply writes forceAlpha of the picker colour, so an alpha of 0 is stored as opaque.
     */
    private static void drawColor(Object screen, Object g, EditorV240.Profile profile, State state) {
        drawTarget(screen, g, profile, state, 14, 58, false);
        drawColorPicker(screen, g, state);
        fill(g, 286, 120, 382, 182, 0xFF1B1E27);
        fill(g, 294, 128, 374, 174, state.color);
        outline(g, 286, 120, 96, 62, 0xFF8491AC);
        text(screen, g, String.format("#%08X", state.color), 292, 188, 0xFFFFFFFF);

        if (!state.targetCanvas) {
            EditorV240.SlotData sd = selectedSlot(profile, state);
            button(screen, g, state, 286, 216, 96, 22, "装飾へ適用", false, () -> { sd.color = forceAlpha(state.color); state.status = "装飾色を適用"; });
            // 0xFFFFFFFF is the value shown below as the original texture. Setting it is
            // what clears the tint.
            button(screen, g, state, 286, 244, 96, 22, "元の色に戻す", false, () -> { sd.color = 0xFFFFFFFF; state.status = "装飾色を解除"; });
            button(screen, g, state, 286, 272, 46, 20, "コピー", false, () -> state.copiedColor = sd.color);
            // Integer.MIN_VALUE marks an empty colour clipboard. Paste does nothing until copy has
            // run.
            button(screen, g, state, 336, 272, 46, 20, "貼付", false, () -> { if (state.copiedColor != Integer.MIN_VALUE) sd.color = state.copiedColor; });
            text(screen, g, sd.color == 0xFFFFFFFF ? "現在: 元テクスチャ" : String.format("現在: #%08X", sd.color), 286, 302, 0xFFDDE7FF);
        } else {
            text(screen, g, "絵では選択色をペン・塗潰に使用", 282, 220, 0xFFDDE7FF);
            button(screen, g, state, 286, 248, 96, 22, "絵タブへ", false, () -> state.tab = 1);
        }
    }

    /**
     * Names are fetched on every frame and shown 10 per page. For example, 23 names give 3 pages,
     * and the third page shows indices 20–22. Picking a row copies its name into the input field,
     * so save and rename then act on that name.
     */
    private static void drawPresets(Object screen, Object g, EditorV240.Profile profile, State state) {
        text(screen, g, "プリセット名", 18, 66, 0xFFFFFFFF);
        fill(g, 18, 82, 368, 104, 0xFF11141B);
        outline(g, 18, 82, 350, 22, 0xFF72809D);
        text(screen, g, state.presetName.isEmpty() ? "ここへ名前を入力" : state.presetName, 24, 89, state.presetName.isEmpty() ? 0xFF7F899E : 0xFFFFFFFF);
        button(screen, g, state, 18, 112, 108, 22, "保存／上書き", false, () -> savePreset(screen, state.presetName));
        button(screen, g, state, 132, 112, 72, 22, "呼び出し", false, () -> loadSelectedPreset(screen));
        button(screen, g, state, 210, 112, 72, 22, "削除", false, () -> deleteSelectedPreset(screen));
        button(screen, g, state, 288, 112, 80, 22, "入力名へ改名", false, () -> renameSelectedPreset(screen));
        List<String> names = presetNames();
        int perPage = 10;
        // Ceiling division with a floor of one page, so an empty list still shows 1 / 1.
        int pages = Math.max(1, (names.size() + perPage - 1) / perPage);
        // Clamping keeps the page valid after deletions shrink the list.
        state.presetPage = clamp(state.presetPage, 0, pages - 1);
        int start = state.presetPage * perPage;
        for (int i = 0; i < perPage; i++) {
            int index = start + i;
            if (index >= names.size()) {
                break;
            }
            String name = names.get(index);
            // The captured index refers to the list as drawn. Load, delete and rename re-read the
            // list and check the index again before using it.
            button(screen, g, state, 18, 148 + i * 23, 350, 20, name, state.presetIndex == index, () -> { state.presetIndex = index; state.presetName = name; });
        }
        button(screen, g, state, 18, 384, 70, 20, "前頁", false, () -> state.presetPage = Math.max(0, state.presetPage - 1));
        text(screen, g, (state.presetPage + 1) + " / " + pages, 168, 390, 0xFFFFFFFF);
        button(screen, g, state, 298, 384, 70, 20, "次頁", false, () -> state.presetPage = Math.min(pages - 1, state.presetPage + 1));
    }

    /**
     * UI scale moves in steps of 0.10 within 0.5–1.5, so 1.45 + 0.10 = 1.55 clamps to 1.5. Armor
     * and hand set counts stay within 1–8.
     */
    private static void drawSettings(Object screen, Object g, EditorV240.Profile profile, State state) {
        text(screen, g, "UIサイズ", 18, 70, 0xFFFFFFFF);
        button(screen, g, state, 132, 62, 44, 22, "－", false, () -> profile.uiScale = clamp(profile.uiScale - 0.10f, 0.5f, 1.5f));
        fill(g, 182, 62, 258, 84, 0xFF11141B);
        text(screen, g, (Math.round(profile.uiScale * 100.0f)) + "%", 204, 70, 0xFFFFFFFF);
        button(screen, g, state, 264, 62, 44, 22, "＋", false, () -> profile.uiScale = clamp(profile.uiScale + 0.10f, 0.5f, 1.5f));
        text(screen, g, "防具セット数", 18, 112, 0xFFFFFFFF);
        // Lowering a count leaves armorSet and handSet untouched. selectedSlot clamps them when
        // reading, and the arrow buttons wrap by the new count.
        button(screen, g, state, 132, 104, 44, 22, "－", false, () -> profile.armorSets = clamp(profile.armorSets - 1, 1, 8));
        fill(g, 182, 104, 258, 126, 0xFF11141B);
        text(screen, g, Integer.toString(profile.armorSets), 218, 112, 0xFFFFFFFF);
        button(screen, g, state, 264, 104, 44, 22, "＋", false, () -> profile.armorSets = clamp(profile.armorSets + 1, 1, 8));
        text(screen, g, "両手セット数", 18, 154, 0xFFFFFFFF);
        button(screen, g, state, 132, 146, 44, 22, "－", false, () -> profile.handSets = clamp(profile.handSets - 1, 1, 8));
        fill(g, 182, 146, 258, 168, 0xFF11141B);
        text(screen, g, Integer.toString(profile.handSets), 218, 154, 0xFFFFFFFF);
        button(screen, g, state, 264, 146, 44, 22, "＋", false, () -> profile.handSets = clamp(profile.handSets + 1, 1, 8));
        button(screen, g, state, 18, 196, 290, 24, profile.playerTransparent ? "プレイヤー透明: ON" : "プレイヤー透明: OFF", profile.playerTransparent, () -> profile.playerTransparent = !profile.playerTransparent);
        text(screen, g, "装飾・絵は透明化せず表示", 24, 230, 0xFFBEC8DD);
        text(screen, g, "最大: 防具32枠＋両手16枠＝48枠", 24, 252, 0xFFBEC8DD);
        button(screen, g, state, 18, 286, 140, 22, "全装飾変形リセット", false, () -> { for (EditorV240.SlotData s : profile.slots) s.transform.reset(); });
        button(screen, g, state, 164, 286, 144, 22, "全装飾色を解除", false, () -> { for (EditorV240.SlotData s : profile.slots) s.color = 0xFFFFFFFF; });
        button(screen, g, state, 18, 316, 140, 22, "全アニメ固定ON", false, () -> {
            for (EditorV240.SlotData s : profile.slots) s.fixed = true;
            for (EditorV240.CanvasData cd : profile.canvases) cd.fixed = true;
        });
        button(screen, g, state, 164, 316, 144, 22, "全アニメ固定OFF", false, () -> {
            for (EditorV240.SlotData s : profile.slots) s.fixed = false;
            for (EditorV240.CanvasData cd : profile.canvases) cd.fixed = false;
        });
        text(screen, g, "設定・旧プリセットは config/cosmeticarmorreworked/editor/", 18, 360, 0xFF9FB0CF);
    }

    /**
     * With canvasAllowed and a canvas target, the canvas selector fills the row and returns early.
     * Otherwise the slot selectors sit on the same row, or 24 pixels lower when the target buttons
     * are shown. With canvasAllowed false, targetCanvas is switched off in State, and that carries
     * over to other tabs.
     */
    private static void drawTarget(Object screen, Object g, EditorV240.Profile profile, State state, int x, int y, boolean canvasAllowed) {
        if (canvasAllowed) {
            button(screen, g, state, x, y, 64, 20, "装飾装備", !state.targetCanvas, () -> state.targetCanvas = false);
            button(screen, g, state, x + 68, y, 54, 20, "絵", state.targetCanvas, () -> state.targetCanvas = true);
            if (state.targetCanvas) {
                normalizeCanvas(profile, state);
                button(screen, g, state, x + 132, y, 26, 20, "<", false, () -> state.canvasIndex = Math.floorMod(state.canvasIndex - 1, profile.canvases.size()));
                text(screen, g, "絵" + (state.canvasIndex + 1) + "/" + profile.canvases.size(), x + 164, y + 6, 0xFFFFFFFF);
                button(screen, g, state, x + 226, y, 26, 20, ">", false, () -> state.canvasIndex = Math.floorMod(state.canvasIndex + 1, profile.canvases.size()));
                return;
            }
            y += 24;
        } else {
            state.targetCanvas = false;
        }

        button(screen, g, state, x, y, 42, 20, "防具", state.armorSelection, () -> state.armorSelection = true);
        button(screen, g, state, x + 46, y, 34, 20, "手", !state.armorSelection, () -> state.armorSelection = false);
        int setCount = state.armorSelection ? profile.armorSets : profile.handSets;
        int currentSet = state.armorSelection ? state.armorSet : state.handSet;
        button(screen, g, state, x + 84, y, 22, 20, "<", false, () -> {
            if (state.armorSelection) {
                // Wraps with floorMod: from set 0 with 3 sets, pressing back gives set 2.
                state.armorSet = Math.floorMod(state.armorSet - 1, profile.armorSets);
            } else {
                state.handSet = Math.floorMod(state.handSet - 1, profile.handSets);
            }
        });
        text(screen, g, (currentSet + 1) + "/" + setCount, x + 110, y + 6, 0xFFFFFFFF);
        button(screen, g, state, x + 144, y, 22, 20, ">", false, () -> {
            if (state.armorSelection) {
                state.armorSet = Math.floorMod(state.armorSet + 1, profile.armorSets);
            } else {
                state.handSet = Math.floorMod(state.handSet + 1, profile.handSets);
            }
        });

        if (state.armorSelection) {
            // armorPart indexes this order, 0 to 3. State starts at part 3.
            String[] names = {"足", "脚", "胴", "頭"};
            for (int i = 0; i < 4; i++) {
                int part = i;
                button(screen, g, state, x + 174 + i * 48, y, 44, 20, names[i], state.armorPart == i, () -> state.armorPart = part);
            }
        } else {
            button(screen, g, state, x + 174, y, 82, 20, "メイン", state.handSide == 0, () -> state.handSide = 0);
            button(screen, g, state, x + 260, y, 82, 20, "オフ", state.handSide == 1, () -> state.handSide = 1);
        }
    }

    /**
     * Each row's buttons capture index and the canvas flag. The value is shown with two decimals
     * through format.
     */
    private static void valueRow(Object screen, Object g, State state, EditorV240.Profile profile, String label, float value, int index, int x, int y, boolean canvas) {
        text(screen, g, label, x, y + 7, 0xFFE0E7F4);
        button(screen, g, state, x + 118, y, 36, 20, "－", false, () -> adjustValue(profile, state, index, -step(index), canvas));
        fill(g, x + 158, y, x + 240, y + 20, 0xFF11141B);
        text(screen, g, format(value), x + 166, y + 7, 0xFFFFFFFF);
        button(screen, g, state, x + 244, y, 36, 20, "＋", false, () -> adjustValue(profile, state, index, step(index), canvas));
    }

    private static void drawMiniColor(Object screen, Object g, State state, int x, int y) {
        text(screen, g, "現在色", x, y, 0xFFFFFFFF);
        fill(g, x, y + 16, x + 96, y + 62, 0xFF11141B);
        fill(g, x + 7, y + 23, x + 89, y + 55, state.color);
        text(screen, g, String.format("#%08X", state.color), x, y + 70, 0xFFCDD8EC);
    }

    /**
     * The square maps x to saturation and y to brightness (1 at the top, 0 at the bottom) in 4×4
     * blocks. The hue bar runs top to bottom in 3-pixel strips. The alpha bar spans transparent to
     * opaque in the current colour. Math.min clips the last block at the edge: the row at y 148
     * ends at 150, not 152.
     */
    private static void drawColorPicker(Object screen, Object g, State state) {
        int left = 18, top = 112, sw = 220, sh = 150;
        for (int y = 0; y < sh; y += 4) {
            float v = 1.0f - (float) y / (sh - 1);
            for (int x = 0; x < sw; x += 4) {
                fill(g, left + x, top + y, left + Math.min(sw, x + 4), top + Math.min(sh, y + 4), hsv(state.hue, (float) x / (sw - 1), v, 1.0f));
            }
        }
        for (int y = 0; y < sh; y += 3) {
            fill(g, 246, top + y, 266, top + Math.min(sh, y + 3), hsv((float) y / (sh - 1), 1.0f, 1.0f, 1.0f));
        }
        for (int x = 0; x < 248; x += 4) {
            fill(g, 18 + x, 278, 18 + Math.min(248, x + 4), 296, hsv(state.hue, state.saturation, state.brightness, x / 247.0f));
        }
        outline(g, 18, 112, sw, sh, 0xFF8B97B2);
        outline(g, 246, 112, 20, sh, 0xFF8B97B2);
        outline(g, 18, 278, 248, 18, 0xFF8B97B2);
        text(screen, g, "彩度・明るさ", 18, 100, 0xFFFFFFFF);
        text(screen, g, "色相", 246, 100, 0xFFFFFFFF);
        text(screen, g, "透明度", 18, 302, 0xFFFFFFFF);
    }

    /**
     * These rectangles match those drawn by drawColorPicker. The chosen colorDrag (1 square, 2
     * hue, 3 alpha) holds until release, so dragging outside a control keeps adjusting it with
     * clamped values.
     */
    private static boolean beginColorPick(State state, double x, double y) {
        if (inside(x, y, 18, 112, 220, 150)) {
            state.colorDrag = 1;
            return true;
        }
        if (inside(x, y, 246, 112, 20, 150)) {
            state.colorDrag = 2;
            return true;
        }
        if (inside(x, y, 18, 278, 248, 18)) {
            state.colorDrag = 3;
            return true;
        }
        return false;
    }

    /**
     * Divides by size minus one so the last pixel maps to exactly 1: x 237 gives (237-18)/219 = 1
     * saturation, and y 112 gives brightness 1. The colour is rebuilt from all four components on
     * every call.
     */
    private static void updateColorPick(State state, double x, double y) {
        if (state.colorDrag == 1) {
            state.saturation = clamp((float) ((x - 18.0) / 219.0), 0.0f, 1.0f);
            state.brightness = clamp(1.0f - (float) ((y - 112.0) / 149.0), 0.0f, 1.0f);
        } else if (state.colorDrag == 2) {
            state.hue = clamp((float) ((y - 112.0) / 149.0), 0.0f, 1.0f);
        } else if (state.colorDrag == 3) {
            state.alpha = clamp((float) ((x - 18.0) / 247.0), 0.0f, 1.0f);
        }
        state.color = hsv(state.hue, state.saturation, state.brightness, state.alpha);
    }

    /**
     * The cell is clamped, so a stroke dragged past the grid paints edge cells: x 50 gives
     * (50-18)/16 = 2. The eyedropper (tool 1) picks only non-transparent cells. Eyedropper and
     * fill both end the stroke at once, and fill also saves.
     */
    private static void paintAt(Object screen, EditorV240.Profile profile, State state, double x, double y, boolean start) {
        normalizeCanvas(profile, state);
        int cx = clamp((int) ((x - 18.0) / 16.0), 0, 15);
        int cy = clamp((int) ((y - 102.0) / 16.0), 0, 15);
        EditorV240.CanvasData cd = profile.canvases.get(state.canvasIndex);
        if (state.tool == 1) {
            int picked = cd.canvas.pixels[cy * 16 + cx];
            if ((picked >>> 24) != 0) {
                state.color = picked;
                setHsv(state, picked);
            }
            state.painting = false;
            return;
        }
        if (state.tool == 2) {
            flood(cd.canvas.pixels, cx, cy, forceAlpha(state.color));
            state.painting = false;
            saveNow(screen);
            return;
        }
        // The eraser (tool 3) writes 0, meaning transparent. The pen writes the picker colour with
        // alpha forced opaque when it is 0.
        int color = state.tool == 3 ? 0 : forceAlpha(state.color);
        // While dragging, a line joins the previous cell to this one so fast motion leaves no
        // gaps. A press, or the first event after reset, sets one cell.
        if (!start && state.lastCellX >= 0) {
            line(cd.canvas.pixels, state.lastCellX, state.lastCellY, cx, cy, color);
        } else {
            cd.canvas.pixels[cy * 16 + cx] = color;
        }
        state.lastCellX = cx;
        state.lastCellY = cy;
        touch(screen, profile);
    }

    /**
     * Axis X uses dx, axis Y uses -dy because screen y grows downward, and axis Z uses whichever
     * component is larger. Move and size scale pixels by 0.01, rotation by 1° per pixel. With snap
     * on, rotating by dx 3 gives round(3/5) = 1, so the result is 5°.
     */
    private static boolean applyDrag(EditorV240.Profile profile, State state, float dx, float dy) {
        float amount = state.axis == 0 ? dx : state.axis == 1 ? -dy : (Math.abs(dx) > Math.abs(dy) ? dx : dy);
        amount *= state.mode == 0 ? 0.01f : state.mode == 1 ? 1.0f : 0.01f;
        if (state.snap) {
            float q = state.mode == 0 ? 0.05f : state.mode == 1 ? 5.0f : 0.05f;
            // Snapping rounds each event's amount to the step. Example for move: 0.07 becomes
            // 0.05, while 0.02 rounds to 0 and false is returned.
            amount = Math.round(amount / q) * q;
            if (amount == 0.0f) {
                return false;
            }
        }
        if (state.targetCanvas) {
            normalizeCanvas(profile, state);
            EditorV240.CanvasData cd = profile.canvases.get(state.canvasIndex);
            if (state.mode == 0) {
                if (state.axis == 0) cd.canvas.x += amount; else if (state.axis == 1) cd.canvas.y += amount; else cd.canvas.z += amount;
            } else if (state.mode == 1) {
                if (state.axis == 0) cd.canvas.rx += amount; else if (state.axis == 1) cd.canvas.ry += amount; else cd.canvas.rz += amount;
            } else {
                // nz keeps a scale from reaching zero and within ±20.
                if (state.axis == 0) cd.sx = nz(cd.sx + amount); else if (state.axis == 1) cd.sy = nz(cd.sy + amount); else cd.sz = nz(cd.sz + amount);
            }
        } else {
            CosmeticEditorData.Transform t = selectedSlot(profile, state).transform;
            if (state.mode == 0) {
                if (state.axis == 0) t.x += amount; else if (state.axis == 1) t.y += amount; else t.z += amount;
            } else if (state.mode == 1) {
                if (state.axis == 0) t.rx += amount; else if (state.axis == 1) t.ry += amount; else t.rz += amount;
            } else {
                if (state.axis == 0) t.sx = nz(t.sx + amount); else if (state.axis == 1) t.sy = nz(t.sy + amount); else t.sz = nz(t.sz + amount);
            }
        }
        return true;
    }

    /**
     * Row index mapping matches the v arrays in drawTransform. An index outside 0–8 changes
     * nothing.
     */
    private static void adjustValue(EditorV240.Profile profile, State state, int index, float delta, boolean canvas) {
        if (canvas) {
            normalizeCanvas(profile, state);
            EditorV240.CanvasData cd = profile.canvases.get(state.canvasIndex);
            switch (index) {
                case 0:
                    cd.canvas.x += delta;
                    break;
                case 1:
                    cd.canvas.y += delta;
                    break;
                case 2:
                    cd.canvas.z += delta;
                    break;
                case 3:
                    cd.canvas.rx += delta;
                    break;
                case 4:
                    cd.canvas.ry += delta;
                    break;
                case 5:
                    cd.canvas.rz += delta;
                    break;
                case 6:
                    cd.sx = nz(cd.sx + delta);
                    break;
                case 7:
                    cd.sy = nz(cd.sy + delta);
                    break;
                case 8:
                    cd.sz = nz(cd.sz + delta);
                    break;
            }
        } else {
            CosmeticEditorData.Transform t = selectedSlot(profile, state).transform;
            switch (index) {
                case 0:
                    t.x += delta;
                    break;
                case 1:
                    t.y += delta;
                    break;
                case 2:
                    t.z += delta;
                    break;
                case 3:
                    t.rx += delta;
                    break;
                case 4:
                    t.ry += delta;
                    break;
                case 5:
                    t.rz += delta;
                    break;
                case 6:
                    t.sx = nz(t.sx + delta);
                    break;
                case 7:
                    t.sy = nz(t.sy + delta);
                    break;
                case 8:
                    t.sz = nz(t.sz + delta);
                    break;
            }
        }
    }

    /**
     * 0.05 for position and size, 5° for rotation. These equal the snap steps used in applyDrag.
     */
    private static float step(int index) {
        return index < 3 ? 0.05f : index < 6 ? 5.0f : 0.05f;
    }

    /**
     * Draws the button and registers its virtual rectangle as a Hit in the same call. Label y is
     * max(5, (h-8)/2): 5 for height 18 or 20, and 7 for height 22.
     */
    private static void button(Object screen, Object g, State state, int x, int y, int w, int h, String label, boolean selected, Runnable action) {
        fill(g, x, y, x + w, y + h, selected ? 0xFF516A9A : 0xFF343B4A);
        outline(g, x, y, w, h, selected ? 0xFFAFC9FF : 0xFF667189);
        text(screen, g, label, x + 5, y + Math.max(5, (h - 8) / 2), 0xFFFFFFFF);
        state.hits.add(new Hit(x, y, w, h, action));
    }

    /**
     * Four one-pixel strips inside the w×h box. fill treats x2 and y2 as the far edge, so the
     * right strip spans x+w-1 to x+w.
     */
    private static void outline(Object g, int x, int y, int w, int h, int color) {
        fill(g, x, y, x + w, y + 1, color);
        fill(g, x, y + h - 1, x + w, y + h, color);
        fill(g, x, y, x + 1, y + h, color);
        fill(g, x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Resolves the owner and local data on every call and returns whatever EditorV240's private
     * profile method gives for them.
     */
    private static EditorV240.Profile profile(Object screen) throws Exception {
        if (M_PROFILE == null) {
            M_PROFILE = EditorV240.class.getDeclaredMethod("profile", UUID.class, CosmeticEditorData.class);
            M_PROFILE.setAccessible(true);
        }
        UUID owner = owner(screen);
        CosmeticEditorData data = CosmeticEditorData.local(owner);
        return (EditorV240.Profile) M_PROFILE.invoke(null, owner, data);
    }

    /**
     * Copies the profile into the legacy data and marks it dirty. Failures are dropped silently,
     * so frequent drag updates never raise errors.
     */
    private static void touch(Object screen, EditorV240.Profile profile) {
        try {
            CosmeticEditorData data = CosmeticEditorData.local(owner(screen));
            if (M_SYNC_LEGACY == null) {
                M_SYNC_LEGACY = EditorV240.class.getDeclaredMethod("syncLegacyFromProfile", EditorV240.Profile.class, CosmeticEditorData.class);
                M_SYNC_LEGACY.setAccessible(true);
            }
            M_SYNC_LEGACY.invoke(null, profile, data);
            data.markDirty();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Order: sync into the data, save the profile, save local data, then sync the runtime. The
     * first failure skips the remaining steps and is shown in the status line.
     */
    private static void saveNow(Object screen) {
        try {
            EditorV240.Profile profile = profile(screen);
            touch(screen, profile);
            if (M_SAVE_PROFILE == null) {
                M_SAVE_PROFILE = EditorV240.class.getDeclaredMethod("saveProfile", EditorV240.Profile.class);
                M_SAVE_PROFILE.setAccessible(true);
            }
            M_SAVE_PROFILE.invoke(null, profile);
            CosmeticEditorData.local(owner(screen)).saveLocal();
            CosmeticEditorRuntime.syncLocal(owner(screen));
        } catch (Throwable t) {
            state(screen).status = "保存エラー: " + shortError(t);
        }
    }

    /**
     * Any lookup or call failure yields an empty list, which callers treat as having no presets.
     */
    @SuppressWarnings("unchecked")
    private static List<String> presetNames() {
        try {
            if (M_PRESET_NAMES == null) {
                M_PRESET_NAMES = EditorV240.class.getDeclaredMethod("presetNames");
                M_PRESET_NAMES.setAccessible(true);
            }
            return (List<String>) M_PRESET_NAMES.invoke(null);
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    /**
     * Blank names are rejected, and the stored name is trimmed. Unlike load, this does not call
     * saveNow.
     */
    private static void savePreset(Object screen, String name) {
        State state = state(screen);
        if (name == null || name.trim().isEmpty()) {
            state.status = "プリセット名を入力してください";
            return;
        }
        try {
            if (M_SAVE_PRESET == null) {
                M_SAVE_PRESET = EditorV240.class.getDeclaredMethod("savePreset", EditorV240.Profile.class, String.class);
                M_SAVE_PRESET.setAccessible(true);
            }
            M_SAVE_PRESET.invoke(null, profile(screen), name.trim());
            state.status = "保存: " + name.trim();
        } catch (Throwable t) {
            state.status = "プリセット保存失敗: " + shortError(t);
        }
    }

    /**
     * The index is checked against a freshly read list, not the one drawn, and saveNow then
     * persists and syncs the loaded values.
     */
    private static void loadSelectedPreset(Object screen) {
        State state = state(screen);
        List<String> names = presetNames();
        if (names.isEmpty() || state.presetIndex < 0 || state.presetIndex >= names.size()) {
            state.status = "呼び出すプリセットを選択";
            return;
        }
        try {
            if (M_LOAD_PRESET == null) {
                M_LOAD_PRESET = EditorV240.class.getDeclaredMethod("loadPresetInto", EditorV240.Profile.class, String.class);
                M_LOAD_PRESET.setAccessible(true);
            }
            M_LOAD_PRESET.invoke(null, profile(screen), names.get(state.presetIndex));
            saveNow(screen);
            state.status = "呼び出し: " + names.get(state.presetIndex);
        } catch (Throwable t) {
            state.status = "呼び出し失敗: " + shortError(t);
        }
    }

    /**
     * The selection moves back one, but not below 0, so it stays in range when the last entry is
     * deleted.
     */
    private static void deleteSelectedPreset(Object screen) {
        State state = state(screen);
        List<String> names = presetNames();
        if (names.isEmpty() || state.presetIndex < 0 || state.presetIndex >= names.size()) {
            state.status = "削除するプリセットを選択";
            return;
        }
        String name = names.get(state.presetIndex);
        try {
            if (M_DELETE_PRESET == null) {
                M_DELETE_PRESET = EditorV240.class.getDeclaredMethod("deletePreset", String.class);
                M_DELETE_PRESET.setAccessible(true);
            }
            M_DELETE_PRESET.invoke(null, name);
            state.presetIndex = Math.max(0, state.presetIndex - 1);
            state.status = "削除: " + name;
        } catch (Throwable t) {
            state.status = "削除失敗: " + shortError(t);
        }
    }

    /**
     * A rename loads the old preset into a scratch profile, saves it under the new name, and then
     * deletes the old one unless both names are one file. The profile being edited is left as it
     * is: loading also writes the owner's profile file, and the save after every button writes
     * the edited profile back. If the load or save throws, the delete is not reached.
     */
    private static void renameSelectedPreset(Object screen) {
        State state = state(screen);
        List<String> names = presetNames();
        if (names.isEmpty() || state.presetIndex < 0 || state.presetIndex >= names.size() || state.presetName.trim().isEmpty()) {
            state.status = "対象と新しい名前を指定";
            return;
        }
        String oldName = names.get(state.presetIndex);
        String newName = state.presetName.trim();
        try {
            // All three handles are resolved before any invoke, so a missing method aborts before
            // any preset file is touched.
            if (M_LOAD_PRESET == null) {
                M_LOAD_PRESET = EditorV240.class.getDeclaredMethod("loadPresetInto", EditorV240.Profile.class, String.class);
                M_LOAD_PRESET.setAccessible(true);
            }
            if (M_SAVE_PRESET == null) {
                M_SAVE_PRESET = EditorV240.class.getDeclaredMethod("savePreset", EditorV240.Profile.class, String.class);
                M_SAVE_PRESET.setAccessible(true);
            }
            if (M_DELETE_PRESET == null) {
                M_DELETE_PRESET = EditorV240.class.getDeclaredMethod("deletePreset", String.class);
                M_DELETE_PRESET.setAccessible(true);
            }
            EditorV240.Profile profile = new EditorV240.Profile(owner(screen));
            M_LOAD_PRESET.invoke(null, profile, oldName);
            M_SAVE_PRESET.invoke(null, profile, newName);
            if (!EditorV240.sanitize(oldName).equals(EditorV240.sanitize(newName))) {
                M_DELETE_PRESET.invoke(null, oldName);
            }
            state.status = "改名: " + oldName + " → " + newName;
        } catch (Throwable t) {
            state.status = "改名失敗: " + shortError(t);
        }
    }

    /**
     * Set and part are clamped to the current counts, and the final index is clamped to the slot
     * array. With armorSets lowered to 2 while armorSet is 5, set 1 is used.
     */
    private static EditorV240.SlotData selectedSlot(EditorV240.Profile profile, State state) {
        int index = state.armorSelection
                ? EditorV240.armorIndex(clamp(state.armorSet, 0, profile.armorSets - 1), clamp(state.armorPart, 0, 3))
                : EditorV240.handIndex(clamp(state.handSet, 0, profile.handSets - 1), clamp(state.handSide, 0, 1));
        return profile.slots[clamp(index, 0, profile.slots.length - 1)];
    }

    /**
     * Guarantees at least one canvas and an in-range index. floorMod maps -1 to the last canvas.
     */
    private static void normalizeCanvas(EditorV240.Profile profile, State state) {
        if (profile.canvases.isEmpty()) {
            profile.canvases.add(new EditorV240.CanvasData());
        }
        state.canvasIndex = Math.floorMod(state.canvasIndex, profile.canvases.size());
    }

    /**
     * Fields are copied one by one, so the clipboard never stores the source SlotData object
     * itself.
     */
    private static EditorV240.SlotData copySlot(EditorV240.SlotData source) {
        EditorV240.SlotData copy = new EditorV240.SlotData();
        copySlotInto(copy, source);
        return copy;
    }

    private static void copySlotInto(EditorV240.SlotData target, EditorV240.SlotData source) {
        copyTransform(target.transform, source.transform);
        target.fixed = source.fixed;
        target.color = source.color;
    }

    private static void copyTransform(CosmeticEditorData.Transform target, CosmeticEditorData.Transform source) {
        target.anchor = source.anchor;
        target.x = source.x;
        target.y = source.y;
        target.z = source.z;
        target.rx = source.rx;
        target.ry = source.ry;
        target.rz = source.rz;
        target.sx = source.sx;
        target.sy = source.sy;
        target.sz = source.sz;
        target.visible = source.visible;
    }

    private static EditorV240.CanvasData copyCanvas(EditorV240.CanvasData source) {
        EditorV240.CanvasData copy = new EditorV240.CanvasData();
        copyCanvasInto(copy, source);
        return copy;
    }

    /**
     * Pixels go into the target's existing array, up to the shorter of the two lengths.
     */
    private static void copyCanvasInto(EditorV240.CanvasData target, EditorV240.CanvasData source) {
        target.canvas.anchor = source.canvas.anchor;
        target.canvas.x = source.canvas.x;
        target.canvas.y = source.canvas.y;
        target.canvas.z = source.canvas.z;
        target.canvas.rx = source.canvas.rx;
        target.canvas.ry = source.canvas.ry;
        target.canvas.rz = source.canvas.rz;
        target.canvas.scale = source.canvas.scale;
        target.canvas.visible = source.canvas.visible;
        System.arraycopy(source.canvas.pixels, 0, target.canvas.pixels, 0, Math.min(source.canvas.pixels.length, target.canvas.pixels.length));
        target.sx = source.sx;
        target.sy = source.sy;
        target.sz = source.sz;
        target.fixed = source.fixed;
    }

    /**
     * Resets anchor, position, rotation, scale and visibility. Pixels and the fixed flag are kept.
     */
    private static void resetCanvasTransform(EditorV240.CanvasData cd) {
        cd.canvas.anchor = 0;
        cd.canvas.x = cd.canvas.y = cd.canvas.z = 0.0f;
        cd.canvas.rx = cd.canvas.ry = cd.canvas.rz = 0.0f;
        cd.canvas.scale = 1.0f;
        cd.sx = cd.sy = cd.sz = 1.0f;
        cd.canvas.visible = true;
    }

    /**
     * Scale is the smaller of the user scale and the fit-to-screen scale (with a 4-pixel margin
     * each side), but never below 0.25, and the panel is centred. On an 854×480 screen at 100%,
     * the fit is min(846/620, 472/430) ≈ 1.098, so the scale is 1.0 with offsets 117 and 25.
     */
    private static Layout layout(Object screen, EditorV240.Profile profile, double rawX, double rawY) {
        float userScale = clamp(profile.uiScale, 0.5f, 1.5f);
        float autoScale = Math.min((width(screen) - 8.0f) / BASE_W, (height(screen) - 8.0f) / BASE_H);
        float scale = Math.max(0.25f, Math.min(userScale, autoScale));
        double ox = (width(screen) - BASE_W * scale) * 0.5;
        double oy = (height(screen) - BASE_H * scale) * 0.5;
        return new Layout(scale, ox, oy);
    }

    /**
     * Used by input handlers before the first render. After that the render-time layout is
     * returned unchanged.
     */
    private static Layout ensureLayout(Object screen, EditorV240.Profile profile, double rawX, double rawY) {
        State state = state(screen);
        if (state.layout == null) {
            state.layout = layout(screen, profile, rawX, rawY);
        }
        return state.layout;
    }

    /**
     * Each invoke tries the listed method names in order on the graphics object's pose.
     */
    private static void pushUi(Object g, Layout layout) throws Exception {
        Object pose = guiPose(g);
        invoke(pose, new String[]{"pushPose", "m_85836_"});
        // A failure after the push pops it here, since the caller's finally is not yet entered.
        try {
            invoke(pose, new String[]{"translate", "m_252880_"}, layout.ox, layout.oy, 0.0);
            invoke(pose, new String[]{"scale", "m_85841_"}, layout.scale, layout.scale, 1.0f);
        } catch (Throwable t) {
            popUi(g);
            throw t;
        }
    }

    /**
     * Errors are swallowed because this runs from finally blocks and must not mask the original
     * exception.
     */
    private static void popUi(Object g) {
        try {
            invoke(guiPose(g), new String[]{"popPose", "m_85849_"});
        } catch (Throwable ignored) {
        }
    }

    private static Object guiPose(Object g) throws Exception {
        return invokeResult(g, new String[]{"pose", "m_280168_"});
    }

    /**
     * x1/y1 and x2/y2 are opposite corners. A failing fill is ignored so one bad draw does not end
     * the frame.
     */
    private static void fill(Object g, int x1, int y1, int x2, int y2, int color) {
        try {
            if (M_RAW_FILL == null) {
                M_RAW_FILL = EditorV240.class.getDeclaredMethod("rawFill", Object.class, int.class, int.class, int.class, int.class, int.class);
                M_RAW_FILL.setAccessible(true);
            }
            M_RAW_FILL.invoke(null, g, x1, y1, x2, y2, color);
        } catch (Throwable ignored) {
        }
    }

    private static void text(Object screen, Object g, String s, int x, int y, int color) {
        try {
            if (M_TEXT == null) {
                M_TEXT = EditorV240.class.getDeclaredMethod("text", Object.class, Object.class, String.class, int.class, int.class, int.class);
                M_TEXT.setAccessible(true);
            }
            // EditorV240.text takes the graphics object first and the screen second.
            M_TEXT.invoke(null, g, screen, s, x, y, color);
        } catch (Throwable ignored) {
        }
    }

    private static void renderPreview(Object screen, int x, int y, int size, float yaw, float pitch) {
        try {
            if (M_RENDER_PREVIEW == null) {
                M_RENDER_PREVIEW = EditorV240.class.getDeclaredMethod("renderPlayerPreview", Object.class, int.class, int.class, int.class, float.class, float.class);
                M_RENDER_PREVIEW.setAccessible(true);
            }
            M_RENDER_PREVIEW.invoke(null, screen, x, y, size, yaw, pitch);
        } catch (Throwable t) {
            state(screen).status = "プレビュー描画失敗: " + shortError(t);
        }
    }

    /**
     * Searches the screen class and its superclasses for a field named owner.
     */
    private static UUID owner(Object screen) throws Exception {
        return (UUID) findField(screen.getClass(), "owner").get(screen);
    }

    private static int width(Object screen) {
        return intField(screen, "f_96543_", "width");
    }

    private static int height(Object screen) {
        return intField(screen, "f_96544_", "height");
    }

    /**
     * Tries each name in turn and returns the first readable int, or 0 if none can be read.
     */
    private static int intField(Object screen, String... names) {
        for (String n : names) {
            try {
                return findField(screen.getClass(), n).getInt(screen);
            } catch (Throwable ignored) {
            }
        }
        return 0;
    }

    /**
     * Walks from the given class up through its superclasses and returns the first declared field
     * with the name, made accessible.
     */
    private static Field findField(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void setScreenDragging(Object screen, boolean dragging) {
        try {
            findField(screen.getClass(), "f_96542_").setBoolean(screen, dragging);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Two independent attempts. The second, calling setScreen(null) on the object in field
     * f_96541_, runs even if onClose failed.
     */
    private static void closeScreen(Object screen) {
        try {
            invoke(screen, new String[]{"onClose", "m_7379_"});
        } catch (Throwable ignored) {
        }
        try {
            Object mc = findField(screen.getClass(), "f_96541_").get(screen);
            if (mc != null) {
                // The cast passes one null argument rather than a null varargs array, so
                // findMethod looks for a one-parameter method, and the null passes any parameter
                // type.
                invoke(mc, new String[]{"setScreen", "m_91152_"}, (Object) null);
            }
        } catch (Throwable ignored) {
        }
    }

    private static Object invokeResult(Object target, String[] names, Object... args) throws Exception {
        return findMethod(target.getClass(), names, args).invoke(target, args);
    }

    private static void invoke(Object target, String[] names, Object... args) throws Exception {
        findMethod(target.getClass(), names, args).invoke(target, args);
    }

    /**
     * Matches by name, parameter count and boxed type, searching each class before its superclass.
     * A null argument matches any type. getDeclaredMethods has no fixed order, so among several
     * matching overloads any one may be picked.
     */
    private static Method findMethod(Class<?> type, String[] names, Object[] args) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                boolean match = false;
                for (String n : names) {
                    if (m.getName().equals(n)) {
                        match = true;
                        break;
                    }
                }
                if (!match || m.getParameterCount() != args.length) {
                    continue;
                }
                Class<?>[] p = m.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < p.length; i++) {
                    if (args[i] != null && !box(p[i]).isInstance(args[i])) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(Arrays.toString(names));
    }

    /**
     * Needed because isInstance on a primitive class is always false, while reflective arguments
     * arrive boxed.
     */
    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        if (c == boolean.class) return Boolean.class;
        if (c == long.class) return Long.class;
        if (c == char.class) return Character.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return c;
    }

    /**
     * computeIfAbsent on the synchronized map, so every path, error handlers included, gets the
     * same State for a screen.
     */
    private static State state(Object screen) {
        return STATES.computeIfAbsent(screen, k -> new State());
    }

    /**
     * Pure white is treated as no tint, so the picker then starts on 0xFFFF4040. Failures fall
     * back to the same colour.
     */
    private static int initialColor(EditorV240.Profile profile, State state) {
        try {
            int c = selectedSlot(profile, state).color;
            return c == 0xFFFFFFFF ? 0xFFFF4040 : forceAlpha(c);
        } catch (Throwable t) {
            return 0xFFFF4040;
        }
    }

    /**
     * An alpha of 0 is treated as opaque so the picker never starts invisible.
     */
    private static void setHsv(State state, int argb) {
        float[] hsv = rgbToHsv((argb >> 16) & 255, (argb >> 8) & 255, argb & 255);
        state.hue = hsv[0];
        state.saturation = hsv[1];
        state.brightness = hsv[2];
        state.alpha = ((argb >>> 24) & 255) / 255.0f;
        if (state.alpha <= 0.0f) {
            state.alpha = 1.0f;
        }
    }

    /**
     * h -= floor(h) wraps the hue, so 1.0 acts as 0. Example: h 0.5 with s and v at 1 gives sector
     * 3 with f 0, so p = 0 and q = 1, which yields 0xFF00FFFF.
     */
    private static int hsv(float h, float s, float v, float a) {
        h -= (float) Math.floor(h);
        s = clamp(s, 0.0f, 1.0f);
        v = clamp(v, 0.0f, 1.0f);
        int i = (int) Math.floor(h * 6.0f);
        float f = h * 6.0f - i;
        float p = v * (1.0f - s);
        float q = v * (1.0f - f * s);
        float t = v * (1.0f - (1.0f - f) * s);
        float r, g, b;
        switch (Math.floorMod(i, 6)) {
            case 0:
                r = v;
                g = t;
                b = p;
                break;
            case 1:
                r = q;
                g = v;
                b = p;
                break;
            case 2:
                r = p;
                g = v;
                b = t;
                break;
            case 3:
                r = p;
                g = q;
                b = v;
                break;
            case 4:
                r = t;
                g = p;
                b = v;
                break;
            default:
                r = v;
                g = p;
                b = q;
                break;
        }
        return (clamp(Math.round(a * 255.0f), 0, 255) << 24)
                | (clamp(Math.round(r * 255.0f), 0, 255) << 16)
                | (clamp(Math.round(g * 255.0f), 0, 255) << 8)
                | clamp(Math.round(b * 255.0f), 0, 255);
    }

    /**
     * Returns hue in [0, 1), then saturation and value. For pure red (255, 0, 0), d is 1 and the
     * hue term is 0. When green is below blue with red at the maximum, the term is negative and
     * the final +1 brings it back into range.
     */
    private static float[] rgbToHsv(int r, int g, int b) {
        float rf = r / 255.0f;
        float gf = g / 255.0f;
        float bf = b / 255.0f;
        float max = Math.max(rf, Math.max(gf, bf));
        float min = Math.min(rf, Math.min(gf, bf));
        float d = max - min;
        float h;
        if (d == 0.0f) {
            h = 0.0f;
        } else if (max == rf) {
            h = ((gf - bf) / d) % 6.0f;
        } else if (max == gf) {
            h = ((bf - rf) / d) + 2.0f;
        } else {
            h = ((rf - gf) / d) + 4.0f;
        }
        h /= 6.0f;
        if (h < 0.0f) {
            h += 1.0f;
        }
        return new float[]{h, max == 0.0f ? 0.0f : d / max, max};
    }

    /**
     * Only a zero alpha byte is replaced: 0x00123456 becomes 0xFF123456, while 0x80123456 is
     * unchanged.
     */
    private static int forceAlpha(int c) {
        return (c & 0xFFFFFF) | ((c >>> 24 == 0 ? 255 : c >>> 24) << 24);
    }

    /**
     * Integer Bresenham line from (x0, y0) to (x1, y1), including both ends. Every plotted cell is
     * bounds-checked against the 16×16 grid.
     */
    private static void line(int[] pixels, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            if (x0 >= 0 && x0 < 16 && y0 >= 0 && y0 < 16) {
                pixels[y0 * 16 + x0] = color;
            }
            if (x0 == x1 && y0 == y1) {
                return;
            }
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    /**
     * Breadth-first 4-neighbour fill of the region matching the start value. The early return
     * matters: when the new colour equals the target, recoloured cells would still match and the
     * loop would never end. Duplicate queue entries are skipped by the recheck at the top of the
     * loop.
     */
    private static void flood(int[] pixels, int x, int y, int color) {
        int target = pixels[y * 16 + x];
        if (target == color) {
            return;
        }
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(y * 16 + x);
        while (!queue.isEmpty()) {
            int index = queue.removeFirst();
            if (pixels[index] != target) {
                continue;
            }
            pixels[index] = color;
            int px = index % 16;
            int py = index / 16;
            if (px > 0) queue.add(index - 1);
            if (px < 15) queue.add(index + 1);
            if (py > 0) queue.add(index - 16);
            if (py < 15) queue.add(index + 16);
        }
    }

    /**
     * floorMod lets any int, including negative ones, pick a valid name.
     */
    private static String anchor(int i) {
        String[] n = {"元位置", "頭", "胴体", "背中", "右腕", "左腕", "右脚", "左脚", "足元", "前方"};
        return n[Math.floorMod(i, n.length)];
    }

    private static String canvasAnchor(int i) {
        String[] n = {"体前", "体後", "顔前", "頭後", "左側", "右側", "前方浮遊", "後方浮遊"};
        return n[Math.floorMod(i, n.length)];
    }

    private static String modeName(State state) {
        return new String[]{"移動", "回転", "サイズ"}[clamp(state.mode, 0, 2)];
    }

    private static String axisName(State state) {
        return "XYZ".substring(clamp(state.axis, 0, 2), clamp(state.axis, 0, 2) + 1);
    }

    /**
     * Values within ±0.005 are snapped to 0 so "-0.00" never appears. For example, -0.004 shows as
     * 0.00.
     */
    private static String format(float f) {
        if (Math.abs(f) < 0.005f) f = 0.0f;
        return String.format("%.2f", f);
    }

    /**
     * Keeps a scale away from zero while keeping its sign, then clamps it to ±20: 0.004 becomes
     * 0.01, -0.003 becomes -0.01, and 25 becomes 20.
     */
    private static float nz(float f) {
        if (f >= 0.0f && f < 0.01f) return 0.01f;
        if (f < 0.0f && f > -0.01f) return -0.01f;
        return clamp(f, -20.0f, 20.0f);
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean inside(double x, double y, int left, int top, int w, int h) {
        return x >= left && x < left + w && y >= top && y < top + h;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Wraps into the half-open range [min, max). Several periods are removed by the loops, so 380
     * in [-180, 180) becomes 20.
     */
    private static float wrap(float v, float min, float max) {
        float r = max - min;
        while (v < min) v += r;
        while (v >= max) v -= r;
        return v;
    }

    /**
     * Reflective calls wrap errors, so the deepest cause is reported with its simple class name
     * and message.
     */
    private static String shortError(Throwable t) {
        Throwable r = t;
        while (r.getCause() != null) r = r.getCause();
        String m = r.getMessage();
        return r.getClass().getSimpleName() + (m == null ? "" : ": " + m);
    }

    /**
     * vx/vy map raw screen coordinates to panel coordinates, and ax/ay map them back. With scale
     * 0.5 and ox 100, raw 150 gives virtual 100, and ax(100) gives 150.
     */
    private static final class Layout {
        final float scale;
        final double ox, oy;

        Layout(float scale, double ox, double oy) {
            this.scale = scale;
            this.ox = ox;
            this.oy = oy;
        }

        double vx(double raw) {
            return (raw - ox) / scale;
        }

        double vy(double raw) {
            return (raw - oy) / scale;
        }

        int ax(double virtual) {
            return (int) Math.round(ox + virtual * scale);
        }

        int ay(double virtual) {
            return (int) Math.round(oy + virtual * scale);
        }
    }

    /**
     * A virtual-space rectangle paired with the action to run when a click lands inside it.
     */
    private static final class Hit {
        final int x, y, w, h;
        final Runnable action;

        Hit(int x, int y, int w, int h, Runnable action) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }

        boolean contains(double px, double py) {
            return inside(px, py, x, y, w, h);
        }
    }

    /**
     * Editor state for one screen. It lives only as long as the screen's entry in STATES and is
     * never written to disk.
     */
    private static final class State {
        int tab = 0;
        boolean targetCanvas = false;
        boolean armorSelection = true;
        /**
         * armorPart starts at 3, the last of the four armor part buttons.
         */
        int armorSet = 0, armorPart = 3;
        int handSet = 0, handSide = 0;
        int canvasIndex = 0;
        int tool = 0;
        int mode = 0;
        int axis = 0;
        boolean snap = false;
        boolean leftDrag = false, rightDrag = false, painting = false;
        /**
         * 0 means no colour drag. 1, 2 and 3 are the square, the hue bar and the alpha bar.
         */
        int colorDrag = 0;
        /**
         * -1 means the next pen event has no previous cell to draw a line from.
         */
        int lastCellX = -1, lastCellY = -1;
        double lastRawX, lastRawY;
        /**
         * Preview orientation in degrees, kept by drag within [-180, 180) for yaw and ±35 for
         * pitch.
         */
        float yaw = 25, pitch = 5;
        int color = 0xFFFF4040;
        /**
         * Integer.MIN_VALUE marks that no colour has been copied yet.
         */
        int copiedColor = Integer.MIN_VALUE;
        float hue, saturation, brightness;
        float alpha = 1.0f;
        EditorV240.SlotData copiedSlot;
        EditorV240.CanvasData copiedCanvas;
        String presetName = "";
        int presetIndex = 0;
        int presetPage = 0;
        String status = "";
        /**
         * The layout from the last render, reused by input handlers.
         */
        Layout layout;
        final List<Hit> hits = new ArrayList<>();
    }
}
