/*
 * Runs a scaled, tabbed editor for cosmetic slot transforms, 16×16 pixel canvases, colours,
 * presets and settings, calling EditorV240 helpers by reflection. Each screen object keys its own
 * State. render rebuilds the Layout and the Hit list every frame, and mouseClicked tests clicks
 * against those hits, so input acts on what the last frame drew. All drawing and hit coordinates
 * use a 640×430 virtual space that Layout maps to window pixels. Edits go through finishEdit,
 * applyDrag, adjustValue or paintAt. touch copies the profile into CosmeticEditorData, saveNow
 * also writes it out, and onClose saves and then drops the per-screen entries.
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
 * Has only static members and a private constructor. Every entry point takes the screen as a plain
 * Object and looks up that screen's State, so the screen object itself is the key to all
 * per-editor memory kept here.
 */
public final class EditorV257 {
    /**
     * Size of the virtual canvas that every drawing call and hit test below uses. Layout scales
     * this 640×430 box to fit the window. The preview box constants are shared by drawing, hover,
     * click and drag tests, so moving the preview only means changing them here.
     */
    private static final int BASE_W = 640;
    private static final int CONTROL_W = 396;
    private static final int PREVIEW_X = 404;
    private static final int PREVIEW_Y = 48;
    private static final int PREVIEW_W = 228;
    private static final int PREVIEW_H = 330;
    private static final int BASE_H = 430;

    /**
     * The weak keys let a screen that is dropped without onClose still be collected together with
     * its State. onClose removes the entry outright. Wrapping in a synchronized map puts each
     * single get, put or remove under one lock.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<Object, State>());
    /**
     * Filled only by profile() when loading the real profile throws. Repeated calls for the same
     * screen then get the same temporary Profile, so edits made during that session add up instead
     * of starting over on every frame.
     */
    private static final Map<Object, EditorV240.Profile> FALLBACK_PROFILES =
            Collections.synchronizedMap(new WeakHashMap<Object, EditorV240.Profile>());
    /**
     * Set at the start of render and removed in its finally block. While it is set, fill and text
     * map virtual coordinates to screen pixels. Outside render they draw at the raw values they
     * are given.
     */
    private static final ThreadLocal<Layout> ACTIVE_LAYOUT = new ThreadLocal<Layout>();

    /**
     * Reflective handles to EditorV240 static helpers. Each one is looked up on first use, made
     * accessible and then reused by later calls.
     */
    private static Method M_PROFILE;
    private static Method M_SAVE_PROFILE;
    private static Method M_SYNC_LEGACY;
    private static Method M_RENDER_PREVIEW;
    private static Method M_RAW_FILL;
    private static Method M_TEXT;
    private static Method M_SAVE_PRESET;
    private static Method M_LOAD_PRESET;
    private static Method M_PRESET_NAMES;
    private static Method M_DELETE_PRESET;

    private EditorV257() {
    }

    /**
     * Runs EditorV240.onInit first, then seeds the picker from the colour of the selected slot.
     * That is armor set 0, part 3 under State's defaults. setHsv splits the colour so the picker
     * markers match it. Any failure ends up as an error status instead of being thrown to the
     * caller.
     */
    public static void onInit(Object screen) {
        try {
            EditorV240.onInit(screen);
            State state = state(screen);
            state.color = initialColor(profile(screen), state);
            setHsv(state, state.color);
            state.previewYaw = 20.0F;
            state.previewPitch = 0.0F;
            state.status = "右側プレビューを直接ドラッグしてリアルタイム調整";
        } catch (Throwable throwable) {
            state(screen).status = "初期化エラー: " + shortError(throwable);
        }
    }

    /**
     * Calling finishEdit with apply set commits a half-typed number before the save, so closing
     * behaves like pressing Enter. The finally block clears both maps even when saving or
     * EditorV240.onClose throws, so if the same screen object is shown again it starts from fresh
     * state.
     */
    public static void onClose(Object screen) {
        State state = state(screen);
        try {
            finishEdit(screen, profile(screen), state, true);
            saveNow(screen);
            EditorV240.onClose(screen);
        } catch (Throwable ignored) {
        } finally {
            STATES.remove(screen);
            FALLBACK_PROFILES.remove(screen);
        }
    }

    /**
     * The order matters. The layout is computed and stored for the input handlers, the mouse
     * position is turned into virtual hover coordinates for button highlighting, and hits is
     * cleared before anything is drawn. Hits are then appended in draw order, so the list matches
     * exactly what this frame shows.
     */
    public static void render(Object screen, Object graphics, int mouseX, int mouseY, float partialTick) {
        State state = state(screen);
        try {
            EditorV240.Profile profile = profile(screen);
            Layout layout = layout(screen, profile, mouseX, mouseY);
            state.layout = layout;
            state.hoverX = layout.vx(mouseX);
            state.hoverY = layout.vy(mouseY);
            state.hits.clear();
            ACTIVE_LAYOUT.set(layout);

            // Backgrounds are drawn first because later fills paint over them: the whole 640×430
            // area, the control column and the preview column.
            fill(graphics, 0, 0, BASE_W, BASE_H, 0xE6101118);
            fill(graphics, 6, 6, 394, BASE_H - 6, 0xE6222633);
            fill(graphics, 400, 6, 634, 424, 0xE61A1E29);
            text(screen, graphics, "CosmerRio 装飾エディター", 14, 14, 0xFFFFFFFF);
            text(screen, graphics, "UI " + Math.round(profile.uiScale * 100.0F) + "%", 310, 15, 0xFFB9C8E8);
            drawTabs(screen, graphics, state);

            // Tab indexes: 0 transform, 1 paint grid, 2 colour, 3 presets. Any other value, in
            // practice 4, shows settings.
            switch (state.tab) {
                case 0:
                    drawTransform(screen, graphics, profile, state);
                    break;
                case 1:
                    drawPaint(screen, graphics, profile, state);
                    break;
                case 2:
                    drawColor(screen, graphics, profile, state);
                    break;
                case 3:
                    drawPresets(screen, graphics, profile, state);
                    break;
                default:
                    drawSettings(screen, graphics, profile, state);
                    break;
            }
            // The preview panel registers no hits. Clicks on it fall through the hit loop to the
            // explicit preview test in mouseClicked.
            drawPreviewPanel(screen, graphics, profile, state, layout);
            if (state.status != null && !state.status.isEmpty()) {
                text(screen, graphics, state.status, 14, BASE_H - 26, 0xFFFFD27A);
            }
        } catch (Throwable throwable) {
            state.status = "描画エラー: " + shortError(throwable);
            System.err.println("[CosmerRio] Editor render failed");
            throwable.printStackTrace(System.err);
            try {
                rawFillDirect(graphics, 4, 4, Math.max(5, width(screen) - 4), 34, 0xE0882020);
                rawTextDirect(screen, graphics, state.status, 10, 11, 0xFFFFFFFF);
            } catch (Throwable ignored) {
            }
        } finally {
            // Clearing the thread-local here means no fill or text call made later on this thread
            // can reuse a stale layout.
            ACTIVE_LAYOUT.remove();
        }
    }

    /**
     * The checks run in a fixed order. First a left click in the paint grid on tab 1, then the
     * colour picker areas, then the hits from the last frame, then the preview box. A click at
     * virtual (30, 110) on tab 1 lies in the grid (18..274 by 102..358), so it paints before any
     * button test is made.
     */
    public static boolean mouseClicked(Object screen, double mouseX, double mouseY, int button) {
        State state = state(screen);
        try {
            EditorV240.Profile profile = profile(screen);
            // Reuses the layout that the last render stored, so a click is mapped with the same
            // scale and offset that placed the buttons. A new layout is only built if no render
            // has run yet.
            Layout layout = ensureLayout(screen, profile, mouseX, mouseY);
            double vx = layout.vx(mouseX);
            double vy = layout.vy(mouseY);
            // Raw window coordinates are kept, not virtual ones. drag() converts both ends with
            // one layout so the step size stays consistent.
            state.lastRawX = mouseX;
            state.lastRawY = mouseY;

            if (state.tab == 1 && button == 0 && inside(vx, vy, 18, 102, 256, 256)) {
                // A number field that is still open is committed first, so its typed value lands
                // on the target it was opened for.
                finishEdit(screen, profile, state, true);
                state.painting = true;
                paintAt(screen, profile, state, vx, vy, true);
                return true;
            }
            if ((state.tab == 1 || state.tab == 2) && button == 0 && beginColorPick(state, vx, vy)) {
                finishEdit(screen, profile, state, true);
                updateColorPick(state, vx, vy);
                return true;
            }
            // Walking backwards tests the hit added last first. Where rectangles overlap, the one
            // drawn on top wins.
            for (int i = state.hits.size() - 1; i >= 0; i--) {
                Hit hit = state.hits.get(i);
                if (hit.contains(vx, vy)) {
                    hit.action.run();
                    // Every hit action is saved at once, including plain tab switches, so a button
                    // press never stays only in memory.
                    saveNow(screen);
                    return true;
                }
            }
            // In the preview box a left click starts a transform drag only on the transform tab. A
            // right click starts rotation on any tab. Any other button, or a left click on another
            // tab, returns false.
            if (inside(vx, vy, PREVIEW_X, PREVIEW_Y, PREVIEW_W, PREVIEW_H)) {
                finishEdit(screen, profile, state, true);
                if (button == 0 && state.tab == 0) {
                    state.leftDrag = true;
                    state.rightDrag = false;
                    setScreenDragging(screen, true);
                    state.status = modeName(state) + " " + axisName(state) + " をプレビュー上で調整中";
                    return true;
                }
                if (button == 1) {
                    state.rightDrag = true;
                    state.leftDrag = false;
                    setScreenDragging(screen, true);
                    state.status = "プレビューを回転中";
                    return true;
                }
            }
            return false;
        } catch (Throwable throwable) {
            state.status = "クリックエラー: " + shortError(throwable);
            return false;
        }
    }

    /**
     * Starts a drag here if none is active yet and the pointer is over the preview. lastRaw is set
     * to the previous position, the mouse minus the drag delta, so this first event still applies
     * its own motion. For example, mouse x 500 with dragX 4 stores 496, and drag() sees a step of
     * 4 raw pixels.
     */
    public static boolean mouseDragged(Object screen, double mouseX, double mouseY, int button, double dragX, double dragY) {
        State state = state(screen);
        try {
            Layout layout = ensureLayout(screen, profile(screen), mouseX, mouseY);
            double vx = layout.vx(mouseX);
            double vy = layout.vy(mouseY);
            if (!state.leftDrag && !state.rightDrag && inside(vx, vy, PREVIEW_X, PREVIEW_Y, PREVIEW_W, PREVIEW_H)) {
                state.lastRawX = mouseX - dragX;
                state.lastRawY = mouseY - dragY;
                if (button == 0 && state.tab == 0) {
                    state.leftDrag = true;
                }
                if (button == 1) {
                    state.rightDrag = true;
                }
            }
        } catch (Throwable ignored) {
        }
        // drag() runs even when the block above threw, so a drag that is already active keeps
        // going.
        return drag(screen, mouseX, mouseY);
    }

    /**
     * Polls the real button state, so drag flags are cleared even if a release event was missed.
     * While hovering the preview with a button held, it starts a drag. lastRaw is set to the
     * current position, so the first step from this path has zero delta.
     */
    public static void mouseMoved(Object screen, double mouseX, double mouseY) {
        State state = state(screen);
        try {
            Layout layout = ensureLayout(screen, profile(screen), mouseX, mouseY);
            double vx = layout.vx(mouseX);
            double vy = layout.vy(mouseY);
            boolean leftDown = mouseButtonDown(screen, 0);
            boolean rightDown = mouseButtonDown(screen, 1);
            if (!leftDown) {
                state.leftDrag = false;
            }
            if (!rightDown) {
                state.rightDrag = false;
            }
            if (!state.leftDrag && !state.rightDrag
                    && inside(vx, vy, PREVIEW_X, PREVIEW_Y, PREVIEW_W, PREVIEW_H)) {
                state.lastRawX = mouseX;
                state.lastRawY = mouseY;
                if (leftDown && state.tab == 0) {
                    state.leftDrag = true;
                } else if (rightDown) {
                    state.rightDrag = true;
                }
            }
        } catch (Throwable ignored) {
        }
        drag(screen, mouseX, mouseY);
    }

    /**
     * Only one action runs per event, in this order of precedence: colour picking, then painting,
     * then preview rotation, then the transform drag.
     */
    private static boolean drag(Object screen, double mouseX, double mouseY) {
        State state = state(screen);
        try {
            EditorV240.Profile profile = profile(screen);
            Layout layout = ensureLayout(screen, profile, mouseX, mouseY);
            double vx = layout.vx(mouseX);
            double vy = layout.vy(mouseY);
            // Deltas are taken in virtual units, so drag speed does not depend on the UI scale.
            // lastRaw is advanced before the branches so each event applies only its own step,
            // unless a transform step snaps to zero.
            double previousRawX = state.lastRawX, previousRawY = state.lastRawY;
            // Both points are converted with the same current layout, so a change of scale between
            // events does not show up as a jump.
            double previousVx = layout.vx(previousRawX);
            double previousVy = layout.vy(previousRawY);
            float dx = (float) (vx - previousVx);
            float dy = (float) (vy - previousVy);
            state.lastRawX = mouseX;
            state.lastRawY = mouseY;

            if (state.colorDrag != 0) {
                updateColorPick(state, vx, vy);
                return true;
            }
            if (state.painting) {
                paintAt(screen, profile, state, vx, vy, false);
                return true;
            }
            if (state.rightDrag) {
                // Rotation uses 1.25 per virtual unit for yaw and 0.75 for pitch. wrap keeps yaw
                // in [-180, 180): at 175, a dx of 8 adds 10, giving 185, which wraps to -175.
                // Pitch is clamped to ±45.
                state.previewYaw = wrap(state.previewYaw + dx * 1.25F, -180.0F, 180.0F);
                state.previewPitch = clamp(state.previewPitch + dy * 0.75F, -45.0F, 45.0F);
                return true;
            }
            if (state.leftDrag) {
                if (!applyDrag(screen, profile, state, dx, dy)) {
                    state.lastRawX = previousRawX;
                    state.lastRawY = previousRawY;
                    return true;
                }
                // Syncs the profile into the shared data without writing it to disk. The write
                // happens in mouseReleased, once per drag.
                touch(screen, profile);
                return true;
            }
            return false;
        } catch (Throwable throwable) {
            state.status = "ドラッグエラー: " + shortError(throwable);
            return false;
        }
    }

    /**
     * Clears every drag mode whatever button was released. lastCell goes back to -1 so the next
     * pen stroke starts at a single cell instead of drawing a line from the old stroke. The save
     * runs, and true is returned, only if some drag was active.
     */
    public static boolean mouseReleased(Object screen, double mouseX, double mouseY, int button) {
        State state = state(screen);
        boolean wasDragging = state.leftDrag || state.rightDrag || state.painting || state.colorDrag != 0;
        state.leftDrag = false;
        state.rightDrag = false;
        state.painting = false;
        state.colorDrag = 0;
        state.lastCellX = -1;
        state.lastCellY = -1;
        setScreenDragging(screen, false);
        if (wasDragging) {
            saveNow(screen);
        }
        return wasDragging;
    }

    /**
     * While a number field is open, keys go to that field. Escape (GLFW 256) cancels without
     * applying. Enter or keypad Enter (257 and 335) commit and save. Backspace (259) drops the
     * last character and Delete (261) clears the text. Any other key returns false so that
     * charTyped can add digits.
     */
    public static boolean keyPressed(Object screen, int keyCode, int scanCode, int modifiers) {
        State state = state(screen);
        try {
            EditorV240.Profile profile = profile(screen);
            if (state.editField >= 0) {
                if (keyCode == 256) {
                    finishEdit(screen, profile, state, false);
                    state.status = "数値入力をキャンセル";
                    return true;
                }
                if (keyCode == 257 || keyCode == 335) {
                    finishEdit(screen, profile, state, true);
                    saveNow(screen);
                    return true;
                }
                if (keyCode == 259) {
                    if (!state.editText.isEmpty()) {
                        state.editText = state.editText.substring(0, state.editText.length() - 1);
                    }
                    return true;
                }
                if (keyCode == 261) {
                    state.editText = "";
                    return true;
                }
                return false;
            }

            // With no field open, Escape closes the editor from any tab.
            if (keyCode == 256) {
                closeScreen(screen);
                return true;
            }
            // GLFW letter codes equal the ASCII capitals: 71 G, 82 R, 83 S, 88 X, 89 Y, 90 Z. They
            // work on every tab but the presets tab, where letters type the name, whenever no
            // number field is open.
            if (state.tab == 3 && keyCode >= 'A' && keyCode <= 'Z') {
                return false;
            }
            if (keyCode == 71) {
                state.mode = 0;
                state.status = "移動モード";
                return true;
            }
            if (keyCode == 82) {
                state.mode = 1;
                state.status = "回転モード";
                return true;
            }
            if (keyCode == 83) {
                state.mode = 2;
                state.status = "サイズモード";
                return true;
            }
            if (keyCode == 88) {
                state.axis = 0;
                return true;
            }
            if (keyCode == 89) {
                state.axis = 1;
                return true;
            }
            if (keyCode == 90) {
                state.axis = 2;
                return true;
            }
            // Only the presets tab gets past this point. Backspace shortens the preset name, and
            // Enter saves it. Backspace on an empty name falls through and returns false.
            if (state.tab != 3) {
                return false;
            }
            if (keyCode == 259 && !state.presetName.isEmpty()) {
                state.presetName = state.presetName.substring(0, state.presetName.length() - 1);
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                savePreset(screen, state.presetName);
                return true;
            }
            return false;
        } catch (Throwable throwable) {
            state.status = "キー入力エラー: " + shortError(throwable);
            return false;
        }
    }

    /**
     * The accepted characters are those Float.parseFloat can read, including an exponent, so "1e3"
     * commits as 1000. The text is capped at 24 characters. On the presets tab any character from
     * space upward except DEL is added, up to 32 characters.
     */
    public static boolean charTyped(Object screen, char chr, int modifiers) {
        State state = state(screen);
        if (state.editField >= 0) {
            if ((chr >= '0' && chr <= '9') || chr == '-' || chr == '+' || chr == '.' || chr == 'e' || chr == 'E') {
                if (state.editText.length() < 24) {
                    state.editText += chr;
                }
                return true;
            }
            return false;
        }
        if (state.tab == 3 && chr >= 32 && chr != 127 && state.presetName.length() < 32) {
            state.presetName += chr;
            return true;
        }
        return false;
    }

    /**
     * Tabs run left to right with a 4-unit gap, starting at x 12, 86, 172, 258 and 332. The last
     * one ends at 386, inside the control column. A tab click also resets colorDrag so a picker
     * drag cannot carry over to the new tab.
     */
    private static void drawTabs(Object screen, Object graphics, State state) {
        String[] names = {"装備変形", "絵・ブロック", "装飾カラー", "プリセット", "設定"};
        int[] widths = {70, 82, 82, 70, 54};
        int x = 12;
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            final int width = widths[i];
            button(screen, graphics, state, x, 32, width, 18, names[i], state.tab == i, () -> {
                state.tab = index;
                state.colorDrag = 0;
                state.status = names[index];
            });
            x += width + 4;
        }
    }

    /**
     * Shows either the selected canvas or the selected slot, depending on targetCanvas. The values
     * are read once when drawn. The nine rows sit at y = 132 + i·23, so the last one ends at 336,
     * just above the buttons at 344.
     */
    private static void drawTransform(Object screen, Object graphics, EditorV240.Profile profile, State state) {
        drawTarget(screen, graphics, profile, state, 14, 58, true);
        button(screen, graphics, state, 14, 108, 68, 18, "G 移動", state.mode == 0, () -> state.mode = 0);
        button(screen, graphics, state, 86, 108, 68, 18, "R 回転", state.mode == 1, () -> state.mode = 1);
        button(screen, graphics, state, 158, 108, 68, 18, "S サイズ", state.mode == 2, () -> state.mode = 2);
        button(screen, graphics, state, 234, 108, 38, 18, "X", state.axis == 0, () -> state.axis = 0);
        button(screen, graphics, state, 276, 108, 38, 18, "Y", state.axis == 1, () -> state.axis = 1);
        button(screen, graphics, state, 318, 108, 38, 18, "Z", state.axis == 2, () -> state.axis = 2);
        button(screen, graphics, state, 360, 108, 28, 18, state.snap ? "吸" : "滑", state.snap,
                () -> state.snap = !state.snap);

        if (state.targetCanvas) {
            // Makes sure a canvas exists and canvasIndex is in range before get() is called.
            normalizeCanvas(profile, state);
            EditorV240.CanvasData canvas = profile.canvases.get(state.canvasIndex);
            float[] values = {
                    canvas.canvas.x, canvas.canvas.y, canvas.canvas.z,
                    canvas.canvas.rx, canvas.canvas.ry, canvas.canvas.rz,
                    canvas.sx, canvas.sy, canvas.sz
            };
            String[] labels = {"位置X 左右", "位置Y 上下", "位置Z 前後", "向きX", "向きY", "向きZ", "サイズX", "サイズY", "サイズZ"};
            for (int i = 0; i < 9; i++) {
                // Row index i means 0–2 position, 3–5 rotation and 6–8 size. step, adjustValue,
                // setValue and currentValue use the same order.
                valueRow(screen, graphics, state, profile, labels[i], values[i], i, 14, 132 + i * 23, true);
            }
            // The lambdas capture the canvas object fetched for this frame. Their hits run on the
            // next click, against that same object.
            button(screen, graphics, state, 14, 344, 86, 20, "変形リセット", false, () -> resetCanvasTransform(canvas));
            button(screen, graphics, state, 104, 344, 68, 20, canvas.canvas.visible ? "表示ON" : "表示OFF",
                    canvas.canvas.visible, () -> canvas.canvas.visible = !canvas.canvas.visible);
            button(screen, graphics, state, 176, 344, 94, 20, canvas.fixed ? "アニメ固定ON" : "アニメ固定OFF",
                    canvas.fixed, () -> canvas.fixed = !canvas.fixed);
            // copyCanvas stores a separate copy, so later edits to the live canvas leave the
            // clipboard unchanged. The clipboard lives in State, so it belongs to this screen only
            // and is lost on close.
            button(screen, graphics, state, 274, 344, 54, 20, "コピー", false, () -> state.copiedCanvas = copyCanvas(canvas));
            button(screen, graphics, state, 332, 344, 54, 20, "貼付", false, () -> {
                if (state.copiedCanvas != null) {
                    copyCanvasInto(canvas, state.copiedCanvas);
                }
            });
            // A canvas anchor cycles through 8 values and a slot anchor through 10, which match
            // the lengths of the name tables in canvasAnchor and anchor.
            button(screen, graphics, state, 14, 370, 134, 20, "基準: " + canvasAnchor(canvas.canvas.anchor), false,
                    () -> canvas.canvas.anchor = Math.floorMod(canvas.canvas.anchor + 1, 8));
            // uniformFactor is read when the button is clicked, so Shift or Ctrl held at that
            // moment changes the factor.
            button(screen, graphics, state, 152, 370, 82, 20, "一括サイズ－", false,
                    () -> scaleCanvasUniform(canvas, uniformFactor(screen, false)));
            button(screen, graphics, state, 238, 370, 82, 20, "一括サイズ＋", false,
                    () -> scaleCanvasUniform(canvas, uniformFactor(screen, true)));
        } else {
            // selectedSlot clamps every index, so a selection left over from larger set counts
            // still resolves to a real slot.
            EditorV240.SlotData slot = selectedSlot(profile, state);
            CosmeticEditorData.Transform transform = slot.transform;
            float[] values = {
                    transform.x, transform.y, transform.z, transform.rx, transform.ry,
                    transform.rz, transform.sx, transform.sy, transform.sz
            };
            String[] labels = {"位置X 左右", "位置Y 上下", "位置Z 前後", "向きX", "向きY", "向きZ", "サイズX", "サイズY", "サイズZ"};
            for (int i = 0; i < 9; i++) {
                valueRow(screen, graphics, state, profile, labels[i], values[i], i, 14, 132 + i * 23, false);
            }
            button(screen, graphics, state, 14, 344, 72, 20, "枠リセット", false, transform::reset);
            button(screen, graphics, state, 90, 344, 76, 20, "全枠リセット", false, () -> {
                for (EditorV240.SlotData data : profile.slots) {
                    data.transform.reset();
                }
            });
            button(screen, graphics, state, 170, 344, 62, 20, transform.visible ? "表示ON" : "表示OFF",
                    transform.visible, () -> transform.visible = !transform.visible);
            button(screen, graphics, state, 236, 344, 94, 20, slot.fixed ? "アニメ固定ON" : "アニメ固定OFF",
                    slot.fixed, () -> slot.fixed = !slot.fixed);
            button(screen, graphics, state, 334, 344, 52, 20, "コピー", false, () -> state.copiedSlot = copySlot(slot));
            // This paste button sits below the copy button at the same x, because the first row is
            // full.
            button(screen, graphics, state, 334, 370, 52, 20, "貼付", false, () -> {
                if (state.copiedSlot != null) {
                    copySlotInto(slot, state.copiedSlot);
                }
            });
            button(screen, graphics, state, 14, 370, 144, 20, "基準: " + anchor(transform.anchor), false,
                    () -> transform.anchor = Math.floorMod(transform.anchor + 1, 10));
            button(screen, graphics, state, 162, 370, 78, 20, "一括サイズ－", false,
                    () -> scaleTransformUniform(transform, uniformFactor(screen, false)));
            button(screen, graphics, state, 244, 370, 78, 20, "一括サイズ＋", false,
                    () -> scaleTransformUniform(transform, uniformFactor(screen, true)));
        }
    }

    /**
     * Lays out the 16×16 canvas as cells 16 virtual units wide from (18, 102). Each cell is filled
     * 15 wide, leaving 1-unit gaps as grid lines. Cells with alpha 0 show a two-tone checkerboard
     * so transparency can be seen.
     */
    private static void drawPaint(Object screen, Object graphics, EditorV240.Profile profile, State state) {
        normalizeCanvas(profile, state);
        EditorV240.CanvasData canvas = profile.canvases.get(state.canvasIndex);
        button(screen, graphics, state, 14, 58, 28, 18, "<", false,
                () -> state.canvasIndex = Math.floorMod(state.canvasIndex - 1, profile.canvases.size()));
        text(screen, graphics, "絵 " + (state.canvasIndex + 1) + " / " + profile.canvases.size(), 48, 63, 0xFFFFFFFF);
        button(screen, graphics, state, 128, 58, 54, 18, "＋追加", false, () -> {
            // A new canvas is appended and selected straight away.
            profile.canvases.add(new EditorV240.CanvasData());
            state.canvasIndex = profile.canvases.size() - 1;
        });
        button(screen, graphics, state, 186, 58, 54, 18, "削除", false, () -> {
            // Deleting is refused while only one canvas is left. After removing the last entry,
            // normalizeCanvas wraps the index: with 3 canvases and index 2 removed, floorMod(2, 2)
            // selects 0.
            if (profile.canvases.size() > 1) {
                profile.canvases.remove(state.canvasIndex);
                normalizeCanvas(profile, state);
            }
        });
        button(screen, graphics, state, 244, 58, 28, 18, ">", false,
                () -> state.canvasIndex = Math.floorMod(state.canvasIndex + 1, profile.canvases.size()));

        String[] tools = {"ペン", "スポイト", "塗潰", "消し"};
        for (int i = 0; i < tools.length; i++) {
            final int index = i;
            // The button index is stored as state.tool, and paintAt branches on that number.
            button(screen, graphics, state, 14 + i * 66, 80, 62, 18, tools[i], state.tool == i,
                    () -> state.tool = index);
        }
        // Clears to 0, which has alpha 0, so every cell then shows the checkerboard.
        button(screen, graphics, state, 280, 80, 48, 18, "全消去", false, () -> Arrays.fill(canvas.canvas.pixels, 0));
        button(screen, graphics, state, 332, 80, 56, 18, canvas.canvas.visible ? "表示ON" : "表示OFF",
                canvas.canvas.visible, () -> canvas.canvas.visible = !canvas.canvas.visible);

        int cell = 16;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int px = 18 + x * cell;
                int py = 102 + y * cell;
                int color = canvas.canvas.pixels[y * 16 + x];
                if (color >>> 24 == 0) {
                    color = ((x + y) & 1) == 0 ? 0xFF30343D : 0xFF252932;
                }
                fill(graphics, px, py, px + cell - 1, py + cell - 1, color);
            }
        }
        // The outline is one unit larger than the 256×256 grid on each side, so it frames the
        // cells without covering them.
        outline(graphics, 17, 101, 258, 258, 0xFF8A96B2);
        drawMiniColor(screen, graphics, state, 286, 112);
        button(screen, graphics, state, 282, 210, 104, 20, "自由色を作る", false, () -> state.tab = 2);
        button(screen, graphics, state, 282, 236, 50, 20, "コピー", false, () -> state.copiedCanvas = copyCanvas(canvas));
        button(screen, graphics, state, 336, 236, 50, 20, "貼付", false, () -> {
            if (state.copiedCanvas != null) {
                copyCanvasInto(canvas, state.copiedCanvas);
            }
        });
        button(screen, graphics, state, 282, 262, 104, 20, canvas.fixed ? "アニメ固定ON" : "アニメ固定OFF", canvas.fixed,
                () -> canvas.fixed = !canvas.fixed);
        text(screen, graphics, "変形は「装備変形」タブで", 282, 292, 0xFFBEC8DD);
        text(screen, graphics, "対象を「絵」に切替", 282, 304, 0xFFBEC8DD);
    }

    /**
     * Calling drawTarget without the canvas option sets targetCanvas to false, so this tab always
     * edits a slot. The large swatch shows the picker colour and its ARGB hex value.
     */
    private static void drawColor(Object screen, Object graphics, EditorV240.Profile profile, State state) {
        drawTarget(screen, graphics, profile, state, 14, 58, false);
        drawColorPicker(screen, graphics, state);
        fill(graphics, 286, 120, 382, 182, 0xFF1B1E27);
        fill(graphics, 294, 128, 374, 174, state.color);
        outline(graphics, 286, 120, 96, 62, 0xFF8491AC);
        text(screen, graphics, String.format("#%08X", state.color), 292, 188, 0xFFFFFFFF);
        if (!state.targetCanvas) {
            EditorV240.SlotData slot = selectedSlot(profile, state);
            button(screen, graphics, state, 286, 216, 96, 22, "装飾へ適用", false, () -> {
                // forceAlpha keeps a colour picked with alpha 0 from being stored fully
                // transparent. A colour of -1 is what this code treats as no custom colour, as the
                // reset button and the status text show.
                slot.color = forceAlpha(state.color);
                state.status = "装飾色を適用";
            });
            button(screen, graphics, state, 286, 244, 96, 22, "元の色に戻す", false, () -> {
                slot.color = -1;
                state.status = "装飾色を解除";
            });
            button(screen, graphics, state, 286, 272, 46, 20, "コピー", false, () -> state.copiedColor = slot.color);
            button(screen, graphics, state, 336, 272, 46, 20, "貼付", false, () -> {
                // Integer.MIN_VALUE is the marker for nothing copied yet, so paste does nothing
                // until copy has run at least once.
                if (state.copiedColor != Integer.MIN_VALUE) {
                    slot.color = state.copiedColor;
                }
            });
            text(screen, graphics, slot.color == -1 ? "現在: 元テクスチャ" : String.format("現在: #%08X", slot.color),
                    286, 302, 0xFFDDE7FF);
        } else {
            text(screen, graphics, "絵では選択色をペン・塗潰に使用", 282, 220, 0xFFDDE7FF);
            button(screen, graphics, state, 286, 248, 96, 22, "絵タブへ", false, () -> state.tab = 1);
        }
    }

    /**
     * Pages hold 10 names. For example, 23 names give (23+9)/10 = 3 pages, and page 2 lists
     * entries 20 to 22. The page is clamped on every frame, so deleting names never leaves an
     * empty page selected.
     */
    private static void drawPresets(Object screen, Object graphics, EditorV240.Profile profile, State state) {
        text(screen, graphics, "プリセット名", 18, 66, 0xFFFFFFFF);
        fill(graphics, 18, 82, 368, 104, 0xFF11141B);
        outline(graphics, 18, 82, 350, 22, 0xFF72809D);
        text(screen, graphics, state.presetName.isEmpty() ? "ここへ名前を入力" : state.presetName, 24, 89,
                state.presetName.isEmpty() ? 0xFF7F899E : 0xFFFFFFFF);
        button(screen, graphics, state, 18, 112, 108, 22, "保存／上書き", false,
                () -> savePreset(screen, state.presetName));
        button(screen, graphics, state, 132, 112, 72, 22, "呼び出し", false,
                () -> loadSelectedPreset(screen));
        button(screen, graphics, state, 210, 112, 72, 22, "削除", false,
                () -> deleteSelectedPreset(screen));
        button(screen, graphics, state, 288, 112, 80, 22, "入力名へ改名", false,
                () -> renameSelectedPreset(screen));

        // The list is fetched again on each frame. presetIndex is an index into this list, and the
        // load, delete and rename helpers fetch it again when they act.
        List<String> names = presetNames();
        int pageSize = 10;
        int pageCount = Math.max(1, (names.size() + pageSize - 1) / pageSize);
        state.presetPage = clamp(state.presetPage, 0, pageCount - 1);
        int start = state.presetPage * pageSize;
        for (int i = 0; i < pageSize; i++) {
            int index = start + i;
            if (index >= names.size()) {
                break;
            }
            final int selected = index;
            final String name = names.get(index);
            // Choosing a row stores its index and copies its name into the name field, so rename
            // and overwrite start from that name.
            button(screen, graphics, state, 18, 148 + i * 23, 350, 20, name, state.presetIndex == index, () -> {
                state.presetIndex = selected;
                state.presetName = name;
            });
        }
        button(screen, graphics, state, 18, 384, 70, 20, "前頁", false, () -> state.presetPage = Math.max(0, state.presetPage - 1));
        text(screen, graphics, (state.presetPage + 1) + " / " + pageCount, 168, 390, 0xFFFFFFFF);
        button(screen, graphics, state, 298, 384, 70, 20, "次頁", false,
                () -> state.presetPage = Math.min(pageCount - 1, state.presetPage + 1));
    }

    /**
     * UI size moves in steps of 0.1 within 0.5–1.5, and the next frame's layout uses it. From 0.5,
     * minus gives 0.4, which is clamped back to 0.5. The set counts stay within 1–8.
     */
    private static void drawSettings(Object screen, Object graphics, EditorV240.Profile profile, State state) {
        text(screen, graphics, "UIサイズ", 18, 70, 0xFFFFFFFF);
        button(screen, graphics, state, 132, 62, 44, 22, "－", false,
                () -> profile.uiScale = clamp(profile.uiScale - 0.1F, 0.5F, 1.5F));
        fill(graphics, 182, 62, 258, 84, 0xFF11141B);
        text(screen, graphics, Math.round(profile.uiScale * 100.0F) + "%", 204, 70, 0xFFFFFFFF);
        button(screen, graphics, state, 264, 62, 44, 22, "＋", false,
                () -> profile.uiScale = clamp(profile.uiScale + 0.1F, 0.5F, 1.5F));

        text(screen, graphics, "防具セット数", 18, 112, 0xFFFFFFFF);
        button(screen, graphics, state, 132, 104, 44, 22, "－", false,
                () -> profile.armorSets = clamp(profile.armorSets - 1, 1, 8));
        fill(graphics, 182, 104, 258, 126, 0xFF11141B);
        text(screen, graphics, Integer.toString(profile.armorSets), 218, 112, 0xFFFFFFFF);
        button(screen, graphics, state, 264, 104, 44, 22, "＋", false,
                () -> profile.armorSets = clamp(profile.armorSets + 1, 1, 8));

        text(screen, graphics, "両手セット数", 18, 154, 0xFFFFFFFF);
        button(screen, graphics, state, 132, 146, 44, 22, "－", false,
                () -> profile.handSets = clamp(profile.handSets - 1, 1, 8));
        fill(graphics, 182, 146, 258, 168, 0xFF11141B);
        text(screen, graphics, Integer.toString(profile.handSets), 218, 154, 0xFFFFFFFF);
        button(screen, graphics, state, 264, 146, 44, 22, "＋", false,
                () -> profile.handSets = clamp(profile.handSets + 1, 1, 8));

        button(screen, graphics, state, 18, 196, 290, 24, profile.playerTransparent
                ? "プレイヤー透明: ON" : "プレイヤー透明: OFF", profile.playerTransparent,
                () -> profile.playerTransparent = !profile.playerTransparent);
        text(screen, graphics, "装飾・絵は透明化せず表示", 24, 230, 0xFFBEC8DD);
        text(screen, graphics, "最大: 防具32枠＋両手16枠＝48枠", 24, 252, 0xFFBEC8DD);
        button(screen, graphics, state, 18, 286, 140, 22, "全装飾変形リセット", false, () -> {
            for (EditorV240.SlotData slot : profile.slots) {
                slot.transform.reset();
            }
        });
        button(screen, graphics, state, 164, 286, 144, 22, "全装飾色を解除", false, () -> {
            for (EditorV240.SlotData slot : profile.slots) {
                slot.color = -1;
            }
        });
        // The bulk switches change both the slots and every canvas.
        button(screen, graphics, state, 18, 316, 140, 22, "全アニメ固定ON", false, () -> {
            for (EditorV240.SlotData slot : profile.slots) {
                slot.fixed = true;
            }
            for (EditorV240.CanvasData canvas : profile.canvases) {
                canvas.fixed = true;
            }
        });
        button(screen, graphics, state, 164, 316, 144, 22, "全アニメ固定OFF", false, () -> {
            for (EditorV240.SlotData slot : profile.slots) {
                slot.fixed = false;
            }
            for (EditorV240.CanvasData canvas : profile.canvases) {
                canvas.fixed = false;
            }
        });
        text(screen, graphics, "設定・旧プリセットは config/cosmeticarmorreworked/editor/", 18, 360, 0xFF9FB0CF);
    }

    /**
     * With includeCanvas, the first row chooses between slot and canvas. The canvas choice shows
     * canvas navigation and returns early. The slot choice moves its picker down 24 units. Without
     * includeCanvas, the target is forced to a slot. count and current are read before the arrow
     * buttons, so the label shows the values from this frame.
     */
    private static void drawTarget(Object screen, Object graphics, EditorV240.Profile profile,
                                   State state, int x, int y, boolean includeCanvas) {
        int top = y;
        if (includeCanvas) {
            button(screen, graphics, state, x, y, 64, 20, "装飾装備", !state.targetCanvas, () -> state.targetCanvas = false);
            button(screen, graphics, state, x + 68, y, 54, 20, "絵", state.targetCanvas, () -> state.targetCanvas = true);
            if (state.targetCanvas) {
                normalizeCanvas(profile, state);
                button(screen, graphics, state, x + 132, y, 26, 20, "<", false,
                        () -> state.canvasIndex = Math.floorMod(state.canvasIndex - 1, profile.canvases.size()));
                text(screen, graphics, "絵" + (state.canvasIndex + 1) + "/" + profile.canvases.size(),
                        x + 164, y + 6, 0xFFFFFFFF);
                button(screen, graphics, state, x + 226, y, 26, 20, ">", false,
                        () -> state.canvasIndex = Math.floorMod(state.canvasIndex + 1, profile.canvases.size()));
                return;
            }
            top += 24;
        } else {
            state.targetCanvas = false;
        }

        button(screen, graphics, state, x, top, 42, 20, "防具", state.armorSelection,
                () -> state.armorSelection = true);
        button(screen, graphics, state, x + 46, top, 34, 20, "手", !state.armorSelection,
                () -> state.armorSelection = false);
        int count = state.armorSelection ? profile.armorSets : profile.handSets;
        int current = state.armorSelection ? state.armorSet : state.handSet;
        button(screen, graphics, state, x + 84, top, 22, 20, "<", false, () -> {
            if (state.armorSelection) {
                // floorMod wraps within the current set count: with armorSet 0 and 3 sets, the
                // left arrow selects set 2.
                state.armorSet = Math.floorMod(state.armorSet - 1, profile.armorSets);
            } else {
                state.handSet = Math.floorMod(state.handSet - 1, profile.handSets);
            }
        });
        text(screen, graphics, (current + 1) + "/" + count, x + 110, top + 6, 0xFFFFFFFF);
        button(screen, graphics, state, x + 144, top, 22, 20, ">", false, () -> {
            if (state.armorSelection) {
                state.armorSet = Math.floorMod(state.armorSet + 1, profile.armorSets);
            } else {
                state.handSet = Math.floorMod(state.handSet + 1, profile.handSets);
            }
        });
        if (state.armorSelection) {
            String[] parts = {"足", "脚", "胴", "頭"};
            for (int i = 0; i < 4; i++) {
                final int index = i;
                button(screen, graphics, state, x + 174 + i * 48, top, 44, 20, parts[i],
                        state.armorPart == i, () -> state.armorPart = index);
            }
        } else {
            button(screen, graphics, state, x + 174, top, 82, 20, "メイン", state.handSide == 0, () -> state.handSide = 0);
            button(screen, graphics, state, x + 260, top, 82, 20, "オフ", state.handSide == 1, () -> state.handSide = 1);
        }
    }

    /**
     * Draws a minus button, a value box and a plus button. A step is step(index) times
     * modifierMultiplier. For position that is 0.05, 0.005 with Shift or 0.5 with Ctrl; for
     * rotation it is 5, 0.5 or 50. The wrapper in button() has already committed any open field,
     * so the finishEdit in each action returns at once.
     */
    private static void valueRow(Object screen, Object graphics, State state, EditorV240.Profile profile,
                                 String label, float value, int index, int x, int y, boolean canvasTarget) {
        text(screen, graphics, label, x, y + 7, 0xFFE0E7F4);
        button(screen, graphics, state, x + 118, y, 36, 20, "－", false, () -> {
            finishEdit(screen, profile, state, true);
            adjustValue(profile, state, index, -step(index) * modifierMultiplier(screen), canvasTarget);
        });
        // Both the index and the target kind must match, so the same row number on a slot and on a
        // canvas are never shown as editing at the same time.
        boolean editing = state.editField == index && state.editCanvas == canvasTarget;
        boolean hovered = inside(state.hoverX, state.hoverY, x + 158, y, 82, 20);
        fill(graphics, x + 158, y, x + 240, y + 20, editing ? 0xFF273B58 : hovered ? 0xFF202A39 : 0xFF11141B);
        outline(graphics, x + 158, y, 82, 20, editing ? 0xFFAFC9FF : hovered ? 0xFF8FA7CF : 0xFF4F596D);
        text(screen, graphics, editing ? (state.editText.isEmpty() ? "_" : state.editText + "_") : format(value),
                x + 164, y + 7, editing ? 0xFFFFFFFF : 0xFFEAF0FA);
        // Clicking a value box commits a field that is already open, then starts editing with
        // its current value. beginEdit replaces that field's text.
        state.hits.add(new Hit(x + 158, y, 82, 20, () -> {
            finishEdit(screen, profile, state, true);
            beginEdit(state, index, canvasTarget, currentValue(profile, state, index, canvasTarget));
        }));
        button(screen, graphics, state, x + 244, y, 36, 20, "＋", false, () -> {
            finishEdit(screen, profile, state, true);
            adjustValue(profile, state, index, step(index) * modifierMultiplier(screen), canvasTarget);
        });
    }

    /**
     * A small copy of the current picker colour for the paint tab, with its ARGB hex value.
     */
    private static void drawMiniColor(Object screen, Object graphics, State state, int x, int y) {
        text(screen, graphics, "現在色", x, y, 0xFFFFFFFF);
        fill(graphics, x, y + 16, x + 96, y + 62, 0xFF11141B);
        fill(graphics, x + 7, y + 23, x + 89, y + 55, state.color);
        text(screen, graphics, String.format("#%08X", state.color), x, y + 70, 0xFFCDD8EC);
    }

    /**
     * The saturation-value square is 220×150 at (18, 112), drawn as 55×38 cells of 4 units. The
     * last row is cut to 2 units (150 − 148). Saturation is column·4/219 and value is 1 −
     * row·4/149, the same divisors updateColorPick uses, so a click selects the colour drawn under
     * it.
     */
    private static void drawColorPicker(Object screen, Object graphics, State state) {
        int x = 18;
        int y = 112;
        int columns = 55;
        int rows = 38;
        for (int row = 0; row < rows; row++) {
            float valueLevel = 1.0F - row * 4 / 149.0F;
            for (int column = 0; column < columns; column++) {
                int px = x + column * 4;
                int py = y + row * 4;
                float saturation = column * 4 / 219.0F;
                fill(graphics, px, py, px + Math.min(4, 220 - column * 4), py + Math.min(4, 150 - row * 4),
                        hsv(state.hue, saturation, valueLevel, 1.0F));
            }
        }
        // The hue bar is 50 strips of 3 units. The alpha strip below it is 62 strips of 4 units,
        // showing the current colour at alpha column·4/247.
        for (int row = 0; row < 50; row++) {
            fill(graphics, 246, y + row * 3, 266, y + Math.min(150, row * 3 + 3),
                    hsv(row * 3 / 149.0F, 1.0F, 1.0F, 1.0F));
        }
        for (int column = 0; column < 62; column++) {
            fill(graphics, 18 + column * 4, 278, 18 + Math.min(248, column * 4 + 4), 296,
                    hsv(state.hue, state.saturation, state.brightness, column * 4 / 247.0F));
        }
        outline(graphics, 18, 112, 220, 150, 0xFF8B97B2);
        outline(graphics, 246, 112, 20, 150, 0xFF8B97B2);
        outline(graphics, 18, 278, 248, 18, 0xFF8B97B2);
        text(screen, graphics, "彩度・明るさ", 18, 100, 0xFFFFFFFF);
        text(screen, graphics, "色相", 246, 100, 0xFFFFFFFF);
        text(screen, graphics, "透明度", 18, 302, 0xFFFFFFFF);
    }

    /**
     * renderPreview draws in window pixels without going through fill, so the anchor point is
     * converted here with ax and ay. The size is 96 times the layout scale with a minimum of 28:
     * at scale 0.5 it is 48. The two faint lines mark the box's vertical centre and a ground line.
     */
    private static void drawPreviewPanel(Object screen, Object graphics, EditorV240.Profile profile,
                                         State state, Layout layout) {
        boolean hovered = inside(state.hoverX, state.hoverY, PREVIEW_X, PREVIEW_Y, PREVIEW_W, PREVIEW_H);
        text(screen, graphics, "リアルタイムプレビュー", PREVIEW_X + 12, PREVIEW_Y - 30, 0xFFFFFFFF);
        text(screen, graphics, "左ドラッグ: 選択項目を変形", PREVIEW_X + 12, PREVIEW_Y - 17, 0xFFBFD2F4);
        fill(graphics, PREVIEW_X, PREVIEW_Y, PREVIEW_X + PREVIEW_W, PREVIEW_Y + PREVIEW_H,
                hovered ? 0xFF242B39 : 0xFF1D222D);
        outline(graphics, PREVIEW_X, PREVIEW_Y, PREVIEW_W, PREVIEW_H,
                hovered ? 0xFFB8C9EA : 0xFF59657A);
        fill(graphics, PREVIEW_X + 114, PREVIEW_Y + 12, PREVIEW_X + 115, PREVIEW_Y + PREVIEW_H - 12, 0x405A6A82);
        fill(graphics, PREVIEW_X + 12, PREVIEW_Y + 278, PREVIEW_X + PREVIEW_W - 12, PREVIEW_Y + 279, 0x405A6A82);
        renderPreview(screen, graphics, layout.ax(PREVIEW_X + PREVIEW_W / 2.0), layout.ay(PREVIEW_Y + 310),
                Math.max(28, Math.round(96.0F * layout.scale)), state.previewYaw, state.previewPitch);
        text(screen, graphics, "右ドラッグ: 向きを回転", PREVIEW_X + 12, PREVIEW_Y + PREVIEW_H + 8, 0xFFBFD2F4);
        text(screen, graphics, modeName(state) + " / " + axisName(state), PREVIEW_X + 12, PREVIEW_Y + PREVIEW_H + 21, 0xFFFFD27A);
    }

    /**
     * Reads the window handle through the getWindow chain and asks GLFW for the button. 1 is
     * GLFW_PRESS. Any failure returns false, and mouseMoved then ends any active drag.
     */
    private static boolean mouseButtonDown(Object screen, int button) {
        try {
            Object minecraft = minecraft(screen);
            Object window = invokeResult(minecraft, new String[]{"getWindow", "m_91268_"});
            Object handle = invokeResult(window, new String[]{"getWindow", "m_85439_"});
            if (!(handle instanceof Number)) {
                return false;
            }
            Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
            Method method = glfw.getMethod("glfwGetMouseButton", long.class, int.class);
            return ((Number) method.invoke(null, ((Number) handle).longValue(), button)).intValue() == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Codes 1, 2 and 3 mean the saturation-value square, the hue bar and the alpha strip. The code
     * is kept in colorDrag, so later drag events keep changing the same control even after the
     * pointer leaves it, with values clamped at its edges.
     */
    private static boolean beginColorPick(State state, double vx, double vy) {
        if (inside(vx, vy, 18, 112, 220, 150)) {
            state.colorDrag = 1;
        } else if (inside(vx, vy, 246, 112, 20, 150)) {
            state.colorDrag = 2;
        } else if (inside(vx, vy, 18, 278, 248, 18)) {
            state.colorDrag = 3;
        } else {
            return false;
        }
        return true;
    }

    /**
     * For example, vx 127.5 gives saturation (109.5)/219 = 0.5, and vy 186.5 gives brightness 1 −
     * 74.5/149 = 0.5. Hue runs from 0 at the top of the bar to 1 at the bottom. The colour is
     * rebuilt from all four components each time.
     */
    private static void updateColorPick(State state, double vx, double vy) {
        if (state.colorDrag == 1) {
            state.saturation = clamp((float) ((vx - 18.0) / 219.0), 0.0F, 1.0F);
            state.brightness = clamp(1.0F - (float) ((vy - 112.0) / 149.0), 0.0F, 1.0F);
        } else if (state.colorDrag == 2) {
            state.hue = clamp((float) ((vy - 112.0) / 149.0), 0.0F, 1.0F);
        } else if (state.colorDrag == 3) {
            state.alpha = clamp((float) ((vx - 18.0) / 247.0), 0.0F, 1.0F);
        }
        state.color = hsv(state.hue, state.saturation, state.brightness, state.alpha);
    }

    /**
     * Virtual coordinates become cells clamped to 0–15, so dragging past the grid paints its edge
     * cells. vx 50 and vy 130 give cell (2, 1), which is pixel index 1·16 + 2 = 18.
     */
    private static void paintAt(Object screen, EditorV240.Profile profile, State state,
                                double vx, double vy, boolean first) {
        normalizeCanvas(profile, state);
        int cellX = clamp((int) ((vx - 18.0) / 16.0), 0, 15);
        int cellY = clamp((int) ((vy - 102.0) / 16.0), 0, 15);
        EditorV240.CanvasData canvas = profile.canvases.get(state.canvasIndex);
        // The dropper skips transparent cells and stops painting after one sample, so dragging
        // does not keep sampling.
        if (state.tool == 1) {
            int color = canvas.canvas.pixels[cellY * 16 + cellX];
            if (color >>> 24 != 0) {
                state.color = color;
                setHsv(state, color);
            }
            state.painting = false;
            return;
        }
        // Flood fill runs once per click and saves at once, since mouseReleased will not see an
        // active drag to save.
        if (state.tool == 2) {
            flood(canvas.canvas.pixels, cellX, cellY, forceAlpha(state.color));
            state.painting = false;
            saveNow(screen);
            return;
        }
        int paint = state.tool == 3 ? 0 : forceAlpha(state.color);
        // The first point sets a single cell. Later events draw a line from the previous cell, so
        // a fast drag leaves no gaps. The eraser paints 0, which has alpha 0.
        if (first || state.lastCellX < 0) {
            canvas.canvas.pixels[cellY * 16 + cellX] = paint;
        } else {
            line(canvas.canvas.pixels, state.lastCellX, state.lastCellY, cellX, cellY, paint);
        }
        state.lastCellX = cellX;
        state.lastCellY = cellY;
        touch(screen, profile);
    }

    private static boolean applyDrag(Object screen, EditorV240.Profile profile, State state, float dx, float dy) {
        // X follows horizontal motion. Y uses −dy because screen y grows downward, so dragging up
        // increases the value. Z uses whichever delta is larger. Move and size change by 0.01 per
        // virtual unit and rotation by 1. For example, rotation on X with dx 6 and Ctrl held gives
        // 6·1·10 = 60.
        float value = state.axis == 0 ? dx : state.axis == 1 ? -dy : Math.abs(dx) > Math.abs(dy) ? dx : dy;
        float speedBase = state.mode == 0 ? 0.01F : state.mode == 1 ? 1.0F : 0.01F;
        value *= speedBase * modifierMultiplier(screen);
        // With snap on, each event's delta is rounded on its own and a zero result returns false,
        // so drag() keeps the last point and slow motion adds up. Example in move mode: dx 2
        // gives 0.02, which rounds to 0 and applies nothing; dx 3 gives 0.03, which becomes 0.05.
        if (state.snap) {
            float snap = state.mode == 0 ? 0.05F : state.mode == 1 ? 5.0F : 0.05F;
            value = Math.round(value / snap) * snap;
            if (value == 0.0F) {
                return false;
            }
        }
        if (state.targetCanvas) {
            normalizeCanvas(profile, state);
            EditorV240.CanvasData canvas = profile.canvases.get(state.canvasIndex);
            if (state.mode == 0) {
                if (state.axis == 0) canvas.canvas.x += value;
                else if (state.axis == 1) canvas.canvas.y += value;
                else canvas.canvas.z += value;
            } else if (state.mode == 1) {
                if (state.axis == 0) canvas.canvas.rx += value;
                else if (state.axis == 1) canvas.canvas.ry += value;
                else canvas.canvas.rz += value;
            } else {
                // Sizes pass through nz, so a drag can move a scale across zero but never leave it
                // at exactly zero.
                if (state.axis == 0) canvas.sx = nz(canvas.sx + value);
                else if (state.axis == 1) canvas.sy = nz(canvas.sy + value);
                else canvas.sz = nz(canvas.sz + value);
            }
        } else {
            CosmeticEditorData.Transform transform = selectedSlot(profile, state).transform;
            if (state.mode == 0) {
                if (state.axis == 0) transform.x += value;
                else if (state.axis == 1) transform.y += value;
                else transform.z += value;
            } else if (state.mode == 1) {
                if (state.axis == 0) transform.rx += value;
                else if (state.axis == 1) transform.ry += value;
                else transform.rz += value;
            } else {
                if (state.axis == 0) transform.sx = nz(transform.sx + value);
                else if (state.axis == 1) transform.sy = nz(transform.sy + value);
                else transform.sz = nz(transform.sz + value);
            }
        }
        return true;
    }

    /**
     * A non-finite amount is ignored. Positions and rotations pass through finite(), which turns
     * NaN into 0 and clamps to ±1,000,000. Sizes pass through nz. An index outside 0–8 changes
     * nothing.
     */
    private static void adjustValue(EditorV240.Profile profile, State state, int index, float amount, boolean canvasTarget) {
        if (!Float.isFinite(amount)) {
            return;
        }
        if (canvasTarget) {
            normalizeCanvas(profile, state);
            EditorV240.CanvasData canvas = profile.canvases.get(state.canvasIndex);
            switch (index) {
                case 0:
                    canvas.canvas.x = finite(canvas.canvas.x + amount);
                    break;
                case 1:
                    canvas.canvas.y = finite(canvas.canvas.y + amount);
                    break;
                case 2:
                    canvas.canvas.z = finite(canvas.canvas.z + amount);
                    break;
                case 3:
                    canvas.canvas.rx = finite(canvas.canvas.rx + amount);
                    break;
                case 4:
                    canvas.canvas.ry = finite(canvas.canvas.ry + amount);
                    break;
                case 5:
                    canvas.canvas.rz = finite(canvas.canvas.rz + amount);
                    break;
                case 6:
                    canvas.sx = nz(canvas.sx + amount);
                    break;
                case 7:
                    canvas.sy = nz(canvas.sy + amount);
                    break;
                case 8:
                    canvas.sz = nz(canvas.sz + amount);
                    break;
                default:
                    break;
            }
        } else {
            CosmeticEditorData.Transform transform = selectedSlot(profile, state).transform;
            switch (index) {
                case 0:
                    transform.x = finite(transform.x + amount);
                    break;
                case 1:
                    transform.y = finite(transform.y + amount);
                    break;
                case 2:
                    transform.z = finite(transform.z + amount);
                    break;
                case 3:
                    transform.rx = finite(transform.rx + amount);
                    break;
                case 4:
                    transform.ry = finite(transform.ry + amount);
                    break;
                case 5:
                    transform.rz = finite(transform.rz + amount);
                    break;
                case 6:
                    transform.sx = nz(transform.sx + amount);
                    break;
                case 7:
                    transform.sy = nz(transform.sy + amount);
                    break;
                case 8:
                    transform.sz = nz(transform.sz + amount);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each axis is multiplied and then passed through nz, which keeps the sign. Factor 1.1 turns
     * sx 2 into 2.2, and the minus button uses 1/1.1, so one press of each returns close to the
     * start value.
     */
    private static void scaleTransformUniform(CosmeticEditorData.Transform transform, float factor) {
        transform.sx = nz(transform.sx * factor);
        transform.sy = nz(transform.sy * factor);
        transform.sz = nz(transform.sz * factor);
    }

    private static void scaleCanvasUniform(EditorV240.CanvasData canvas, float factor) {
        canvas.sx = nz(canvas.sx * factor);
        canvas.sy = nz(canvas.sy * factor);
        canvas.sz = nz(canvas.sz * factor);
    }

    /**
     * Step per click for a row index: 0.05 for position (0–2), 5 for rotation (3–5) and 0.05 for
     * size (6–8).
     */
    private static float step(int index) {
        return index < 3 ? 0.05F : index < 6 ? 5.0F : 0.05F;
    }

    /**
     * The target is recorded by row index and kind. setValue later writes to whatever slot or
     * canvas is selected at commit time. button() commits before any selection change, so that is
     * the target that was selected when editing began.
     */
    private static void beginEdit(State state, int index, boolean canvasTarget, float value) {
        state.editField = index;
        state.editCanvas = canvasTarget;
        state.editText = inputFormat(value);
        state.status = "数値を入力して Enter で確定";
    }

    /**
     * Returns at once when no field is open. Text that is empty or only "+", "-" or "." closes the
     * field quietly. "1e" throws and sets a format status, and "1e39" parses to infinity and sets
     * a status asking for a finite value. In every case the field is closed afterwards, so bad
     * input is discarded rather than kept for correction.
     */
    private static void finishEdit(Object screen, EditorV240.Profile profile, State state, boolean apply) {
        if (state.editField < 0) {
            return;
        }
        if (apply) {
            try {
                String trimmed = state.editText == null ? "" : state.editText.trim();
                if (trimmed.isEmpty() || trimmed.equals("+") || trimmed.equals("-") || trimmed.equals(".")) {
                    state.editField = -1;
                    state.editText = "";
                    return;
                }
                float value = Float.parseFloat(trimmed);
                if (Float.isFinite(value)) {
                    setValue(profile, state, state.editField, state.editCanvas, value);
                    touch(screen, profile);
                    state.status = "数値を反映: " + format(value);
                } else {
                    state.status = "有限の数値を入力してください";
                }
            } catch (NumberFormatException ignored) {
                state.status = "数値形式が正しくありません";
            }
        }
        state.editField = -1;
        state.editText = "";
    }

    /**
     * Any index of 8 or more returns the Z size through the default branch.
     */
    private static float currentValue(EditorV240.Profile profile, State state, int index, boolean canvasTarget) {
        if (canvasTarget) {
            normalizeCanvas(profile, state);
            EditorV240.CanvasData canvas = profile.canvases.get(state.canvasIndex);
            switch (index) {
                case 0: return canvas.canvas.x;
                case 1: return canvas.canvas.y;
                case 2: return canvas.canvas.z;
                case 3: return canvas.canvas.rx;
                case 4: return canvas.canvas.ry;
                case 5: return canvas.canvas.rz;
                case 6: return canvas.sx;
                case 7: return canvas.sy;
                default: return canvas.sz;
            }
        }
        CosmeticEditorData.Transform transform = selectedSlot(profile, state).transform;
        switch (index) {
            case 0: return transform.x;
            case 1: return transform.y;
            case 2: return transform.z;
            case 3: return transform.rx;
            case 4: return transform.ry;
            case 5: return transform.rz;
            case 6: return transform.sx;
            case 7: return transform.sy;
            default: return transform.sz;
        }
    }

    /**
     * Sizes go through nz, so typing 0 for a size stores 0.0001. Other values go through finite().
     */
    private static void setValue(EditorV240.Profile profile, State state, int index, boolean canvasTarget, float value) {
        float safeValue = index >= 6 ? nz(value) : finite(value);
        if (canvasTarget) {
            normalizeCanvas(profile, state);
            EditorV240.CanvasData canvas = profile.canvases.get(state.canvasIndex);
            switch (index) {
                case 0: canvas.canvas.x = safeValue; break;
                case 1: canvas.canvas.y = safeValue; break;
                case 2: canvas.canvas.z = safeValue; break;
                case 3: canvas.canvas.rx = safeValue; break;
                case 4: canvas.canvas.ry = safeValue; break;
                case 5: canvas.canvas.rz = safeValue; break;
                case 6: canvas.sx = safeValue; break;
                case 7: canvas.sy = safeValue; break;
                case 8: canvas.sz = safeValue; break;
                default: break;
            }
        } else {
            CosmeticEditorData.Transform transform = selectedSlot(profile, state).transform;
            switch (index) {
                case 0: transform.x = safeValue; break;
                case 1: transform.y = safeValue; break;
                case 2: transform.z = safeValue; break;
                case 3: transform.rx = safeValue; break;
                case 4: transform.ry = safeValue; break;
                case 5: transform.rz = safeValue; break;
                case 6: transform.sx = safeValue; break;
                case 7: transform.sy = safeValue; break;
                case 8: transform.sz = safeValue; break;
                default: break;
            }
        }
    }

    /**
     * GLFW 340/344 are the left and right Shift keys and 341/345 the left and right Control keys.
     * Shift alone gives 0.1, Control alone gives 10, and both or neither give 1.
     */
    private static float modifierMultiplier(Object screen) {
        boolean slow = keyDown(screen, 340) || keyDown(screen, 344);
        boolean fast = keyDown(screen, 341) || keyDown(screen, 345);
        if (slow && !fast) {
            return 0.10F;
        }
        if (fast && !slow) {
            return 10.0F;
        }
        return 1.0F;
    }

    /**
     * Shift gives 1.01, Control gives 2 and no modifier gives 1.1. Decreasing uses the reciprocal,
     * for example 1/1.1 ≈ 0.909.
     */
    private static float uniformFactor(Object screen, boolean increase) {
        boolean fine = keyDown(screen, 340) || keyDown(screen, 344);
        boolean large = keyDown(screen, 341) || keyDown(screen, 345);
        float factor = fine && !large ? 1.01F : large && !fine ? 2.0F : 1.1F;
        return increase ? factor : 1.0F / factor;
    }

    /**
     * glfwGetKey returns 1 for press and 2 for repeat, and both count as held. Any lookup failure
     * returns false, so the modifiers simply do not apply.
     */
    private static boolean keyDown(Object screen, int key) {
        try {
            Object minecraft = findField(screen.getClass(), "f_96541_").get(screen);
            if (minecraft == null) {
                return false;
            }
            Object window = invokeResult(minecraft, new String[]{"getWindow", "m_91268_"});
            if (window == null) {
                return false;
            }
            Object handle = invokeResult(window, new String[]{"getWindow", "m_85439_"});
            if (!(handle instanceof Number)) {
                return false;
            }
            Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
            Method method = glfw.getMethod("glfwGetKey", long.class, int.class);
            int state = ((Number) method.invoke(null, ((Number) handle).longValue(), key)).intValue();
            return state == 1 || state == 2;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Every button is drawn and registered as a hit, and its action always commits an open number
     * field first. A failure in that commit is ignored so the action still runs. The label offset
     * is max(5, (h−8)/2): 5 for height 18 and 7 for height 22.
     */
    private static void button(Object screen, Object graphics, State state, int x, int y, int w, int h,
                               String label, boolean selected, Runnable action) {
        boolean hovered = inside(state.hoverX, state.hoverY, x, y, w, h);
        int fill = selected ? 0xFF516A9A : hovered ? 0xFF46546B : 0xFF343B4A;
        int border = selected ? 0xFFAFC9FF : hovered ? 0xFFB8C9EA : 0xFF667189;
        fill(graphics, x, y, x + w, y + h, fill);
        outline(graphics, x, y, w, h, border);
        text(screen, graphics, label, x + 5, y + Math.max(5, (h - 8) / 2), hovered ? 0xFFFFFFFF : 0xFFF2F5FA);
        state.hits.add(new Hit(x, y, w, h, () -> {
            try {
                finishEdit(screen, profile(screen), state, true);
            } catch (Throwable ignored) {
            }
            action.run();
        }));
    }

    /**
     * Unlike fill, this takes x, y, width and height. It draws four 1-unit bars along the inside
     * of the box's edges.
     */
    private static void outline(Object graphics, int x, int y, int w, int h, int color) {
        fill(graphics, x, y, x + w, y + 1, color);
        fill(graphics, x, y + h - 1, x + w, y + h, color);
        fill(graphics, x, y, x + 1, y + h, color);
        fill(graphics, x + w - 1, y, x + w, y + h, color);
    }

    /**
     * The profile is built by EditorV240 from the owner UUID and that owner's local
     * CosmeticEditorData. On any failure it logs and returns this screen's fallback. If reading
     * the owner fails as well, the owner call in the fallback throws again and the exception
     * leaves this method.
     */
    private static EditorV240.Profile profile(Object screen) throws Exception {
        try {
            if (M_PROFILE == null) {
                M_PROFILE = EditorV240.class.getDeclaredMethod("profile", UUID.class, CosmeticEditorData.class);
                M_PROFILE.setAccessible(true);
            }
            UUID owner = owner(screen);
            CosmeticEditorData data = CosmeticEditorData.local(owner);
            return (EditorV240.Profile) M_PROFILE.invoke(null, owner, data);
        } catch (Throwable throwable) {
            System.err.println("[CosmerRio] profile load failed; using temporary defaults");
            throwable.printStackTrace(System.err);
            EditorV240.Profile fallback = FALLBACK_PROFILES.get(screen);
            if (fallback == null) {
                fallback = new EditorV240.Profile(owner(screen));
                FALLBACK_PROFILES.put(screen, fallback);
            }
            return fallback;
        }
    }

    /**
     * Copies the profile into the shared data and marks it dirty without writing it out. Errors
     * are ignored, so a drag keeps going even if syncing fails.
     */
    private static void touch(Object screen, EditorV240.Profile profile) {
        try {
            CosmeticEditorData data = CosmeticEditorData.local(owner(screen));
            if (M_SYNC_LEGACY == null) {
                M_SYNC_LEGACY = EditorV240.class.getDeclaredMethod("syncLegacyFromProfile", EditorV240.Profile.class,
                        CosmeticEditorData.class);
                M_SYNC_LEGACY.setAccessible(true);
            }
            M_SYNC_LEGACY.invoke(null, profile, data);
            data.markDirty();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs in order: sync, save the profile, write the local data, sync the runtime. The first
     * failure skips the remaining steps and shows a save error.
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
        } catch (Throwable throwable) {
            state(screen).status = "保存エラー: " + shortError(throwable);
        }
    }

    private static List<String> presetNames() {
        try {
            if (M_PRESET_NAMES == null) {
                M_PRESET_NAMES = EditorV240.class.getDeclaredMethod("presetNames");
                M_PRESET_NAMES.setAccessible(true);
            }
            // The unchecked cast only holds if the helper returns strings. An empty list on
            // failure shows no presets instead of an error.
            @SuppressWarnings("unchecked")
            List<String> names = (List<String>) M_PRESET_NAMES.invoke(null);
            return names;
        } catch (Throwable ignored) {
            return new ArrayList<String>();
        }
    }

    /**
     * Blank names are refused. The trimmed name is passed on, so surrounding spaces never reach
     * the saved name.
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
        } catch (Throwable throwable) {
            state.status = "プリセット保存失敗: " + shortError(throwable);
        }
    }

    /**
     * The name list is fetched again to check the selected index. saveNow after loading makes the
     * loaded values persist and sync at once.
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
        } catch (Throwable throwable) {
            state.status = "呼び出し失敗: " + shortError(throwable);
        }
    }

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
            // Selection moves back one place, not below 0. Deleting entry 0 keeps index 0, which
            // then selects the next name.
            state.presetIndex = Math.max(0, state.presetIndex - 1);
            state.status = "削除: " + name;
        } catch (Throwable throwable) {
            state.status = "削除失敗: " + shortError(throwable);
        }
    }

    /**
     * Needs a selected preset and a non-blank name in the field. The three handles are filled here
     * in case none of them has been used yet.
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
            // Loads the old preset into a scratch profile, so the live one is kept (loading also
            // writes the owner's profile file; the save after every button writes the live one
            // back), saves it under the new name, then deletes the old name unless both names are
            // one file. If the save throws, the delete does not run and the old preset remains.
            M_LOAD_PRESET.invoke(null, profile, oldName);
            M_SAVE_PRESET.invoke(null, profile, newName);
            if (!EditorV240.sanitize(oldName).equals(EditorV240.sanitize(newName))) {
                M_DELETE_PRESET.invoke(null, oldName);
            }
            state.status = "改名: " + oldName + " → " + newName;
        } catch (Throwable throwable) {
            state.status = "改名失敗: " + shortError(throwable);
        }
    }

    /**
     * Every index is clamped to the current counts, and the final slot index to the array length.
     * Lowering the set counts in settings therefore never points past the slots.
     */
    private static EditorV240.SlotData selectedSlot(EditorV240.Profile profile, State state) {
        int index = state.armorSelection
                ? EditorV240.armorIndex(clamp(state.armorSet, 0, profile.armorSets - 1), clamp(state.armorPart, 0, 3))
                : EditorV240.handIndex(clamp(state.handSet, 0, profile.handSets - 1), clamp(state.handSide, 0, 1));
        return profile.slots[clamp(index, 0, profile.slots.length - 1)];
    }

    /**
     * Guarantees at least one canvas and puts canvasIndex back in range. floorMod also handles
     * negative values: −1 with 3 canvases gives 2.
     */
    private static void normalizeCanvas(EditorV240.Profile profile, State state) {
        if (profile.canvases.isEmpty()) {
            profile.canvases.add(new EditorV240.CanvasData());
        }
        state.canvasIndex = Math.floorMod(state.canvasIndex, profile.canvases.size());
    }

    /**
     * Builds a new SlotData and copies the fields one by one, so the clipboard never shares the
     * live slot's transform.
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
     * The pixel values are copied into the target's own array, not shared. Math.min protects
     * against arrays of different lengths.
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
        System.arraycopy(source.canvas.pixels, 0, target.canvas.pixels, 0,
                Math.min(source.canvas.pixels.length, target.canvas.pixels.length));
        target.sx = source.sx;
        target.sy = source.sy;
        target.sz = source.sz;
        target.fixed = source.fixed;
    }

    /**
     * Returns the canvas to anchor 0, zero offset and rotation, scale 1 on every axis, and
     * visible.
     */
    private static void resetCanvasTransform(EditorV240.CanvasData canvas) {
        canvas.canvas.anchor = 0;
        canvas.canvas.x = canvas.canvas.y = canvas.canvas.z = 0.0F;
        canvas.canvas.rx = canvas.canvas.ry = canvas.canvas.rz = 0.0F;
        canvas.canvas.scale = 1.0F;
        canvas.sx = canvas.sy = canvas.sz = 1.0F;
        canvas.canvas.visible = true;
    }

    /**
     * The scale is the smallest of the UI size, the width fit and the height fit, never below
     * 0.25. A 966×446 window at UI 1.0 gives min(1.0, 950/640 = 1.48, 438/430 = 1.02) = 1.0. A
     * 400×300 window gives 0.6. A width that reads as 0 gives a negative fit, so the floor of 0.25
     * applies.
     */
    private static Layout layout(Object screen, EditorV240.Profile profile, double rawX, double rawY) {
        float ui = clamp(profile.uiScale, 0.5F, 1.5F);
        float scale = Math.max(0.25F, Math.min(ui, Math.min((width(screen) - 16.0F) / BASE_W, (height(screen) - 8.0F) / BASE_H)));
        double ox = 8.0;
        // The panel is always 8 pixels from the left edge and centred vertically, at least 4
        // pixels from the top. For example, a height of 446 at scale 1 gives an offset of 8.
        double oy = Math.max(4.0, (height(screen) - BASE_H * scale) * 0.5);
        return new Layout(scale, ox, oy);
    }

    /**
     * Input uses the layout from the last render, so clicks map through the same transform that
     * placed the buttons. A new layout is built only before the first render.
     */
    private static Layout ensureLayout(Object screen, EditorV240.Profile profile, double rawX, double rawY) {
        State state = state(screen);
        if (state.layout == null) {
            state.layout = layout(screen, profile, rawX, rawY);
        }
        return state.layout;
    }

    private static void pushUi(Object screen, Layout layout) {
    }

    private static void popUi(Object screen) {
    }

    private static Object guiPose(Object screen) {
        return null;
    }

    /**
     * Both corners are mapped and rounded separately, so at fractional scales a box can come out
     * one pixel wider or narrower than its neighbour.
     */
    private static void fill(Object graphics, int x1, int y1, int x2, int y2, int color) {
        Layout layout = ACTIVE_LAYOUT.get();
        if (layout != null) {
            rawFillDirect(graphics, layout.ax(x1), layout.ay(y1), layout.ax(x2), layout.ay(y2), color);
        } else {
            rawFillDirect(graphics, x1, y1, x2, y2, color);
        }
    }

    /**
     * A failure is logged and not thrown, so one failing fill does not stop the rest of the frame.
     */
    private static void rawFillDirect(Object graphics, int x1, int y1, int x2, int y2, int color) {
        try {
            if (M_RAW_FILL == null) {
                M_RAW_FILL = EditorV240.class.getDeclaredMethod("rawFill", Object.class, int.class, int.class,
                        int.class, int.class, int.class);
                M_RAW_FILL.setAccessible(true);
            }
            M_RAW_FILL.invoke(null, graphics, x1, y1, x2, y2, color);
        } catch (Throwable throwable) {
            System.err.println("[CosmerRio] fill failed: " + shortError(throwable));
        }
    }

    /**
     * Only the anchor point is mapped. No scale is passed on to the text call.
     */
    private static void text(Object screen, Object graphics, String value, int x, int y, int color) {
        Layout layout = ACTIVE_LAYOUT.get();
        rawTextDirect(screen, graphics, value, layout == null ? x : layout.ax(x), layout == null ? y : layout.ay(y), color);
    }

    private static void rawTextDirect(Object screen, Object graphics, String value, int x, int y, int color) {
        try {
            if (M_TEXT == null) {
                M_TEXT = EditorV240.class.getDeclaredMethod("text", Object.class, Object.class, String.class,
                        int.class, int.class, int.class);
                M_TEXT.setAccessible(true);
            }
            M_TEXT.invoke(null, screen, graphics, value, x, y, color);
        } catch (Throwable throwable) {
            System.err.println("[CosmerRio] text failed: " + shortError(throwable));
        }
    }

    private static void enableLiveView(Object screen, State state) {
        try {
            Object minecraft = minecraft(screen);
            Object options = options(minecraft);
            if (options != null) {
                state.previousCamera = getCameraType(options);
                Object thirdBack = cameraConstant(state.previousCamera, "THIRD_PERSON_BACK");
                if (thirdBack == null) {
                    try {
                        Class<?> cameraType = Class.forName("net.minecraft.client.CameraType");
                        thirdBack = enumConstant(cameraType, "THIRD_PERSON_BACK");
                    } catch (Throwable ignored) {
                    }
                }
                if (thirdBack != null) {
                    setCameraType(options, thirdBack);
                    state.cameraChanged = true;
                }
            }
            Object player = localPlayer(minecraft);
            if (player != null) {
                state.viewYaw = readFloat(player, new String[]{"getYRot", "m_146908_"},
                        new String[]{"f_20883_", "yRot"}, 0.0F);
                state.viewPitch = readFloat(player, new String[]{"getXRot", "m_146909_"},
                        new String[]{"f_19860_", "xRot"}, 0.0F);
            }
        } catch (Throwable throwable) {
            state.status = "三人称表示の開始失敗: " + shortError(throwable);
        }
    }

    private static void restoreLiveView(Object screen, State state) {
        if (!state.cameraChanged || state.previousCamera == null) {
            return;
        }
        try {
            Object options = options(minecraft(screen));
            if (options != null) {
                setCameraType(options, state.previousCamera);
            }
        } catch (Throwable ignored) {
        } finally {
            state.cameraChanged = false;
        }
    }

    private static void rotateLiveView(Object screen, State state, float deltaYaw, float deltaPitch) {
        state.viewYaw = wrap(state.viewYaw + deltaYaw * 0.65F, -180.0F, 180.0F);
        state.viewPitch = clamp(state.viewPitch - deltaPitch * 0.45F, -80.0F, 80.0F);
        try {
            Object player = localPlayer(minecraft(screen));
            if (player == null) {
                return;
            }
            invokeOptional(player, new String[]{"setYRot", "m_146922_"}, state.viewYaw);
            invokeOptional(player, new String[]{"setXRot", "m_146926_"}, state.viewPitch);
            invokeOptional(player, new String[]{"setYHeadRot", "m_5616_"}, state.viewYaw);
            setFloatAny(player, state.viewYaw, "f_20883_", "yRot");
            setFloatAny(player, state.viewPitch, "f_19860_", "xRot");
        } catch (Throwable ignored) {
        }
    }

    private static Object minecraft(Object screen) throws Exception {
        return findField(screen.getClass(), "f_96541_").get(screen);
    }

    private static Object options(Object minecraft) {
        if (minecraft == null) {
            return null;
        }
        String[] names = {"f_91066_", "options"};
        for (String name : names) {
            try {
                Field field = findField(minecraft.getClass(), name);
                Object value = field.get(minecraft);
                if (value != null) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static Object localPlayer(Object minecraft) {
        if (minecraft == null) {
            return null;
        }
        String[] names = {"f_91074_", "player"};
        for (String name : names) {
            try {
                Field field = findField(minecraft.getClass(), name);
                Object value = field.get(minecraft);
                if (value != null) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static Object getCameraType(Object options) {
        if (options == null) {
            return null;
        }
        for (Method method : options.getClass().getMethods()) {
            if (method.getParameterCount() == 0 && method.getReturnType().isEnum()
                    && enumConstant(method.getReturnType(), "THIRD_PERSON_BACK") != null) {
                try {
                    method.setAccessible(true);
                    return method.invoke(options);
                } catch (Throwable ignored) {
                }
            }
        }
        for (Method method : options.getClass().getDeclaredMethods()) {
            if (method.getParameterCount() == 0 && method.getReturnType().isEnum()
                    && enumConstant(method.getReturnType(), "THIRD_PERSON_BACK") != null) {
                try {
                    method.setAccessible(true);
                    return method.invoke(options);
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    private static Object cameraConstant(Object value, String name) {
        return value == null ? null : enumConstant(value.getClass(), name);
    }

    private static Object enumConstant(Class<?> type, String name) {
        if (type == null || !type.isEnum()) {
            return null;
        }
        Object[] values = type.getEnumConstants();
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            String valueName = value instanceof Enum<?> ? ((Enum<?>) value).name() : String.valueOf(value);
            if (valueName.equals(name) || String.valueOf(value).contains(name)) {
                return value;
            }
        }
        return null;
    }

    private static void setCameraType(Object options, Object cameraType) {
        if (options == null || cameraType == null) {
            return;
        }
        for (Method method : options.getClass().getMethods()) {
            if (method.getParameterCount() != 1 || !method.getParameterTypes()[0].isAssignableFrom(cameraType.getClass())) {
                continue;
            }
            String name = method.getName();
            if (name.equals("setCameraType") || name.equals("m_92186_")
                    || name.toLowerCase().contains("camera")) {
                try {
                    method.setAccessible(true);
                    method.invoke(options, cameraType);
                    return;
                } catch (Throwable ignored) {
                }
            }
        }
        for (Method method : options.getClass().getDeclaredMethods()) {
            if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(cameraType.getClass())) {
                try {
                    method.setAccessible(true);
                    method.invoke(options, cameraType);
                    return;
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static void invokeOptional(Object target, String[] names, float value) {
        if (target == null) {
            return;
        }
        try {
            invoke(target, names, Float.valueOf(value));
        } catch (Throwable ignored) {
        }
    }

    private static float readFloat(Object target, String[] methodNames, String[] fieldNames, float fallback) {
        if (target == null) {
            return fallback;
        }
        try {
            Object value = invokeResult(target, methodNames);
            if (value instanceof Number) {
                return ((Number) value).floatValue();
            }
        } catch (Throwable ignored) {
        }
        for (String name : fieldNames) {
            try {
                Field field = findField(target.getClass(), name);
                if (field.getType() == float.class) {
                    return field.getFloat(target);
                }
            } catch (Throwable ignored) {
            }
        }
        return fallback;
    }

    private static void setFloatAny(Object target, float value, String... fieldNames) {
        if (target == null) {
            return;
        }
        for (String name : fieldNames) {
            try {
                Field field = findField(target.getClass(), name);
                if (field.getType() == float.class) {
                    field.setFloat(target, value);
                    return;
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * centerX, centerY and scale are already in window pixels. A failure sets the status and is
     * logged, and the frame goes on.
     */
    private static void renderPreview(Object screen, Object graphics, int centerX, int centerY, int scale,
                                      float yaw, float pitch) {
        try {
            if (M_RENDER_PREVIEW == null) {
                M_RENDER_PREVIEW = EditorV240.class.getDeclaredMethod("renderPlayerPreview", Object.class,
                        int.class, int.class, int.class, float.class, float.class);
                M_RENDER_PREVIEW.setAccessible(true);
            }
            M_RENDER_PREVIEW.invoke(null, graphics, centerX, centerY, scale, yaw, pitch);
        } catch (Throwable throwable) {
            state(screen).status = "プレビュー描画失敗: " + shortError(throwable);
            System.err.println("[CosmerRio] preview render failed: " + shortError(throwable));
        }
    }

    /**
     * Reads the field named owner, searching up the class chain through findField.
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
     * Tries each name in turn and returns 0 if none can be read. For width or height, layout then
     * falls back to its minimum scale.
     */
    private static int intField(Object target, String... names) {
        for (String name : names) {
            try {
                return findField(target.getClass(), name).getInt(target);
            } catch (Throwable ignored) {
            }
        }
        return 0;
    }

    /**
     * Walks up through the superclasses, since the field may be declared on a parent of the
     * screen's class. The first match is made accessible and returned.
     */
    private static Field findField(Class<?> type, String name) throws Exception {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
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
     * The two steps are tried one after the other, so the second runs even if the first throws.
     * The (Object) null cast passes a one-element array holding null instead of a null varargs
     * array, and findMethod accepts null for any parameter type.
     */
    private static void closeScreen(Object screen) {
        try {
            invoke(screen, new String[]{"onClose", "m_7379_"});
        } catch (Throwable ignored) {
        }
        try {
            Object minecraft = findField(screen.getClass(), "f_96541_").get(screen);
            if (minecraft != null) {
                invoke(minecraft, new String[]{"setScreen", "m_91152_"}, (Object) null);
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
     * Searches each class up the chain, including non-public methods. A method matches if its name
     * is in the list, its parameter count matches and each non-null argument is an instance of the
     * boxed parameter type. The first match is returned, and getDeclaredMethods gives no fixed
     * order.
     */
    private static Method findMethod(Class<?> type, String[] names, Object[] args) throws Exception {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                boolean nameMatches = false;
                for (String expected : names) {
                    if (method.getName().equals(expected)) {
                        nameMatches = true;
                        break;
                    }
                }
                if (!nameMatches || method.getParameterCount() != args.length) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                boolean match = true;
                for (int i = 0; i < parameters.length; i++) {
                    if (args[i] != null && !box(parameters[i]).isInstance(args[i])) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(Arrays.toString(names));
    }

    /**
     * Needed because arguments reach reflection boxed, and isInstance on a primitive class is
     * always false.
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == char.class) return Character.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return type;
    }

    private static State state(Object screen) {
        return STATES.computeIfAbsent(screen, ignored -> new State());
    }

    /**
     * Slots without a custom colour (-1) start the picker at the default red, and so does any
     * lookup failure.
     */
    private static int initialColor(EditorV240.Profile profile, State state) {
        try {
            int color = selectedSlot(profile, state).color;
            return color == -1 ? 0xFFFF4040 : forceAlpha(color);
        } catch (Throwable ignored) {
            return 0xFFFF4040;
        }
    }

    /**
     * Splits out RGB and converts it. For 0xFFFF4040 the hue is 0, the saturation is (255−64)/255
     * ≈ 0.749 and the value is 1. Alpha 0 is read as opaque so the picker never starts invisible.
     */
    private static void setHsv(State state, int color) {
        float[] hsv = rgbToHsv((color >> 16) & 255, (color >> 8) & 255, color & 255);
        state.hue = hsv[0];
        state.saturation = hsv[1];
        state.brightness = hsv[2];
        state.alpha = ((color >>> 24) & 255) / 255.0F;
        if (state.alpha <= 0.0F) {
            state.alpha = 1.0F;
        }
    }

    /**
     * The standard six-sector conversion. Hue is wrapped into [0, 1) by subtracting its floor, so
     * 1.0 becomes red and −0.25 becomes 0.75. Hue 1/3 with full saturation and value falls in
     * sector 2 with fraction 0 and gives opaque green.
     */
    private static int hsv(float hue, float saturation, float brightness, float alpha) {
        float h = hue - (float) Math.floor(hue);
        float s = clamp(saturation, 0.0F, 1.0F);
        float v = clamp(brightness, 0.0F, 1.0F);
        int sector = (int) Math.floor(h * 6.0F);
        float fraction = h * 6.0F - sector;
        float p = v * (1.0F - s);
        float q = v * (1.0F - fraction * s);
        float t = v * (1.0F - (1.0F - fraction) * s);
        float r;
        float g;
        float b;
        switch (Math.floorMod(sector, 6)) {
            case 0: r = v; g = t; b = p; break;
            case 1: r = q; g = v; b = p; break;
            case 2: r = p; g = v; b = t; break;
            case 3: r = p; g = q; b = v; break;
            case 4: r = t; g = p; b = v; break;
            default: r = v; g = p; b = q; break;
        }
        return (clamp(Math.round(alpha * 255.0F), 0, 255) << 24)
                | (clamp(Math.round(r * 255.0F), 0, 255) << 16)
                | (clamp(Math.round(g * 255.0F), 0, 255) << 8)
                | clamp(Math.round(b * 255.0F), 0, 255);
    }

    /**
     * Returns hue in [0, 1), then saturation and value. When red is the maximum and green is below
     * blue, the hue comes out negative and is wrapped. For r 255, g 0, b 128: −0.502/6 = −0.084,
     * which becomes 0.916.
     */
    private static float[] rgbToHsv(int red, int green, int blue) {
        float r = red / 255.0F;
        float g = green / 255.0F;
        float b = blue / 255.0F;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float chroma = max - min;
        float hue;
        if (chroma == 0.0F) {
            hue = 0.0F;
        } else if (max == r) {
            hue = (g - b) / chroma % 6.0F;
        } else if (max == g) {
            hue = (b - r) / chroma + 2.0F;
        } else {
            hue = (r - g) / chroma + 4.0F;
        }
        hue /= 6.0F;
        if (hue < 0.0F) {
            hue += 1.0F;
        }
        return new float[]{hue, max == 0.0F ? 0.0F : chroma / max, max};
    }

    /**
     * Keeps RGB and replaces only a zero alpha with 255. 0x00123456 becomes 0xFF123456, and
     * 0x80123456 is returned unchanged.
     */
    private static int forceAlpha(int color) {
        return (color & 0x00FFFFFF) | ((color >>> 24 == 0 ? 255 : color >>> 24) << 24);
    }

    /**
     * An integer line that moves x, y or both on each step, skipping cells outside the 16×16 grid.
     * From (0,0) to (3,1) it sets (0,0), (1,0), (2,1) and (3,1).
     */
    private static void line(int[] pixels, int startX, int startY, int endX, int endY, int color) {
        int dx = Math.abs(endX - startX);
        int stepX = startX < endX ? 1 : -1;
        int dy = -Math.abs(endY - startY);
        int stepY = startY < endY ? 1 : -1;
        int error = dx + dy;
        while (true) {
            if (startX >= 0 && startX < 16 && startY >= 0 && startY < 16) {
                pixels[startY * 16 + startX] = color;
            }
            if (startX == endX && startY == endY) {
                return;
            }
            int twice = 2 * error;
            if (twice >= dy) {
                error += dy;
                startX += stepX;
            }
            if (twice <= dx) {
                error += dx;
                startY += stepY;
            }
        }
    }

    /**
     * A breadth-first fill over 4-connected cells of exactly the start colour. The early return is
     * needed because if target equaled replacement, filled cells would keep matching and keep
     * being queued. A cell can be queued more than once and is checked again when taken off the
     * queue.
     */
    private static void flood(int[] pixels, int x, int y, int replacement) {
        int target = pixels[y * 16 + x];
        if (target == replacement) {
            return;
        }
        ArrayDeque<Integer> pending = new ArrayDeque<Integer>();
        pending.add(y * 16 + x);
        while (!pending.isEmpty()) {
            int index = pending.removeFirst();
            if (pixels[index] != target) {
                continue;
            }
            pixels[index] = replacement;
            int cx = index % 16;
            int cy = index / 16;
            if (cx > 0) pending.add(index - 1);
            // Neighbours are tested by cx and cy rather than by index, so the fill never wraps
            // from the end of one row to the start of the next.
            if (cx < 15) pending.add(index + 1);
            if (cy > 0) pending.add(index - 16);
            if (cy < 15) pending.add(index + 16);
        }
    }

    /**
     * floorMod maps any int to a name, including negative values.
     */
    private static String anchor(int index) {
        String[] names = {"元位置", "頭", "胴体", "背中", "右腕", "左腕", "右脚", "左脚", "足元", "前方"};
        return names[Math.floorMod(index, names.length)];
    }

    private static String canvasAnchor(int index) {
        String[] names = {"体前", "体後", "顔前", "頭後", "左側", "右側", "前方浮遊", "後方浮遊"};
        return names[Math.floorMod(index, names.length)];
    }

    private static String modeName(State state) {
        return new String[]{"移動", "回転", "サイズ"}[clamp(state.mode, 0, 2)];
    }

    private static String axisName(State state) {
        return "XYZ".substring(clamp(state.axis, 0, 2), clamp(state.axis, 0, 2) + 1);
    }

    /**
     * Near-zero values are shown as 0 so tiny negatives never appear as "-0.000". At 100000 or
     * more it uses an exponent (123456 gives "1.235e+05"), at 1000 or more one decimal, otherwise
     * three. String.format follows the default locale.
     */
    private static String format(float value) {
        if (Math.abs(value) < 0.0005F) {
            value = 0.0F;
        }
        float absolute = Math.abs(value);
        if (absolute >= 100000.0F) {
            return String.format("%.3e", value);
        }
        if (absolute >= 1000.0F) {
            return String.format("%.1f", value);
        }
        return String.format("%.3f", value);
    }

    /**
     * Float.toString always uses '.' and may use an exponent, for example 0.00001 gives "1.0E-5".
     * charTyped accepts both, so the pre-filled text can be edited and parsed back.
     */
    private static String inputFormat(float value) {
        if (Math.abs(value) < 0.0000001F) {
            value = 0.0F;
        }
        return Float.toString(value);
    }

    /**
     * NaN becomes 0, and infinities and out-of-range values stop at ±1,000,000.
     */
    private static float finite(float value) {
        if (Float.isNaN(value)) return 0.0F;
        if (value == Float.POSITIVE_INFINITY) return 1000000.0F;
        if (value == Float.NEGATIVE_INFINITY) return -1000000.0F;
        return clamp(value, -1000000.0F, 1000000.0F);
    }

    /**
     * Keeps a value at least 0.0001 away from zero with its sign kept. 0 and −0.0 both satisfy the
     * first test and become 0.0001.
     */
    private static float nz(float value) {
        value = finite(value);
        if (value >= 0.0F && value < 0.0001F) return 0.0001F;
        if (value < 0.0F && value > -0.0001F) return -0.0001F;
        return value;
    }

    /**
     * Half-open on the right and bottom, so rectangles that touch never both contain one point.
     */
    private static boolean inside(double vx, double vy, int x, int y, int w, int h) {
        return vx >= x && vx < x + w && vy >= y && vy < y + h;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Loops by the range rather than using a modulus, so the result stays in [min, max) for any
     * finite input.
     */
    private static float wrap(float value, float min, float max) {
        float range = max - min;
        while (value < min) value += range;
        while (value >= max) value -= range;
        return value;
    }

    /**
     * Follows the cause chain to the innermost exception. A failure inside a reflective call then
     * reports the underlying error rather than the reflection wrapper.
     */
    private static String shortError(Throwable throwable) {
        Throwable cursor = throwable;
        while (cursor.getCause() != null) {
            cursor = cursor.getCause();
        }
        String message = cursor.getMessage();
        return cursor.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    /**
     * vx and vy turn window coordinates into virtual ones, and ax and ay turn them back, rounded.
     * With scale 0.5, ox 8 and oy 4, raw x 208 gives virtual 400, and ax(400) gives 208 again.
     */
    private static final class Layout {
        final float scale;
        final double ox;
        final double oy;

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

        int ax(double value) {
            return (int) Math.round(ox + value * scale);
        }

        int ay(double value) {
            return (int) Math.round(oy + value * scale);
        }
    }

    /**
     * A clickable rectangle in virtual coordinates from the last frame, with the action to run
     * when it is clicked.
     */
    private static final class Hit {
        final int x;
        final int y;
        final int w;
        final int h;
        final Runnable action;

        Hit(int x, int y, int w, int h, Runnable action) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }

        boolean contains(double vx, double vy) {
            return inside(vx, vy, x, y, w, h);
        }
    }

    /**
     * Per-screen editor state. mode is 0 move, 1 rotate, 2 size. axis is 0–2 for X, Y, Z.
     * colorDrag is 0 when no picker drag is active, else the code from beginColorPick. editField
     * is −1 when no field is open, else the row index.
     */
    private static final class State {
        int tab = 0;
        boolean targetCanvas = false;
        boolean armorSelection = true;
        int armorSet = 0;
        int armorPart = 3;
        int handSet = 0;
        int handSide = 0;
        int canvasIndex = 0;
        int tool = 0; // pen, dropper, fill, erase
        int mode = 0;
        int axis = 0;
        boolean snap = false;
        boolean leftDrag = false;
        boolean rightDrag = false;
        boolean painting = false;
        int colorDrag = 0;
        /**
         * −1 means no previous cell, so paintAt sets a single cell rather than drawing a line.
         */
        int lastCellX = -1;
        int lastCellY = -1;
        double lastRawX;
        double lastRawY;
        /**
         * Starts far outside the panel so nothing shows as hovered before the first render.
         */
        double hoverX = -10_000.0;
        double hoverY = -10_000.0;
        float viewYaw = 0.0F;
        float viewPitch = 0.0F;
        float previewYaw = 20.0F;
        float previewPitch = 0.0F;
        int color = 0xFFFF4040;
        int copiedColor = Integer.MIN_VALUE;
        float hue;
        float saturation;
        float brightness;
        float alpha = 1.0F;
        int editField = -1;
        boolean editCanvas = false;
        String editText = "";
        Object previousCamera;
        boolean cameraChanged = false;
        EditorV240.SlotData copiedSlot;
        EditorV240.CanvasData copiedCanvas;
        String presetName = "";
        int presetIndex = 0;
        int presetPage = 0;
        String status = "";
        Layout layout;
        /**
         * Cleared at the start of every render and refilled while drawing, so it always holds only
         * what the last frame showed.
         */
        final List<Hit> hits = new ArrayList<Hit>();
    }
}
