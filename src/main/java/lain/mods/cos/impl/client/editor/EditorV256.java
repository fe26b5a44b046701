/*
 * Runs an editor panel drawn on an untyped screen object: a 396×430 virtual-pixel panel with tabs
 * for transforming armor and hand slots and canvases, painting 16×16 canvases, picking colors,
 * presets and settings. The screen calls onInit, then render and the input hooks, then onClose;
 * per-screen State lives in a weak map until close. Each render rebuilds the Hit rectangles that
 * mouseClicked scans, and input maps to panel coordinates through the Layout the last render
 * cached. Profile, saving, presets and raw drawing go through reflected private methods of
 * EditorV240; game objects are reached by reflecting on field and method names.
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
import lain.mods.cos.impl.client.editor.CosmeticEditorData.Transform;
import lain.mods.cos.impl.client.editor.EditorV240.CanvasData;
import lain.mods.cos.impl.client.editor.EditorV240.Profile;
import lain.mods.cos.impl.client.editor.EditorV240.SlotData;

public final class EditorV256
{
    /**
     * Size of the panel in virtual pixels; all drawing and hit tests use this space, and Layout
     * maps it to screen pixels.
     */
    private static final int BASE_W = 396;
    private static final int BASE_H = 430;

    /**
     * Per-screen editor state keyed by the screen object; weak keys let an unclosed screen still
     * be collected, and the synchronized wrapper guards the map itself, not the State inside it.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds a temporary Profile per screen when loading through EditorV240 fails, so edits made in
     * that case persist across frames until close.
     */
    private static final Map<Object, EditorV240.Profile> FALLBACK_PROFILES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Set only for the duration of render, so fill and text scale panel coordinates there; outside
     * render they draw at raw screen coordinates.
     */
    private static final ThreadLocal<Layout> ACTIVE_LAYOUT = new ThreadLocal<>();

    /**
     * Reflected private static methods of EditorV240, each looked up on first use and cached; a
     * failed lookup leaves the field null, so the next call tries again.
     */
    private static Method M_PROFILE;
    private static Method M_SAVE_PROFILE;
    private static Method M_SYNC_LEGACY;
    private static Method M_RENDER_PREVIEW;
    private static Method M_RAW_FILL;
    private static Method M_TEXT;

    /**
     * Preset methods; the rename action reuses the load, save and delete handles.
     */
    private static Method M_SAVE_PRESET;
    private static Method M_LOAD_PRESET;
    private static Method M_PRESET_NAMES;
    private static Method M_DELETE_PRESET;

    private EditorV256()
    {
    }

    /**
     * Prepares the screen: the EditorV240 setup runs first, then the working color starts from the
     * selected slot's tint and the HSV sliders are set to match, then the camera goes to third
     * person. Any failure becomes the status line instead of being thrown.
     */
    public static void onInit(Object screen)
    {
        try
        {
            EditorV240.onInit(screen);
            State s = state(screen);
            s.color = initialColor(profile(screen), s);
            setHsv(s, s.color);
            enableLiveView(screen, s);
            s.status = "リアルタイム確認ON：画面右側の実プレイヤーへ即時反映";
        }
        catch (Throwable t)
        {
            // Calls state() again because s is not yet assigned if the EditorV240 setup threw.
            state(screen).status = "初期化エラー: " + shortError(t);
        }
    }

    /**
     * Commits any open number entry, saves, restores the camera and runs the EditorV240 close;
     * errors are swallowed, and the finally block drops this screen's state and fallback profile
     * in every case.
     */
    public static void onClose(Object screen)
    {
        State s = state(screen);
        try
        {
            finishEdit(screen, profile(screen), s, true);
            saveNow(screen);
            restoreLiveView(screen, s);
            EditorV240.onClose(screen);
        }
        catch (Throwable ignored)
        {
        }
        finally
        {
            STATES.remove(screen);
            FALLBACK_PROFILES.remove(screen);
        }
    }

    /**
     * Draws one frame. The layout is recomputed and stored for the input hooks, the hover point is
     * turned into panel coordinates, and the Hit list is cleared so only buttons drawn this frame
     * can be clicked. On failure it logs the error and draws a red bar with the message in raw
     * coordinates at the top of the screen.
     */
    public static void render(Object screen, Object graphics, int rawMouseX, int rawMouseY, float partialTick)
    {
        State s = state(screen);

        try
        {
            Profile profile = profile(screen);
            Layout l = layout(screen, profile, rawMouseX, rawMouseY);
            s.layout = l;
            s.hoverX = l.vx(rawMouseX);
            s.hoverY = l.vy(rawMouseY);
            s.hits.clear();
            // From here fill and text map panel coordinates through this layout; the finally block
            // clears it.
            ACTIVE_LAYOUT.set(l);

            // Outer backdrop, then an inner panel inset by 6 pixels; colors are ARGB with partial
            // alpha.
            fill(graphics, 0, 0, BASE_W, BASE_H, 0xE6101118);
            fill(graphics, 6, 6, BASE_W - 6, BASE_H - 6, 0xE6222633);

            text(screen, graphics, "CosmerRio 装飾エディター", 14, 14, 0xFFFFFFFF);
            // Shows the stored UI setting, not the fitted scale, which layout may shrink further
            // to fit the screen.
            text(screen, graphics, "UI " + Math.round(profile.uiScale * 100.0F) + "%", 310, 15, 0xFFB9C8E8);

            drawTabs(screen, graphics, s);

            // Tabs 0 to 3 select their pages; any other value, such as 4, shows settings.
            switch (s.tab)
            {
                case 0 -> drawTransform(screen, graphics, profile, s);
                case 1 -> drawPaint(screen, graphics, profile, s);
                case 2 -> drawColor(screen, graphics, profile, s);
                case 3 -> drawPresets(screen, graphics, profile, s);
                default -> drawSettings(screen, graphics, profile, s);
            }

            text(screen, graphics, "右側はリアルタイム三人称表示", 14, 404, 0xFFBFD2F4);
            text(screen, graphics, "外側左ドラッグ: 変形 / 右ドラッグ: 視点回転", 14, 416, 0xFF9FB3D8);
            // Drawn above the two footer lines, at y 392.
            if (s.status != null && !s.status.isEmpty()) text(screen, graphics, s.status, 14, 392, 0xFFFFD27A);
        }
        catch (Throwable t)
        {
            s.status = "描画エラー: " + shortError(t);
            System.err.println("[CosmerRio] Editor render failed");
            t.printStackTrace(System.err);
            try
            {
                // The width is kept at least 5, so the bar still has a size if the screen width
                // reads as 0.
                rawFillDirect(graphics, 4, 4, Math.max(5, width(screen) - 4), 34, 0xE0882020);
                rawTextDirect(screen, graphics, s.status, 10, 11, 0xFFFFFFFF);
            }
            catch (Throwable ignored)
            {
            }
        }
        finally
        {
            ACTIVE_LAYOUT.remove();
        }
    }

    /**
     * Handles a press in this order: painting on the canvas grid, starting a color drag, then
     * buttons from the Hit list, then drags outside the panel. Returns true when the press was
     * used, so the caller can skip its own handling.
     */
    public static boolean mouseClicked(Object screen, double rawX, double rawY, int button)
    {
        State s = state(screen);
        try
        {
            Profile profile = profile(screen);
            Layout l = ensureLayout(screen, profile, rawX, rawY);
            // Converts to panel coordinates with the layout from the last render, or a fresh one
            // if none exists yet.
            double x = l.vx(rawX), y = l.vy(rawY);
            // Stored as the start point for the first drag delta.
            s.lastRawX = rawX;
            s.lastRawY = rawY;

            // The grid is 16 cells of 16 pixels from (18, 102), so 256 by 256.
            if (s.tab == 1 && button == 0 && inside(x, y, 18, 102, 256, 256))
            {
                // Commits any open number entry before the stroke starts.
                finishEdit(screen, profile, s, true);
                s.painting = true;
                paintAt(screen, profile, s, x, y, true);
                return true;
            }
            if ((s.tab == 1 || s.tab == 2) && button == 0 && beginColorPick(s, x, y))
            {
                finishEdit(screen, profile, s, true);
                updateColorPick(s, x, y);
                return true;
            }

            // Scanned from last to first, so a Hit added later in the frame wins where rectangles
            // overlap.
            for (int i = s.hits.size() - 1; i >= 0; i--)
            {
                Hit h = s.hits.get(i);
                if (h.contains(x, y))
                {
                    h.action.run();
                    // Every button action is saved at once.
                    saveNow(screen);
                    return true;
                }
            }

            // Drags started outside the editor panel transform the item or rotate the view.
            if (!inside(x, y, 0, 0, BASE_W, BASE_H))
            {
                finishEdit(screen, profile, s, true);
                // Left drag transforms only on the transform tab; on other tabs the left press
                // falls through and returns false.
                if (button == 0 && s.tab == 0)
                {
                    s.leftDrag = true;
                    setScreenDragging(screen, true);
                    s.status = modeName(s) + " " + axisName(s) + " をドラッグ中";
                    return true;
                }
                if (button == 1)
                {
                    s.rightDrag = true;
                    setScreenDragging(screen, true);
                    s.status = "三人称視点を回転中";
                    return true;
                }
            }
        }
        catch (Throwable t)
        {
            s.status = "クリックエラー: " + shortError(t);
        }
        return false;
    }

    /**
     * The delta arguments are ignored; drag computes its own delta from the stored last position.
     */
    public static boolean mouseDragged(Object screen, double rawX, double rawY, int button, double dx, double dy)
    {
        return drag(screen, rawX, rawY);
    }

    /**
     * Motion without a held button goes through the same path; with no drag flag set it only
     * updates the stored last position.
     */
    public static void mouseMoved(Object screen, double rawX, double rawY)
    {
        drag(screen, rawX, rawY);
    }

    /**
     * Applies pointer motion to whichever drag is active, checked in order: color picker,
     * painting, view rotation, then transform. The delta is measured in panel pixels between the
     * stored and current raw positions, so it follows the UI scale; for example 10 raw pixels at
     * scale 0.5 give a delta of 20.
     */
    private static boolean drag(Object screen, double rawX, double rawY)
    {
        State s = state(screen);
        try
        {
            Profile profile = profile(screen);
            Layout l = ensureLayout(screen, profile, rawX, rawY);
            double x = l.vx(rawX), y = l.vy(rawY);
            // The old raw positions are kept so they can be put back when a snapped step is
            // dropped.
            double lastX = s.lastRawX, lastY = s.lastRawY, px = l.vx(lastX), py = l.vy(lastY);
            float dx = (float) (x - px), dy = (float) (y - py);
            s.lastRawX = rawX;
            s.lastRawY = rawY;

            if (s.colorDrag != 0)
            {
                updateColorPick(s, x, y);
                return true;
            }
            if (s.painting)
            {
                paintAt(screen, profile, s, x, y, false);
                return true;
            }
            if (s.rightDrag)
            {
                rotateLiveView(screen, s, dx, dy);
                return true;
            }
            if (!s.leftDrag) return false;
            // A step that snaps to zero keeps the last point, so slow motion adds up to a step.
            if (!applyDrag(screen, profile, s, dx, dy))
            {
                s.lastRawX = lastX;
                s.lastRawY = lastY;
                return true;
            }
            // Syncs the change into the editor data and marks it dirty; the full save waits for
            // release.
            touch(screen, profile);
            return true;
        }
        catch (Throwable t)
        {
            s.status = "ドラッグエラー: " + shortError(t);
        }
        return false;
    }

    /**
     * Ends every drag kind at once, whichever button is released, and clears the last painted cell
     * so the next stroke does not join the previous one. Saves and returns true only if a drag was
     * active.
     */
    public static boolean mouseReleased(Object screen, double rawX, double rawY, int button)
    {
        State s = state(screen);
        boolean had = s.leftDrag || s.rightDrag || s.painting || s.colorDrag != 0;
        s.leftDrag = false;
        s.rightDrag = false;
        s.painting = false;
        s.colorDrag = 0;
        s.lastCellX = -1;
        s.lastCellY = -1;
        // Clears the screen's own dragging field, set when a drag began.
        setScreenDragging(screen, false);
        if (had) saveNow(screen);
        return had;
    }

    /**
     * Key codes are GLFW values. While a number is being entered only Escape, Enter, Backspace and
     * Delete are handled and other keys return false, so typed characters reach charTyped.
     * Otherwise Escape closes the screen, G, R and S pick move, rotate and size, X, Y and Z pick
     * the axis, and on the presets tab Backspace and Enter edit and save the name.
     */
    public static boolean keyPressed(Object screen, int key, int scan, int modifiers)
    {
        State s = state(screen);
        try
        {
            Profile profile = profile(screen);
            if (s.editField >= 0)
            {
                if (key == 256) // Escape
                {
                    // Discards the typed text; the value stays as it was.
                    finishEdit(screen, profile, s, false);
                    s.status = "数値入力をキャンセル";
                    return true;
                }
                // 257 is the main Enter key and 335 the keypad one.
                if (key == 257 || key == 335) // Enter
                {
                    finishEdit(screen, profile, s, true);
                    saveNow(screen);
                    return true;
                }
                if (key == 259) // Backspace
                {
                    // Empty text is left alone.
                    if (!s.editText.isEmpty()) s.editText = s.editText.substring(0, s.editText.length() - 1);
                    return true;
                }
                if (key == 261) // Delete
                {
                    s.editText = "";
                    return true;
                }
                return false;
            }

            if (key == 256)
            {
                closeScreen(screen);
                return true;
            }
            // On the presets tab letters type the preset name instead.
            if (s.tab == 3 && key >= 'A' && key <= 'Z') return false;
            // G.
            if (key == 71)
            {
                s.mode = 0;
                s.status = "移動モード";
                return true;
            }
            // R.
            if (key == 82)
            {
                s.mode = 1;
                s.status = "回転モード";
                return true;
            }
            // S.
            if (key == 83)
            {
                s.mode = 2;
                s.status = "サイズモード";
                return true;
            }
            // X, Y and Z select axes 0, 1 and 2.
            if (key == 88)
            {
                s.axis = 0;
                return true;
            }
            if (key == 89)
            {
                s.axis = 1;
                return true;
            }
            if (key == 90)
            {
                s.axis = 2;
                return true;
            }
            // With an empty name this falls through and the method returns false.
            if (s.tab == 3 && key == 259 && !s.presetName.isEmpty())
            {
                s.presetName = s.presetName.substring(0, s.presetName.length() - 1);
                return true;
            }
            if (s.tab == 3 && (key == 257 || key == 335))
            {
                savePreset(screen, s.presetName);
                return true;
            }
        }
        catch (Throwable t)
        {
            s.status = "キー入力エラー: " + shortError(t);
        }
        return false;
    }

    /**
     * Number entry accepts digits, signs, the point and e or E for exponent form, up to 24
     * characters; other characters return false. On the presets tab any character from space up,
     * except DEL, is added to the name while it is under 32 characters.
     */
    public static boolean charTyped(Object screen, char codePoint, int modifiers)
    {
        State s = state(screen);
        if (s.editField >= 0)
        {
            if ((codePoint >= '0' && codePoint <= '9') || codePoint == '-' || codePoint == '+' || codePoint == '.' || codePoint == 'e' || codePoint == 'E')
            {
                if (s.editText.length() < 24) s.editText += codePoint;
                return true;
            }
            return false;
        }
        if (s.tab == 3 && codePoint >= 0x20 && codePoint != 0x7f && s.presetName.length() < 32)
        {
            s.presetName += codePoint;
            return true;
        }
        return false;
    }

    /**
     * Tab buttons run left to right with 4-pixel gaps at x 12, 86, 172, 258 and 332, the last
     * ending at 386 inside the 396-wide panel. Switching tabs also ends any color drag.
     */
    private static void drawTabs(Object screen, Object g, State s)
    {
        String[] labels = {"装備変形", "絵・ブロック", "装飾カラー", "プリセット", "設定"};
        int[] widths = {70, 82, 82, 70, 54};
        int x = 12;
        for (int i = 0; i < labels.length; i++)
        {
            // Copied into effectively final locals for the lambda.
            int tab = i;
            int width = widths[i];
            button(screen, g, s, x, 32, width, 18, labels[i], s.tab == i, () ->
            {
                s.tab = tab;
                s.colorDrag = 0;
                s.status = labels[tab];
            });
            x += width + 4;
        }
    }

    /**
     * Shows the target picker, mode and axis buttons, a snap toggle, then nine value rows for the
     * selected canvas or slot and the action buttons. Values are read once per frame; the button
     * lambdas change the live objects.
     */
    private static void drawTransform(Object screen, Object g, Profile profile, State s)
    {
        drawTarget(screen, g, profile, s, 14, 58, true);
        button(screen, g, s, 14, 108, 68, 18, "G 移動", s.mode == 0, () -> s.mode = 0);
        button(screen, g, s, 86, 108, 68, 18, "R 回転", s.mode == 1, () -> s.mode = 1);
        button(screen, g, s, 158, 108, 68, 18, "S サイズ", s.mode == 2, () -> s.mode = 2);
        button(screen, g, s, 234, 108, 38, 18, "X", s.axis == 0, () -> s.axis = 0);
        button(screen, g, s, 276, 108, 38, 18, "Y", s.axis == 1, () -> s.axis = 1);
        button(screen, g, s, 318, 108, 38, 18, "Z", s.axis == 2, () -> s.axis = 2);
        // Toggles the snapping used by applyDrag.
        button(screen, g, s, 360, 108, 28, 18, s.snap ? "吸" : "滑", s.snap, () -> s.snap = !s.snap);

        if (s.targetCanvas)
        {
            // Makes sure a canvas exists and the index is in range before get.
            normalizeCanvas(profile, s);
            CanvasData c = profile.canvases.get(s.canvasIndex);
            float[] values = {c.canvas.x, c.canvas.y, c.canvas.z, c.canvas.rx, c.canvas.ry, c.canvas.rz, c.sx, c.sy, c.sz};
            String[] labels = {"位置X 左右", "位置Y 上下", "位置Z 前後", "向きX", "向きY", "向きZ", "サイズX", "サイズY", "サイズZ"};
            // Rows are 23 pixels apart from y 132, so the ninth starts at 316 and ends at 336,
            // above the buttons at 344.
            for (int i = 0; i < 9; i++) valueRow(screen, g, s, profile, labels[i], values[i], i, 14, 132 + i * 23, true);
            // Resets placement and size but keeps the pixels.
            button(screen, g, s, 14, 344, 86, 20, "変形リセット", false, () -> resetCanvasTransform(c));
            button(screen, g, s, 104, 344, 68, 20, c.canvas.visible ? "表示ON" : "表示OFF", c.canvas.visible, () -> c.canvas.visible = !c.canvas.visible);
            button(screen, g, s, 176, 344, 94, 20, c.fixed ? "アニメ固定ON" : "アニメ固定OFF", c.fixed, () -> c.fixed = !c.fixed);
            button(screen, g, s, 274, 344, 54, 20, "コピー", false, () -> s.copiedCanvas = copyCanvas(c));
            button(screen, g, s, 332, 344, 54, 20, "貼付", false, () -> { if (s.copiedCanvas != null) copyCanvasInto(c, s.copiedCanvas); });
            // Canvas anchors cycle through 8 values, matching the 8 names in canvasAnchor;
            // floorMod also pulls a negative stored value into range.
            button(screen, g, s, 14, 370, 134, 20, "基準: " + canvasAnchor(c.canvas.anchor), false, () -> c.canvas.anchor = Math.floorMod(c.canvas.anchor + 1, 8));
            button(screen, g, s, 152, 370, 82, 20, "一括サイズ－", false, () -> scaleCanvasUniform(c, uniformFactor(screen, false)));
            button(screen, g, s, 238, 370, 82, 20, "一括サイズ＋", false, () -> scaleCanvasUniform(c, uniformFactor(screen, true)));
        }
        else
        {
            SlotData data = selectedSlot(profile, s);
            Transform t = data.transform;
            float[] values = {t.x, t.y, t.z, t.rx, t.ry, t.rz, t.sx, t.sy, t.sz};
            String[] labels = {"位置X 左右", "位置Y 上下", "位置Z 前後", "向きX", "向きY", "向きZ", "サイズX", "サイズY", "サイズZ"};
            for (int i = 0; i < 9; i++) valueRow(screen, g, s, profile, labels[i], values[i], i, 14, 132 + i * 23, false);
            // Resets only the selected slot; the next button resets every slot.
            button(screen, g, s, 14, 344, 72, 20, "枠リセット", false, t::reset);
            button(screen, g, s, 90, 344, 76, 20, "全枠リセット", false, () -> { for (SlotData slot : profile.slots) slot.transform.reset(); });
            button(screen, g, s, 170, 344, 62, 20, t.visible ? "表示ON" : "表示OFF", t.visible, () -> t.visible = !t.visible);
            button(screen, g, s, 236, 344, 94, 20, data.fixed ? "アニメ固定ON" : "アニメ固定OFF", data.fixed, () -> data.fixed = !data.fixed);
            button(screen, g, s, 334, 344, 52, 20, "コピー", false, () -> s.copiedSlot = copySlot(data));
            button(screen, g, s, 334, 370, 52, 20, "貼付", false, () -> { if (s.copiedSlot != null) copySlotInto(data, s.copiedSlot); });
            // Slot anchors cycle through 10 values, matching the 10 names in anchor.
            button(screen, g, s, 14, 370, 144, 20, "基準: " + anchor(t.anchor), false, () -> t.anchor = Math.floorMod(t.anchor + 1, 10));
            button(screen, g, s, 162, 370, 78, 20, "一括サイズ－", false, () -> scaleTransformUniform(t, uniformFactor(screen, false)));
            button(screen, g, s, 244, 370, 78, 20, "一括サイズ＋", false, () -> scaleTransformUniform(t, uniformFactor(screen, true)));
        }
    }

    /**
     * Draws the canvas selector, tool buttons and the 16×16 grid, with the current color, copy,
     * paste and freeze controls. Edits go to the canvas at canvasIndex.
     */
    private static void drawPaint(Object screen, Object g, Profile profile, State s)
    {
        normalizeCanvas(profile, s);
        CanvasData canvas = profile.canvases.get(s.canvasIndex);
        // Wraps around: from the first canvas "<" goes to the last.
        button(screen, g, s, 14, 58, 28, 18, "<", false, () -> s.canvasIndex = Math.floorMod(s.canvasIndex - 1, profile.canvases.size()));
        text(screen, g, "絵 " + (s.canvasIndex + 1) + " / " + profile.canvases.size(), 48, 63, 0xFFFFFFFF);
        // Adds a blank canvas and selects it.
        button(screen, g, s, 128, 58, 54, 18, "＋追加", false, () -> { profile.canvases.add(new CanvasData()); s.canvasIndex = profile.canvases.size() - 1; });
        // Keeps at least one canvas; after removing the last one in the list, normalizeCanvas
        // wraps the index back to 0.
        button(screen, g, s, 186, 58, 54, 18, "削除", false, () -> { if (profile.canvases.size() > 1) { profile.canvases.remove(s.canvasIndex); normalizeCanvas(profile, s); } });
        button(screen, g, s, 244, 58, 28, 18, ">", false, () -> s.canvasIndex = Math.floorMod(s.canvasIndex + 1, profile.canvases.size()));

        // Tool indices: 0 pen, 1 eyedropper, 2 fill, 3 eraser, as read by paintAt.
        String[] tools = {"ペン", "スポイト", "塗潰", "消し"};
        for (int i = 0; i < tools.length; i++)
        {
            int tool = i;
            button(screen, g, s, 14 + i * 66, 80, 62, 18, tools[i], s.tool == i, () -> s.tool = tool);
        }
        // Zero is fully transparent, so this clears the canvas.
        button(screen, g, s, 280, 80, 48, 18, "全消去", false, () -> java.util.Arrays.fill(canvas.canvas.pixels, 0));
        button(screen, g, s, 332, 80, 56, 18, canvas.canvas.visible ? "表示ON" : "表示OFF", canvas.canvas.visible, () -> canvas.canvas.visible = !canvas.canvas.visible);

        int cell = 16;
        for (int y = 0; y < 16; y++)
        {
            for (int x = 0; x < 16; x++)
            {
                // Each cell is drawn 15 pixels wide, leaving a 1-pixel gap to the next.
                int px = 18 + x * cell, py = 102 + y * cell;
                int color = canvas.canvas.pixels[y * 16 + x];
                // Transparent pixels, alpha 0, show a two-tone checkerboard.
                if ((color >>> 24) == 0) color = ((x + y) & 1) == 0 ? 0xFF30343D : 0xFF252932;
                fill(g, px, py, px + cell - 1, py + cell - 1, color);
            }
        }
        // One pixel outside the grid on each side.
        outline(g, 17, 101, 258, 258, 0xFF8A96B2);
        drawMiniColor(screen, g, s, 286, 112);
        // Switches to the color tab.
        button(screen, g, s, 282, 210, 104, 20, "自由色を作る", false, () -> s.tab = 2);
        button(screen, g, s, 282, 236, 50, 20, "コピー", false, () -> s.copiedCanvas = copyCanvas(canvas));
        button(screen, g, s, 336, 236, 50, 20, "貼付", false, () -> { if (s.copiedCanvas != null) copyCanvasInto(canvas, s.copiedCanvas); });
        button(screen, g, s, 282, 262, 104, 20, canvas.fixed ? "アニメ固定ON" : "アニメ固定OFF", canvas.fixed, () -> canvas.fixed = !canvas.fixed);
        text(screen, g, "変形は「装備変形」タブで", 282, 292, 0xFFBEC8DD);
        text(screen, g, "対象を「絵」に切替", 282, 304, 0xFFBEC8DD);
    }

    /**
     * Shows the slot picker, the HSV picker and a swatch, with buttons that apply, clear, copy or
     * paste the selected slot's tint.
     */
    private static void drawColor(Object screen, Object g, Profile profile, State s)
    {
        drawTarget(screen, g, profile, s, 14, 58, false);
        drawColorPicker(screen, g, s);
        fill(g, 286, 120, 382, 182, 0xFF1B1E27);
        fill(g, 294, 128, 374, 174, s.color);
        outline(g, 286, 120, 96, 62, 0xFF8491AC);
        text(screen, g, String.format("#%08X", s.color), 292, 188, 0xFFFFFFFF);

        if (!s.targetCanvas)
        {
            SlotData data = selectedSlot(profile, s);
            // Applies the working color, with alpha 0 made opaque by forceAlpha.
            button(screen, g, s, 286, 216, 96, 22, "装飾へ適用", false, () -> { data.color = forceAlpha(s.color); s.status = "装飾色を適用"; });
            // Opaque white is the value the text below reports as the original texture.
            button(screen, g, s, 286, 244, 96, 22, "元の色に戻す", false, () -> { data.color = 0xFFFFFFFF; s.status = "装飾色を解除"; });
            button(screen, g, s, 286, 272, 46, 20, "コピー", false, () -> s.copiedColor = data.color);
            // Integer.MIN_VALUE marks that nothing has been copied yet.
            button(screen, g, s, 336, 272, 46, 20, "貼付", false, () -> { if (s.copiedColor != Integer.MIN_VALUE) data.color = s.copiedColor; });
            text(screen, g, data.color == 0xFFFFFFFF ? "現在: 元テクスチャ" : String.format("現在: #%08X", data.color), 286, 302, 0xFFDDE7FF);
        }
        else
        {
            text(screen, g, "絵では選択色をペン・塗潰に使用", 282, 220, 0xFFDDE7FF);
            button(screen, g, s, 286, 248, 96, 22, "絵タブへ", false, () -> s.tab = 1);
        }
    }

    /**
     * Shows the name box, action buttons and a 10-per-page list of preset names. Selecting a row
     * stores its absolute index and copies the name into the box for renaming or overwriting.
     */
    private static void drawPresets(Object screen, Object g, Profile profile, State s)
    {
        text(screen, g, "プリセット名", 18, 66, 0xFFFFFFFF);
        fill(g, 18, 82, 368, 104, 0xFF11141B);
        outline(g, 18, 82, 350, 22, 0xFF72809D);
        text(screen, g, s.presetName.isEmpty() ? "ここへ名前を入力" : s.presetName, 24, 89, s.presetName.isEmpty() ? 0xFF7F899E : 0xFFFFFFFF);
        button(screen, g, s, 18, 112, 108, 22, "保存／上書き", false, () -> savePreset(screen, s.presetName));
        button(screen, g, s, 132, 112, 72, 22, "呼び出し", false, () -> loadSelectedPreset(screen));
        button(screen, g, s, 210, 112, 72, 22, "削除", false, () -> deleteSelectedPreset(screen));
        button(screen, g, s, 288, 112, 80, 22, "入力名へ改名", false, () -> renameSelectedPreset(screen));

        List<String> names = presetNames();
        int perPage = 10;
        // Ceiling division with at least one page; 23 names give 3 pages, the last showing names
        // 20 to 22.
        int pages = Math.max(1, (names.size() + perPage - 1) / perPage);
        // Clamped each frame, so deleting presets cannot leave the page past the end.
        s.presetPage = clamp(s.presetPage, 0, pages - 1);
        int base = s.presetPage * perPage;
        for (int i = 0; i < perPage; i++)
        {
            int idx = base + i;
            if (idx >= names.size()) break;
            String name = names.get(idx);
            button(screen, g, s, 18, 148 + i * 23, 350, 20, name, s.presetIndex == idx, () -> { s.presetIndex = idx; s.presetName = name; });
        }
        button(screen, g, s, 18, 384, 70, 20, "前頁", false, () -> s.presetPage = Math.max(0, s.presetPage - 1));
        text(screen, g, (s.presetPage + 1) + " / " + pages, 168, 390, 0xFFFFFFFF);
        button(screen, g, s, 298, 384, 70, 20, "次頁", false, () -> s.presetPage = Math.min(pages - 1, s.presetPage + 1));
    }

    /**
     * Every value change is clamped: UI scale moves by 0.1 between 0.5 and 1.5, and the armor and
     * hand set counts by 1 between 1 and 8.
     */
    private static void drawSettings(Object screen, Object g, Profile profile, State s)
    {
        text(screen, g, "UIサイズ", 18, 70, 0xFFFFFFFF);
        // Float steps can land slightly off a tenth; the display rounds to whole percent.
        button(screen, g, s, 132, 62, 44, 22, "－", false, () -> profile.uiScale = clamp(profile.uiScale - 0.1F, 0.5F, 1.5F));
        fill(g, 182, 62, 258, 84, 0xFF11141B); text(screen, g, Math.round(profile.uiScale * 100.0F) + "%", 204, 70, 0xFFFFFFFF);
        button(screen, g, s, 264, 62, 44, 22, "＋", false, () -> profile.uiScale = clamp(profile.uiScale + 0.1F, 0.5F, 1.5F));

        text(screen, g, "防具セット数", 18, 112, 0xFFFFFFFF);
        button(screen, g, s, 132, 104, 44, 22, "－", false, () -> profile.armorSets = clamp(profile.armorSets - 1, 1, 8));
        fill(g, 182, 104, 258, 126, 0xFF11141B); text(screen, g, Integer.toString(profile.armorSets), 218, 112, 0xFFFFFFFF);
        button(screen, g, s, 264, 104, 44, 22, "＋", false, () -> profile.armorSets = clamp(profile.armorSets + 1, 1, 8));

        text(screen, g, "両手セット数", 18, 154, 0xFFFFFFFF);
        button(screen, g, s, 132, 146, 44, 22, "－", false, () -> profile.handSets = clamp(profile.handSets - 1, 1, 8));
        fill(g, 182, 146, 258, 168, 0xFF11141B); text(screen, g, Integer.toString(profile.handSets), 218, 154, 0xFFFFFFFF);
        button(screen, g, s, 264, 146, 44, 22, "＋", false, () -> profile.handSets = clamp(profile.handSets + 1, 1, 8));

        button(screen, g, s, 18, 196, 290, 24, profile.playerTransparent ? "プレイヤー透明: ON" : "プレイヤー透明: OFF", profile.playerTransparent, () -> profile.playerTransparent = !profile.playerTransparent);
        text(screen, g, "装飾・絵は透明化せず表示", 24, 230, 0xFFBEC8DD);
        // 8 armor sets of 4 parts and 8 hand sets of 2 sides give the 32 and 16.
        text(screen, g, "最大: 防具32枠＋両手16枠＝48枠", 24, 252, 0xFFBEC8DD);

        button(screen, g, s, 18, 286, 140, 22, "全装飾変形リセット", false, () -> { for (SlotData data : profile.slots) data.transform.reset(); });
        button(screen, g, s, 164, 286, 144, 22, "全装飾色を解除", false, () -> { for (SlotData data : profile.slots) data.color = 0xFFFFFFFF; });
        button(screen, g, s, 18, 316, 140, 22, "全アニメ固定ON", false, () -> { for (SlotData data : profile.slots) data.fixed = true; for (CanvasData canvas : profile.canvases) canvas.fixed = true; });
        button(screen, g, s, 164, 316, 144, 22, "全アニメ固定OFF", false, () -> { for (SlotData data : profile.slots) data.fixed = false; for (CanvasData canvas : profile.canvases) canvas.fixed = false; });
        text(screen, g, "設定・旧プリセットは config/cosmeticarmorreworked/editor/", 18, 360, 0xFF9FB0CF);
    }

    /**
     * Draws target buttons at (x, y). With allowCanvas a slot or canvas switch comes first, and in
     * canvas mode only the canvas selector is shown before returning; without it the target is
     * forced to a slot. The slot row picks armor or hand, a set number, then one of four armor
     * parts or the main or off hand.
     */
    private static void drawTarget(Object screen, Object g, Profile profile, State s, int x, int y, boolean allowCanvas)
    {
        int row = y;
        if (allowCanvas)
        {
            button(screen, g, s, x, row, 64, 20, "装飾装備", !s.targetCanvas, () -> s.targetCanvas = false);
            button(screen, g, s, x + 68, row, 54, 20, "絵", s.targetCanvas, () -> s.targetCanvas = true);
            if (s.targetCanvas)
            {
                normalizeCanvas(profile, s);
                button(screen, g, s, x + 132, row, 26, 20, "<", false, () -> s.canvasIndex = Math.floorMod(s.canvasIndex - 1, profile.canvases.size()));
                text(screen, g, "絵" + (s.canvasIndex + 1) + "/" + profile.canvases.size(), x + 164, row + 6, 0xFFFFFFFF);
                button(screen, g, s, x + 226, row, 26, 20, ">", false, () -> s.canvasIndex = Math.floorMod(s.canvasIndex + 1, profile.canvases.size()));
                return;
            }
            row += 24;
        }
        else
        {
            s.targetCanvas = false;
        }

        button(screen, g, s, x, row, 42, 20, "防具", s.armorSelection, () -> s.armorSelection = true);
        button(screen, g, s, x + 46, row, 34, 20, "手", !s.armorSelection, () -> s.armorSelection = false);
        // The stored set index is not clamped here; selectedSlot clamps it when resolving the
        // slot.
        int maxSet = s.armorSelection ? profile.armorSets : profile.handSets;
        int set = s.armorSelection ? s.armorSet : s.handSet;
        // Wraps with floorMod over the current set count; from set 0 with 3 sets "<" gives 2.
        button(screen, g, s, x + 84, row, 22, 20, "<", false, () -> { if (s.armorSelection) s.armorSet = Math.floorMod(s.armorSet - 1, profile.armorSets); else s.handSet = Math.floorMod(s.handSet - 1, profile.handSets); });
        text(screen, g, (set + 1) + "/" + maxSet, x + 110, row + 6, 0xFFFFFFFF);
        button(screen, g, s, x + 144, row, 22, 20, ">", false, () -> { if (s.armorSelection) s.armorSet = Math.floorMod(s.armorSet + 1, profile.armorSets); else s.handSet = Math.floorMod(s.handSet + 1, profile.handSets); });

        if (s.armorSelection)
        {
            // Part index 0 to 3 as passed to EditorV240.armorIndex.
            String[] parts = {"足", "脚", "胴", "頭"};
            for (int i = 0; i < 4; i++)
            {
                int part = i;
                button(screen, g, s, x + 174 + i * 48, row, 44, 20, parts[i], s.armorPart == i, () -> s.armorPart = part);
            }
        }
        else
        {
            button(screen, g, s, x + 174, row, 82, 20, "メイン", s.handSide == 0, () -> s.handSide = 0);
            button(screen, g, s, x + 260, row, 82, 20, "オフ", s.handSide == 1, () -> s.handSide = 1);
        }
    }

    /**
     * Draws one numeric row: label, a minus button, a value box and a plus button. Each button
     * commits any open entry and adds step(field) times the modifier multiplier, so on a rotation
     * field Ctrl gives 50 and Shift 0.5.
     */
    private static void valueRow(Object screen, Object g, State s, Profile profile, String label, float value, int field, int x, int y, boolean canvas)
    {
        text(screen, g, label, x, y + 7, 0xFFE0E7F4);
        button(screen, g, s, x + 118, y, 36, 20, "－", false, () -> { finishEdit(screen, profile, s, true); adjustValue(profile, s, field, -step(field) * modifierMultiplier(screen), canvas); });

        // The box shows the typed text only for the row being edited on the same target type.
        boolean editing = s.editField == field && s.editCanvas == canvas;
        boolean hover = inside(s.hoverX, s.hoverY, x + 158, y, 82, 20);
        fill(g, x + 158, y, x + 240, y + 20, editing ? 0xFF273B58 : hover ? 0xFF202A39 : 0xFF11141B);
        outline(g, x + 158, y, 82, 20, editing ? 0xFFAFC9FF : hover ? 0xFF8FA7CF : 0xFF4F596D);
        text(screen, g, editing ? (s.editText.isEmpty() ? "_" : s.editText + "_") : format(value), x + 164, y + 7, editing ? 0xFFFFFFFF : 0xFFEAF0FA);
        // Clicking the value box commits any open number entry, then starts number entry here,
        // prefilled with the current value.
        s.hits.add(new Hit(x + 158, y, 82, 20, () -> { finishEdit(screen, profile, s, true); beginEdit(s, field, canvas, currentValue(profile, s, field, canvas)); }));

        button(screen, g, s, x + 244, y, 36, 20, "＋", false, () -> { finishEdit(screen, profile, s, true); adjustValue(profile, s, field, step(field) * modifierMultiplier(screen), canvas); });
    }

    /**
     * Shows a swatch and hex code of the working color beside the paint grid.
     */
    private static void drawMiniColor(Object screen, Object g, State s, int x, int y)
    {
        text(screen, g, "現在色", x, y, 0xFFFFFFFF);
        fill(g, x, y + 16, x + 96, y + 62, 0xFF11141B);
        fill(g, x + 7, y + 23, x + 89, y + 55, s.color);
        text(screen, g, String.format("#%08X", s.color), x, y + 70, 0xFFCDD8EC);
    }

    /**
     * Paints the saturation-brightness square as 4-pixel blocks at the current hue, the hue bar as
     * 3-pixel bands, and the alpha bar in the current color. Math.min clips the last block, so the
     * 150-pixel height, not a multiple of 4, ends at the edge.
     */
    private static void drawColorPicker(Object screen, Object g, State s)
    {
        int x = 18, y = 112;
        // Saturation grows to the right and brightness falls downward, the same mapping
        // updateColorPick uses.
        for (int sy = 0; sy < 150; sy += 4)
            for (int sx = 0; sx < 220; sx += 4)
                fill(g, x + sx, y + sy, x + Math.min(220, sx + 4), y + Math.min(150, sy + 4), hsv(s.hue, sx / 219.0F, 1.0F - sy / 149.0F, 1.0F));
        for (int sy = 0; sy < 150; sy += 3) fill(g, 246, y + sy, 266, y + Math.min(150, sy + 3), hsv(sy / 149.0F, 1.0F, 1.0F, 1.0F));
        for (int sx = 0; sx < 248; sx += 4) fill(g, 18 + sx, 278, 18 + Math.min(248, sx + 4), 296, hsv(s.hue, s.saturation, s.brightness, sx / 247.0F));
        outline(g, 18, 112, 220, 150, 0xFF8B97B2); outline(g, 246, 112, 20, 150, 0xFF8B97B2); outline(g, 18, 278, 248, 18, 0xFF8B97B2);
        text(screen, g, "彩度・明るさ", 18, 100, 0xFFFFFFFF);
        text(screen, g, "色相", 246, 100, 0xFFFFFFFF);
        text(screen, g, "透明度", 18, 302, 0xFFFFFFFF);
    }

    /**
     * Starts a picker drag when the point is in one of the three areas: 1 for the square, 2 for
     * the hue bar, 3 for the alpha bar. Returns false elsewhere and leaves colorDrag unchanged.
     */
    private static boolean beginColorPick(State s, double x, double y)
    {
        if (inside(x, y, 18, 112, 220, 150)) s.colorDrag = 1;
        else if (inside(x, y, 246, 112, 20, 150)) s.colorDrag = 2;
        else if (inside(x, y, 18, 278, 248, 18)) s.colorDrag = 3;
        else return false;
        return true;
    }

    /**
     * Maps the point into the dragged control and clamps to 0..1, so dragging past an edge holds
     * the end value; x 127.5 in the square gives saturation (127.5 − 18) / 219 = 0.5. The color is
     * then rebuilt from all four components.
     */
    private static void updateColorPick(State s, double x, double y)
    {
        if (s.colorDrag == 1)
        {
            s.saturation = clamp((float) ((x - 18.0) / 219.0), 0.0F, 1.0F);
            s.brightness = clamp(1.0F - (float) ((y - 112.0) / 149.0), 0.0F, 1.0F);
        }
        else if (s.colorDrag == 2)
        {
            s.hue = clamp((float) ((y - 112.0) / 149.0), 0.0F, 1.0F);
        }
        else if (s.colorDrag == 3)
        {
            s.alpha = clamp((float) ((x - 18.0) / 247.0), 0.0F, 1.0F);
        }
        s.color = hsv(s.hue, s.saturation, s.brightness, s.alpha);
    }

    /**
     * Applies the current tool at the cell under (x, y). The eyedropper and fill act once per
     * press and end the stroke; pen and eraser keep painting while the button is held.
     */
    private static void paintAt(Object screen, Profile profile, State s, double x, double y, boolean first)
    {
        normalizeCanvas(profile, s);
        // Truncation then clamping, so a point past an edge maps to the border cell; x 60 gives
        // (60 − 18) / 16 = 2.625, cell 2.
        int cx = clamp((int) ((x - 18.0) / 16.0), 0, 15);
        int cy = clamp((int) ((y - 102.0) / 16.0), 0, 15);
        CanvasData canvas = profile.canvases.get(s.canvasIndex);
        if (s.tool == 1)
        {
            int picked = canvas.canvas.pixels[cy * 16 + cx];
            // Transparent pixels are not picked, so the working color stays.
            if (picked >>> 24 != 0) { s.color = picked; setHsv(s, picked); }
            s.painting = false;
            return;
        }
        if (s.tool == 2)
        {
            // Fill uses the color made opaque.
            flood(canvas.canvas.pixels, cx, cy, forceAlpha(s.color));
            s.painting = false;
            saveNow(screen);
            return;
        }
        int color = s.tool == 3 ? 0 : forceAlpha(s.color);
        // While dragging, a line from the previous cell fills the cells between, so fast motion
        // leaves no gaps.
        if (!first && s.lastCellX >= 0) line(canvas.canvas.pixels, s.lastCellX, s.lastCellY, cx, cy, color);
        else canvas.canvas.pixels[cy * 16 + cx] = color;
        s.lastCellX = cx; s.lastCellY = cy;
        touch(screen, profile);
    }

    /**
     * Turns a drag delta into a change of the selected mode and axis on the target. Returns false
     * when snapping rounds the step to zero, so drag can keep measuring from the old point.
     */
    private static boolean applyDrag(Object screen, Profile profile, State s, float dx, float dy)
    {
        // X follows horizontal motion, Y follows vertical motion with up positive since screen y
        // grows downward, and Z takes whichever of dx and dy is larger in magnitude.
        float axisDelta = s.axis == 0 ? dx : s.axis == 1 ? -dy : (Math.abs(dx) > Math.abs(dy) ? dx : dy);
        // Per panel pixel: 0.01 for move and size, 1.0 for rotation, then times the Shift or Ctrl
        // multiplier.
        float base = s.mode == 0 ? 0.010F : s.mode == 1 ? 1.0F : 0.01F;
        float value = axisDelta * (base * modifierMultiplier(screen));
        if (s.snap)
        {
            float grid = s.mode == 0 ? 0.05F : s.mode == 1 ? 5.0F : 0.05F;
            // Snap rounds each step to 0.05 for move and size, or 5.0 for rotation; a step that
            // rounds to zero changes nothing and returns false. Example: 7 pixels of rotation at x1
            // gives 7.0, which snaps to 5.0.
            value = Math.round(value / grid) * grid;
            if (value == 0.0F) return false;
        }
        if (s.targetCanvas)
        {
            normalizeCanvas(profile, s);
            CanvasData canvas = profile.canvases.get(s.canvasIndex);
            // Size changes pass through nz, so a scale never becomes exactly zero.
            if (s.mode == 0) { if (s.axis == 0) canvas.canvas.x += value; else if (s.axis == 1) canvas.canvas.y += value; else canvas.canvas.z += value; }
            else if (s.mode == 1) { if (s.axis == 0) canvas.canvas.rx += value; else if (s.axis == 1) canvas.canvas.ry += value; else canvas.canvas.rz += value; }
            else { if (s.axis == 0) canvas.sx = nz(canvas.sx + value); else if (s.axis == 1) canvas.sy = nz(canvas.sy + value); else canvas.sz = nz(canvas.sz + value); }
        }
        else
        {
            Transform t = selectedSlot(profile, s).transform;
            if (s.mode == 0) { if (s.axis == 0) t.x += value; else if (s.axis == 1) t.y += value; else t.z += value; }
            else if (s.mode == 1) { if (s.axis == 0) t.rx += value; else if (s.axis == 1) t.ry += value; else t.rz += value; }
            else { if (s.axis == 0) t.sx = nz(t.sx + value); else if (s.axis == 1) t.sy = nz(t.sy + value); else t.sz = nz(t.sz + value); }
        }
        return true;
    }

    /**
     * Adds amount to one of nine fields: 0 to 2 position, 3 to 5 rotation, 6 to 8 scale. A
     * non-finite amount is ignored. Results go through finite, or nz for scales, so they stay
     * within ±1,000,000 and scales never reach zero.
     */
    private static void adjustValue(Profile profile, State s, int field, float amount, boolean canvasTarget)
    {
        if (!Float.isFinite(amount)) return;
        if (canvasTarget)
        {
            normalizeCanvas(profile, s);
            CanvasData c = profile.canvases.get(s.canvasIndex);
            switch (field)
            {
                case 0 -> c.canvas.x = finite(c.canvas.x + amount);
                case 1 -> c.canvas.y = finite(c.canvas.y + amount);
                case 2 -> c.canvas.z = finite(c.canvas.z + amount);
                case 3 -> c.canvas.rx = finite(c.canvas.rx + amount);
                case 4 -> c.canvas.ry = finite(c.canvas.ry + amount);
                case 5 -> c.canvas.rz = finite(c.canvas.rz + amount);
                case 6 -> c.sx = nz(c.sx + amount);
                case 7 -> c.sy = nz(c.sy + amount);
                case 8 -> c.sz = nz(c.sz + amount);
            }
        }
        else
        {
            Transform t = selectedSlot(profile, s).transform;
            switch (field)
            {
                case 0 -> t.x = finite(t.x + amount);
                case 1 -> t.y = finite(t.y + amount);
                case 2 -> t.z = finite(t.z + amount);
                case 3 -> t.rx = finite(t.rx + amount);
                case 4 -> t.ry = finite(t.ry + amount);
                case 5 -> t.rz = finite(t.rz + amount);
                case 6 -> t.sx = nz(t.sx + amount);
                case 7 -> t.sy = nz(t.sy + amount);
                case 8 -> t.sz = nz(t.sz + amount);
            }
        }
    }

    /**
     * Multiplies all three scales by the same factor; nz keeps each away from zero, so shrinking
     * cannot collapse a scale to 0 and lose its sign.
     */
    private static void scaleTransformUniform(Transform transform, float factor)
    {
        transform.sx = nz(transform.sx * factor);
        transform.sy = nz(transform.sy * factor);
        transform.sz = nz(transform.sz * factor);
    }

    private static void scaleCanvasUniform(CanvasData data, float factor)
    {
        data.sx = nz(data.sx * factor);
        data.sy = nz(data.sy * factor);
        data.sz = nz(data.sz * factor);
    }

    /**
     * Button step per field: 0.05 for position and size, 5.0 for rotation.
     */
    private static float step(int field)
    {
        return field < 3 ? 0.05F : field < 6 ? 5.0F : 0.05F;
    }

    /**
     * Opens number entry for one field, prefilled with the current value in a form finishEdit can
     * parse back.
     */
    private static void beginEdit(State s, int field, boolean canvas, float current)
    {
        s.editField = field;
        s.editCanvas = canvas;
        s.editText = inputFormat(current);
        s.status = "数値を入力して Enter で確定";
    }

    /**
     * Closes number entry and, when apply is true, writes the parsed value. Empty text or a lone
     * sign or point changes nothing; text that parses to infinity, such as 1e40 as a float, is
     * refused with a message; other invalid text shows a format error. The entry always closes
     * afterwards.
     */
    private static void finishEdit(Object screen, Profile profile, State s, boolean apply)
    {
        if (s.editField < 0) return;
        if (apply)
        {
            try
            {
                String trimmed = s.editText == null ? "" : s.editText.trim();
                if (!trimmed.isEmpty() && !trimmed.equals("+") && !trimmed.equals("-") && !trimmed.equals("."))
                {
                    float value = Float.parseFloat(trimmed);
                    if (Float.isFinite(value))
                    {
                        setValue(profile, s, s.editField, s.editCanvas, value);
                        touch(screen, profile);
                        s.status = "数値を反映: " + format(value);
                    }
                    else
                    {
                        s.status = "有限の数値を入力してください";
                    }
                }
            }
            catch (NumberFormatException ignored)
            {
                s.status = "数値形式が正しくありません";
            }
        }
        s.editField = -1;
        s.editText = "";
    }

    /**
     * Reads one of the nine fields from the canvas or the selected slot; any field above 7 reads
     * the Z scale.
     */
    private static float currentValue(Profile profile, State s, int field, boolean canvasTarget)
    {
        if (canvasTarget)
        {
            normalizeCanvas(profile, s);
            CanvasData c = profile.canvases.get(s.canvasIndex);
            return switch (field)
            {
                case 0 -> c.canvas.x; case 1 -> c.canvas.y; case 2 -> c.canvas.z;
                case 3 -> c.canvas.rx; case 4 -> c.canvas.ry; case 5 -> c.canvas.rz;
                case 6 -> c.sx; case 7 -> c.sy; default -> c.sz;
            };
        }
        Transform t = selectedSlot(profile, s).transform;
        return switch (field)
        {
            case 0 -> t.x; case 1 -> t.y; case 2 -> t.z;
            case 3 -> t.rx; case 4 -> t.ry; case 5 -> t.rz;
            case 6 -> t.sx; case 7 -> t.sy; default -> t.sz;
        };
    }

    /**
     * Stores a typed value; scale fields go through nz and the rest through finite.
     */
    private static void setValue(Profile profile, State s, int field, boolean canvasTarget, float value)
    {
        float v = field >= 6 ? nz(value) : finite(value);
        if (canvasTarget)
        {
            normalizeCanvas(profile, s);
            CanvasData c = profile.canvases.get(s.canvasIndex);
            switch (field)
            {
                case 0 -> c.canvas.x = v;
                case 1 -> c.canvas.y = v;
                case 2 -> c.canvas.z = v;
                case 3 -> c.canvas.rx = v;
                case 4 -> c.canvas.ry = v;
                case 5 -> c.canvas.rz = v;
                case 6 -> c.sx = v;
                case 7 -> c.sy = v;
                case 8 -> c.sz = v;
            }
        }
        else
        {
            Transform t = selectedSlot(profile, s).transform;
            switch (field)
            {
                case 0 -> t.x = v;
                case 1 -> t.y = v;
                case 2 -> t.z = v;
                case 3 -> t.rx = v;
                case 4 -> t.ry = v;
                case 5 -> t.rz = v;
                case 6 -> t.sx = v;
                case 7 -> t.sy = v;
                case 8 -> t.sz = v;
            }
        }
    }

    /**
     * Shift alone gives 0.1, Ctrl alone 10, neither or both give 1. GLFW codes 340 and 344 are
     * left and right Shift, 341 and 345 left and right Ctrl.
     */
    private static float modifierMultiplier(Object screen)
    {
        boolean shift = keyDown(screen, 340) || keyDown(screen, 344);
        boolean ctrl = keyDown(screen, 341) || keyDown(screen, 345);
        if (shift && !ctrl) return 0.1F;
        if (ctrl && !shift) return 10.0F;
        return 1.0F;
    }

    /**
     * Factor for the uniform size buttons: 1.01 with Shift, 2.0 with Ctrl, otherwise 1.1. Decrease
     * uses the reciprocal, so a plus then a minus brings a scale back, apart from float rounding;
     * 1.0 × 1.1 = 1.1, then / 1.1 = 1.0.
     */
    private static float uniformFactor(Object screen, boolean increase)
    {
        boolean shift = keyDown(screen, 340) || keyDown(screen, 344);
        boolean ctrl = keyDown(screen, 341) || keyDown(screen, 345);
        float large = shift && !ctrl ? 1.01F : ctrl && !shift ? 2.0F : 1.1F;
        return increase ? large : 1.0F / large;
    }

    /**
     * Asks GLFW directly whether a key is down, using the window handle reached through the
     * screen's field and two getters; GLFW reports 1 for press and 2 for repeat. Any failure reads
     * as not pressed, so modifiers fall back to neutral.
     */
    private static boolean keyDown(Object screen, int key)
    {
        try
        {
            Object mc = findField(screen.getClass(), "f_96541_").get(screen);
            if (mc == null) return false;
            Object window = invokeResult(mc, new String[]{"getWindow", "m_91268_"});
            if (window == null) return false;
            Object handle = invokeResult(window, new String[]{"getWindow", "m_85439_"});
            if (!(handle instanceof Number n)) return false;
            Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
            Method get = glfw.getMethod("glfwGetKey", long.class, int.class);
            int result = ((Number) get.invoke(null, n.longValue(), key)).intValue();
            return result == 1 || result == 2;
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    /**
     * Draws a button and registers its Hit. The Hit first commits any open number entry,
     * swallowing errors, then runs the action, and mouseClicked saves after it. The label's y
     * offset is max(5, (h − 8) / 2): 5 for h 18, 7 for h 22.
     */
    private static void button(Object screen, Object g, State s, int x, int y, int w, int h, String label, boolean selected, Runnable action)
    {
        boolean hover = inside(s.hoverX, s.hoverY, x, y, w, h);
        int bg = selected ? 0xFF516A9A : hover ? 0xFF46546B : 0xFF343B4A;
        int border = selected ? 0xFFAFC9FF : hover ? 0xFFB8C9EA : 0xFF667189;
        fill(g, x, y, x + w, y + h, bg);
        outline(g, x, y, w, h, border);
        text(screen, g, label, x + 5, y + Math.max(5, (h - 8) / 2), hover ? 0xFFFFFFFF : 0xFFF2F5FA);
        s.hits.add(new Hit(x, y, w, h, () ->
        {
            try { finishEdit(screen, profile(screen), s, true); } catch (Throwable ignored) {}
            action.run();
        }));
    }

    /**
     * Draws the four 1-pixel edges inside the w by h box.
     */
    private static void outline(Object g, int x, int y, int w, int h, int color)
    {
        fill(g, x, y, x + w, y + 1, color);
        fill(g, x, y + h - 1, x + w, y + h, color);
        fill(g, x, y, x + 1, y + h, color);
        fill(g, x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Fetches the editing profile through EditorV240.profile for the screen's owner. On any
     * failure it logs and returns one fallback Profile per screen, created once; the lookup is
     * tried again on each call, so the log repeats while it keeps failing.
     */
    private static Profile profile(Object screen) throws Exception
    {
        try
        {
            if (M_PROFILE == null)
            {
                M_PROFILE = EditorV240.class.getDeclaredMethod("profile", UUID.class, CosmeticEditorData.class);
                M_PROFILE.setAccessible(true);
            }
            UUID owner = owner(screen);
            CosmeticEditorData data = CosmeticEditorData.local(owner);
            return (Profile) M_PROFILE.invoke(null, owner, data);
        }
        catch (Throwable t)
        {
            System.err.println("[CosmerRio] profile load failed; using temporary defaults");
            t.printStackTrace(System.err);
            Profile fallback = FALLBACK_PROFILES.get(screen);
            if (fallback == null)
            {
                fallback = new Profile(owner(screen));
                FALLBACK_PROFILES.put(screen, fallback);
            }
            return fallback;
        }
    }

    /**
     * Copies profile changes into the owner's editor data through syncLegacyFromProfile and marks
     * it dirty. Errors are swallowed, so a failed sync is silent here.
     */
    private static void touch(Object screen, Profile profile)
    {
        try
        {
            CosmeticEditorData data = CosmeticEditorData.local(owner(screen));
            if (M_SYNC_LEGACY == null)
            {
                M_SYNC_LEGACY = EditorV240.class.getDeclaredMethod("syncLegacyFromProfile", Profile.class, CosmeticEditorData.class);
                M_SYNC_LEGACY.setAccessible(true);
            }
            M_SYNC_LEGACY.invoke(null, profile, data);
            data.markDirty();
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Syncs, writes the profile through EditorV240, saves local data, then syncs the runtime; the
     * first failure skips the remaining steps and is shown in the status line.
     */
    private static void saveNow(Object screen)
    {
        try
        {
            Profile profile = profile(screen);
            touch(screen, profile);
            if (M_SAVE_PROFILE == null)
            {
                M_SAVE_PROFILE = EditorV240.class.getDeclaredMethod("saveProfile", Profile.class);
                M_SAVE_PROFILE.setAccessible(true);
            }
            M_SAVE_PROFILE.invoke(null, profile);
            CosmeticEditorData.local(owner(screen)).saveLocal();
            CosmeticEditorRuntime.syncLocal(owner(screen));
        }
        catch (Throwable t)
        {
            state(screen).status = "保存エラー: " + shortError(t);
        }
    }

    /**
     * Lists preset names through EditorV240; on failure returns an empty list, which the callers
     * treat as nothing selected.
     */
    @SuppressWarnings("unchecked")
    private static List<String> presetNames()
    {
        try
        {
            if (M_PRESET_NAMES == null)
            {
                M_PRESET_NAMES = EditorV240.class.getDeclaredMethod("presetNames");
                M_PRESET_NAMES.setAccessible(true);
            }
            return (List<String>) M_PRESET_NAMES.invoke(null);
        }
        catch (Throwable t)
        {
            return new ArrayList<>();
        }
    }

    /**
     * Rejects blank names; the name is trimmed first, so " a " and "a" both pass the name a.
     */
    private static void savePreset(Object screen, String name)
    {
        State s = state(screen);
        if (name == null || name.trim().isEmpty())
        {
            s.status = "プリセット名を入力してください";
            return;
        }
        try
        {
            if (M_SAVE_PRESET == null)
            {
                M_SAVE_PRESET = EditorV240.class.getDeclaredMethod("savePreset", Profile.class, String.class);
                M_SAVE_PRESET.setAccessible(true);
            }
            M_SAVE_PRESET.invoke(null, profile(screen), name.trim());
            s.status = "保存: " + name.trim();
        }
        catch (Throwable t)
        {
            s.status = "プリセット保存失敗: " + shortError(t);
        }
    }

    /**
     * Loads the selected preset into the live profile and saves it at once. The index is checked
     * against a fresh name list, so a stale index shows a prompt instead of throwing.
     */
    private static void loadSelectedPreset(Object screen)
    {
        State s = state(screen);
        List<String> names = presetNames();
        if (names.isEmpty() || s.presetIndex < 0 || s.presetIndex >= names.size())
        {
            s.status = "呼び出すプリセットを選択";
            return;
        }
        try
        {
            if (M_LOAD_PRESET == null)
            {
                M_LOAD_PRESET = EditorV240.class.getDeclaredMethod("loadPresetInto", Profile.class, String.class);
                M_LOAD_PRESET.setAccessible(true);
            }
            M_LOAD_PRESET.invoke(null, profile(screen), names.get(s.presetIndex));
            saveNow(screen);
            s.status = "呼び出し: " + names.get(s.presetIndex);
        }
        catch (Throwable t)
        {
            s.status = "呼び出し失敗: " + shortError(t);
        }
    }

    /**
     * Deletes the selected preset and moves the selection up one, staying at 0 at the top.
     */
    private static void deleteSelectedPreset(Object screen)
    {
        State s = state(screen);
        List<String> names = presetNames();
        if (names.isEmpty() || s.presetIndex < 0 || s.presetIndex >= names.size())
        {
            s.status = "削除するプリセットを選択";
            return;
        }
        // Read before deleting so the status can name it.
        String removed = names.get(s.presetIndex);
        try
        {
            if (M_DELETE_PRESET == null)
            {
                M_DELETE_PRESET = EditorV240.class.getDeclaredMethod("deletePreset", String.class);
                M_DELETE_PRESET.setAccessible(true);
            }
            M_DELETE_PRESET.invoke(null, removed);
            s.presetIndex = Math.max(0, s.presetIndex - 1);
            s.status = "削除: " + removed;
        }
        catch (Throwable t)
        {
            s.status = "削除失敗: " + shortError(t);
        }
    }

    /**
     * Renames by copying; it needs a valid selection and a non-blank new name, and the name box is
     * trimmed first.
     */
    private static void renameSelectedPreset(Object screen)
    {
        State s = state(screen);
        List<String> names = presetNames();
        if (names.isEmpty() || s.presetIndex < 0 || s.presetIndex >= names.size() || s.presetName.trim().isEmpty())
        {
            s.status = "対象と新しい名前を指定";
            return;
        }
        String oldName = names.get(s.presetIndex);
        String newName = s.presetName.trim();
        try
        {
            if (M_LOAD_PRESET == null)
            {
                M_LOAD_PRESET = EditorV240.class.getDeclaredMethod("loadPresetInto", Profile.class, String.class);
                M_LOAD_PRESET.setAccessible(true);
            }
            if (M_SAVE_PRESET == null)
            {
                M_SAVE_PRESET = EditorV240.class.getDeclaredMethod("savePreset", Profile.class, String.class);
                M_SAVE_PRESET.setAccessible(true);
            }
            if (M_DELETE_PRESET == null)
            {
                M_DELETE_PRESET = EditorV240.class.getDeclaredMethod("deletePreset", String.class);
                M_DELETE_PRESET.setAccessible(true);
            }
            Profile profile = new Profile(owner(screen));
            // Load into a scratch profile, so the one being edited is kept (loading also writes
            // the owner's profile file; the save after every button writes the edited one back),
            // then save under the new name, then delete the old one unless both names are one
            // file. Any failure throws and skips the later steps, so the old preset is removed
            // only after the new one is written.
            M_LOAD_PRESET.invoke(null, profile, oldName);
            M_SAVE_PRESET.invoke(null, profile, newName);
            if (!EditorV240.sanitize(oldName).equals(EditorV240.sanitize(newName))) M_DELETE_PRESET.invoke(null, oldName);
            s.status = "改名: " + oldName + " → " + newName;
        }
        catch (Throwable t)
        {
            s.status = "改名失敗: " + shortError(t);
        }
    }

    /**
     * Resolves the selected slot. Set, part and side are clamped to the current counts, so a set
     * index left above a lowered count maps to the last set, and the final index is clamped to the
     * slots array.
     */
    private static SlotData selectedSlot(Profile profile, State s)
    {
        int index = s.armorSelection
                ? EditorV240.armorIndex(clamp(s.armorSet, 0, profile.armorSets - 1), clamp(s.armorPart, 0, 3))
                : EditorV240.handIndex(clamp(s.handSet, 0, profile.handSets - 1), clamp(s.handSide, 0, 1));
        return profile.slots[clamp(index, 0, profile.slots.length - 1)];
    }

    /**
     * Keeps at least one canvas and wraps the index into range; with 3 canvases, 3 becomes 0 and
     * −1 becomes 2.
     */
    private static void normalizeCanvas(Profile profile, State s)
    {
        if (profile.canvases.isEmpty()) profile.canvases.add(new CanvasData());
        s.canvasIndex = Math.floorMod(s.canvasIndex, profile.canvases.size());
    }

    /**
     * Builds a new SlotData holding the source's values, so later edits to the source leave the
     * copy as it was.
     */
    private static SlotData copySlot(SlotData source)
    {
        SlotData copy = new SlotData();
        copySlotInto(copy, source);
        return copy;
    }

    /**
     * Copies transform values, freeze flag and tint into an existing slot, keeping the target's
     * own objects.
     */
    private static void copySlotInto(SlotData target, SlotData source)
    {
        copyTransform(target.transform, source.transform);
        target.fixed = source.fixed;
        target.color = source.color;
    }

    private static void copyTransform(Transform target, Transform source)
    {
        target.anchor = source.anchor;
        target.x = source.x; target.y = source.y; target.z = source.z;
        target.rx = source.rx; target.ry = source.ry; target.rz = source.rz;
        target.sx = source.sx; target.sy = source.sy; target.sz = source.sz;
        target.visible = source.visible;
    }

    private static CanvasData copyCanvas(CanvasData source)
    {
        CanvasData copy = new CanvasData();
        copyCanvasInto(copy, source);
        return copy;
    }

    /**
     * Copies placement, scale, visibility, pixels and freeze flag. Pixels go into the target's own
     * array up to the shorter length, so the two canvases do not share pixel data.
     */
    private static void copyCanvasInto(CanvasData target, CanvasData source)
    {
        target.canvas.anchor = source.canvas.anchor;
        target.canvas.x = source.canvas.x; target.canvas.y = source.canvas.y; target.canvas.z = source.canvas.z;
        target.canvas.rx = source.canvas.rx; target.canvas.ry = source.canvas.ry; target.canvas.rz = source.canvas.rz;
        target.canvas.scale = source.canvas.scale; target.canvas.visible = source.canvas.visible;
        System.arraycopy(source.canvas.pixels, 0, target.canvas.pixels, 0, Math.min(source.canvas.pixels.length, target.canvas.pixels.length));
        target.sx = source.sx; target.sy = source.sy; target.sz = source.sz;
        target.fixed = source.fixed;
    }

    private static void resetCanvasTransform(CanvasData canvas)
    {
        // 絵の中身は保持し、基準・位置・のびなど「貼る変形」だけを初期化します。
        CosmeticEditorData.Canvas c = canvas.canvas;
        c.anchor = 0;
        c.x = 0.0F;
        c.y = 0.0F;
        c.z = 0.0F;
        c.rx = 0.0F;
        c.ry = 0.0F;
        c.rz = 0.0F;
        c.scale = 1.0F;
        c.visible = true;
        canvas.sx = 1.0F;
        canvas.sy = 1.0F;
        canvas.sz = 1.0F;
    }

    // ===== Layout and raw drawing helpers ============================================================================

    private static Layout layout(Object screen, Profile profile, double rawX, double rawY)
    {
        // Scale is the UI setting clamped to 0.5..1.5, reduced if needed so the panel fits 48% of
        // the width minus 8 and the height minus 8, and never below 0.25. On 854×480 at 100%, the
        // fits are 401.92 / 396 ≈ 1.015 and 472 / 430 ≈ 1.098, so the scale stays 1.0.
        float scale = Math.max(0.25F, Math.min(clamp(profile.uiScale, 0.5F, 1.5F), Math.min((width(screen) * 0.48F - 8.0F) / BASE_W, (height(screen) - 8.0F) / BASE_H)));
        double ox = 8.0;
        // Centers vertically with a 4-pixel floor; on a 480-high screen at scale 1.0 the panel
        // starts at (480 − 430) / 2 = 25.
        double oy = Math.max(4.0, (height(screen) - BASE_H * scale) * 0.5);
        return new Layout(scale, ox, oy);
    }

    /**
     * Input handlers reuse the layout stored by the last render, so a click maps the same way as
     * what was drawn; one is computed here only before the first render.
     */
    private static Layout ensureLayout(Object screen, Profile profile, double rawX, double rawY)
    {
        State s = state(screen);
        if (s.layout == null) s.layout = layout(screen, profile, rawX, rawY);
        return s.layout;
    }

    private static void pushUi(Object screen, Layout l)
    {
    }

    private static void popUi(Object screen)
    {
    }

    private static Object guiPose(Object g)
    {
        return null;
    }

    /**
     * Maps both corners through the active layout with rounding, so boxes that share a panel edge
     * still meet after scaling.
     */
    private static void fill(Object g, int x1, int y1, int x2, int y2, int color)
    {
        Layout l = ACTIVE_LAYOUT.get();
        if (l != null) rawFillDirect(g, l.ax(x1), l.ay(y1), l.ax(x2), l.ay(y2), color);
        else rawFillDirect(g, x1, y1, x2, y2, color);
    }

    /**
     * Draws in screen pixels through EditorV240.rawFill; a failure is logged and swallowed so one
     * failed call does not end the frame.
     */
    private static void rawFillDirect(Object g, int x1, int y1, int x2, int y2, int color)
    {
        try
        {
            if (M_RAW_FILL == null)
            {
                M_RAW_FILL = EditorV240.class.getDeclaredMethod("rawFill", Object.class, int.class, int.class, int.class, int.class, int.class);
                M_RAW_FILL.setAccessible(true);
            }
            M_RAW_FILL.invoke(null, g, x1, y1, x2, y2, color);
        }
        catch (Throwable t)
        {
            System.err.println("[CosmerRio] fill failed: " + shortError(t));
        }
    }

    /**
     * The layout maps only the position.
     */
    private static void text(Object screen, Object g, String value, int x, int y, int color)
    {
        Layout l = ACTIVE_LAYOUT.get();
        rawTextDirect(screen, g, value, l == null ? x : l.ax(x), l == null ? y : l.ay(y), color);
    }

    /**
     * Like rawFillDirect, for text through EditorV240.text.
     */
    private static void rawTextDirect(Object screen, Object g, String value, int x, int y, int color)
    {
        try
        {
            if (M_TEXT == null)
            {
                M_TEXT = EditorV240.class.getDeclaredMethod("text", Object.class, Object.class, String.class, int.class, int.class, int.class);
                M_TEXT.setAccessible(true);
            }
            M_TEXT.invoke(null, screen, g, value, x, y, color);
        }
        catch (Throwable t)
        {
            System.err.println("[CosmerRio] text failed: " + shortError(t));
        }
    }

    // ===== True realtime player rotation =============================================================================

    private static void enableLiveView(Object screen, State s)
    {
        // Remembers the current camera type, switches to the third-person back view when that
        // constant is found, and notes the change for restoreLiveView. The player's current yaw
        // and pitch become the start of the view rotation.
        try
        {
            Object minecraft = minecraft(screen);
            Object options = options(minecraft);
            if (options != null)
            {
                s.previousCamera = getCameraType(options);
                // The constant is looked up on the current value's own enum class first, then on
                // the class named net.minecraft.client.CameraType.
                Object third = cameraConstant(s.previousCamera, "THIRD_PERSON_BACK");
                if (third == null)
                {
                    try
                    {
                        Class<?> cameraClass = Class.forName("net.minecraft.client.CameraType");
                        third = enumConstant(cameraClass, "THIRD_PERSON_BACK");
                    }
                    catch (Throwable ignored)
                    {
                    }
                }
                if (third != null)
                {
                    setCameraType(options, third);
                    s.cameraChanged = true;
                }
            }
            Object player = localPlayer(minecraft);
            if (player != null)
            {
                // Tries the getter methods first, then float fields, and uses 0 if neither is
                // found.
                s.viewYaw = readFloat(player, new String[]{"getYRot", "m_146908_"}, new String[]{"f_20883_", "yRot"}, 0.0F);
                s.viewPitch = readFloat(player, new String[]{"getXRot", "m_146909_"}, new String[]{"f_19860_", "xRot"}, 0.0F);
            }
        }
        catch (Throwable t)
        {
            s.status = "三人称表示の開始失敗: " + shortError(t);
        }
    }

    /**
     * Puts the remembered camera type back only if this editor changed it; the flag is cleared in
     * finally, so restore runs at most once per change.
     */
    private static void restoreLiveView(Object screen, State s)
    {
        if (!s.cameraChanged || s.previousCamera == null) return;
        try
        {
            Object options = options(minecraft(screen));
            if (options != null) setCameraType(options, s.previousCamera);
        }
        catch (Throwable ignored)
        {
        }
        finally
        {
            s.cameraChanged = false;
        }
    }

    private static void rotateLiveView(Object screen, State s, float dx, float dy)
    {
        // 0.65 of yaw per panel pixel, wrapped into [−180, 180); yaw 170 with dx 20 gives 183,
        // wrapped to −177.
        s.viewYaw = wrap(s.viewYaw + dx * 0.65F, -180.0F, 180.0F);
        // 0.45 of pitch per panel pixel, falling as the pointer moves down, clamped to ±80.
        s.viewPitch = clamp(s.viewPitch - dy * 0.45F, -80.0F, 80.0F);
        try
        {
            Object player = localPlayer(minecraft(screen));
            if (player == null) return;
            // Setters first, then the raw float fields as well; each missing name is skipped.
            invokeOptional(player, new String[]{"setYRot", "m_146922_"}, s.viewYaw);
            invokeOptional(player, new String[]{"setXRot", "m_146926_"}, s.viewPitch);
            invokeOptional(player, new String[]{"setYHeadRot", "m_5616_"}, s.viewYaw);
            setFloatAny(player, s.viewYaw, "f_20883_", "yRot");
            setFloatAny(player, s.viewPitch, "f_19860_", "xRot");
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Reads the client object from the screen's field, searching superclasses; throws if the field
     * is absent.
     */
    private static Object minecraft(Object screen) throws Exception
    {
        Field f = findField(screen.getClass(), "f_96541_");
        return f.get(screen);
    }

    /**
     * Returns the first non-null value among the two field names, or null.
     */
    private static Object options(Object minecraft)
    {
        if (minecraft == null) return null;
        for (String name : new String[]{"f_91066_", "options"})
        {
            try
            {
                Field f = findField(minecraft.getClass(), name);
                Object value = f.get(minecraft);
                if (value != null) return value;
            }
            catch (Throwable ignored)
            {
            }
        }
        return null;
    }

    /**
     * Same lookup as options, for the local player.
     */
    private static Object localPlayer(Object minecraft)
    {
        if (minecraft == null) return null;
        for (String name : new String[]{"f_91074_", "player"})
        {
            try
            {
                Field f = findField(minecraft.getClass(), name);
                Object value = f.get(minecraft);
                if (value != null) return value;
            }
            catch (Throwable ignored)
            {
            }
        }
        return null;
    }

    /**
     * Finds the camera getter by shape: a no-argument method returning an enum with a
     * THIRD_PERSON_BACK constant. Public methods are tried before declared ones, and the first
     * that runs returns its value; null if none does.
     */
    private static Object getCameraType(Object options)
    {
        if (options == null) return null;
        for (Method method : options.getClass().getMethods())
        {
            if (method.getParameterCount() == 0 && method.getReturnType().isEnum() && enumConstant(method.getReturnType(), "THIRD_PERSON_BACK") != null)
            {
                try { method.setAccessible(true); return method.invoke(options); } catch (Throwable ignored) {}
            }
        }
        for (Method method : options.getClass().getDeclaredMethods())
        {
            if (method.getParameterCount() == 0 && method.getReturnType().isEnum() && enumConstant(method.getReturnType(), "THIRD_PERSON_BACK") != null)
            {
                try { method.setAccessible(true); return method.invoke(options); } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    private static Object cameraConstant(Object current, String name)
    {
        if (current == null) return null;
        return enumConstant(current.getClass(), name);
    }

    /**
     * Matches a constant whose name equals the given name or whose string form contains it;
     * returns null for a null or non-enum type.
     */
    private static Object enumConstant(Class<?> type, String name)
    {
        if (type == null || !type.isEnum()) return null;
        Object[] values = type.getEnumConstants();
        if (values == null) return null;
        for (Object value : values)
        {
            String actual = value instanceof Enum<?> e ? e.name() : String.valueOf(value);
            if (actual.equals(name) || String.valueOf(value).contains(name)) return value;
        }
        return null;
    }

    /**
     * Prefers a public one-argument method that accepts the value and whose name is setCameraType,
     * m_92186_ or contains "camera"; otherwise any declared one-argument method that accepts it.
     * Stops after the first call that succeeds.
     */
    private static void setCameraType(Object options, Object cameraType)
    {
        if (options == null || cameraType == null) return;
        for (Method method : options.getClass().getMethods())
        {
            if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(cameraType.getClass()))
            {
                String n = method.getName();
                if (n.equals("setCameraType") || n.equals("m_92186_") || n.toLowerCase().contains("camera"))
                {
                    try { method.setAccessible(true); method.invoke(options, cameraType); return; } catch (Throwable ignored) {}
                }
            }
        }
        for (Method method : options.getClass().getDeclaredMethods())
        {
            if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(cameraType.getClass()))
            {
                try { method.setAccessible(true); method.invoke(options, cameraType); return; } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Calls the first matching setter with the float, ignoring failure.
     */
    private static void invokeOptional(Object target, String[] names, float value)
    {
        if (target == null) return;
        try { invoke(target, names, value); } catch (Throwable ignored) {}
    }

    /**
     * Returns a float from the first method that yields a number, else from the first float field
     * found, else the fallback.
     */
    private static float readFloat(Object target, String[] methods, String[] fields, float fallback)
    {
        if (target == null) return fallback;
        try
        {
            Object value = invokeResult(target, methods);
            if (value instanceof Number n) return n.floatValue();
        }
        catch (Throwable ignored)
        {
        }
        for (String name : fields)
        {
            try
            {
                Field f = findField(target.getClass(), name);
                if (f.getType() == Float.TYPE) return f.getFloat(target);
            }
            catch (Throwable ignored)
            {
            }
        }
        return fallback;
    }

    /**
     * Sets the first of the named fields that exists and is a float; others are skipped.
     */
    private static void setFloatAny(Object target, float value, String... fields)
    {
        if (target == null) return;
        for (String name : fields)
        {
            try
            {
                Field f = findField(target.getClass(), name);
                if (f.getType() == Float.TYPE) { f.setFloat(target, value); return; }
            }
            catch (Throwable ignored)
            {
            }
        }
    }

    private static void renderPreview(Object screen, Object g, int left, int top, int boxSize, float yaw, float pitch)
    {
        try
        {
            if (M_RENDER_PREVIEW == null)
            {
                M_RENDER_PREVIEW = EditorV240.class.getDeclaredMethod("renderPlayerPreview", Object.class, int.class, int.class, int.class, float.class, float.class);
                M_RENDER_PREVIEW.setAccessible(true);
            }
            M_RENDER_PREVIEW.invoke(null, g, left, top, boxSize, yaw, pitch);
        }
        catch (Throwable t)
        {
            state(screen).status = "プレビュー描画失敗: " + shortError(t);
            System.err.println("[CosmerRio] preview render failed: " + shortError(t));
        }
    }

    /**
     * Reads the UUID in the screen's owner field; throws if it is missing.
     */
    private static UUID owner(Object screen) throws Exception
    {
        Field f = findField(screen.getClass(), "owner");
        return (UUID) f.get(screen);
    }

    /**
     * Screen width from either field name, 0 if neither exists.
     */
    private static int width(Object screen)
    {
        return intField(screen, "f_96543_", "width");
    }

    private static int height(Object screen)
    {
        return intField(screen, "f_96544_", "height");
    }

    /**
     * Returns the first field that can be read as an int, else 0; with width 0 the layout scale
     * drops to its 0.25 floor.
     */
    private static int intField(Object screen, String... names)
    {
        for (String name : names)
        {
            try
            {
                Field f = findField(screen.getClass(), name);
                return f.getInt(screen);
            }
            catch (Throwable ignored)
            {
            }
        }
        return 0;
    }

    /**
     * Looks for a declared field on the class and then each superclass, making it accessible;
     * throws NoSuchFieldException when none declares it.
     */
    private static Field findField(Class<?> type, String name) throws Exception
    {
        Class<?> c = type;
        while (c != null)
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException ignored)
            {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Sets the screen's boolean field, searched up the class chain; failure is ignored.
     */
    private static void setScreenDragging(Object screen, boolean dragging)
    {
        try
        {
            Field f = findField(screen.getClass(), "f_96542_");
            f.setBoolean(screen, dragging);
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Calls the screen's close method, then sets the client's screen to null; each step runs even
     * if the other fails.
     */
    private static void closeScreen(Object screen)
    {
        try
        {
            invoke(screen, new String[]{"onClose", "m_7379_"});
        }
        catch (Throwable ignored)
        {
        }
        try
        {
            Object mc = findField(screen.getClass(), "f_96541_").get(screen);
            // An argument array holding one null matches any one-parameter setScreen in
            // findMethod.
            if (mc != null) invoke(mc, new String[]{"setScreen", "m_91152_"}, new Object[]{null});
        }
        catch (Throwable ignored)
        {
        }
    }

    private static Object invokeResult(Object target, String[] names, Object... args) throws Exception
    {
        Method method = findMethod(target.getClass(), names, args);
        return method.invoke(target, args);
    }

    private static void invoke(Object target, String[] names, Object... args) throws Exception
    {
        Method method = findMethod(target.getClass(), names, args);
        method.invoke(target, args);
    }

    /**
     * Walks the class and its superclasses and returns the first declared method whose name is in
     * the list, whose parameter count equals the argument count, and whose parameters accept each
     * non-null argument after boxing primitives. A null argument matches any parameter. Throws
     * NoSuchMethodException listing the names.
     */
    private static Method findMethod(Class<?> type, String[] names, Object[] args) throws Exception
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            for (Method method : c.getDeclaredMethods())
            {
                boolean nameMatch = false;
                for (String name : names)
                {
                    if (method.getName().equals(name)) { nameMatch = true; break; }
                }
                if (!nameMatch || method.getParameterCount() != args.length) continue;
                Class<?>[] parameters = method.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < parameters.length; i++)
                {
                    if (args[i] == null) continue;
                    Class<?> boxed = box(parameters[i]);
                    if (!boxed.isInstance(args[i])) { ok = false; break; }
                }
                if (ok)
                {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(Arrays.toString(names));
    }

    /**
     * Maps a primitive type to its wrapper so isInstance can test boxed arguments; other types
     * pass through.
     */
    private static Class<?> box(Class<?> type)
    {
        if (!type.isPrimitive()) return type;
        if (type == Integer.TYPE) return Integer.class;
        if (type == Float.TYPE) return Float.class;
        if (type == Double.TYPE) return Double.class;
        if (type == Boolean.TYPE) return Boolean.class;
        if (type == Long.TYPE) return Long.class;
        if (type == Character.TYPE) return Character.class;
        if (type == Short.TYPE) return Short.class;
        if (type == Byte.TYPE) return Byte.class;
        return type;
    }

    /**
     * Creates State on first use, so every entry point can call this even before onInit.
     */
    private static State state(Object screen)
    {
        return STATES.computeIfAbsent(screen, ignored -> new State());
    }

    /**
     * Starts from the selected slot's tint; opaque white, the untinted value, and any failure give
     * the default 0xFFFF4040.
     */
    private static int initialColor(Profile profile, State s)
    {
        try
        {
            int c = selectedSlot(profile, s).color;
            if (c == 0xFFFFFFFF) return 0xFFFF4040;
            return forceAlpha(c);
        }
        catch (Throwable ignored)
        {
            return 0xFFFF4040;
        }
    }

    /**
     * Loads hue, saturation and brightness from the RGB bits and alpha from the top byte, treating
     * alpha 0 as fully opaque.
     */
    private static void setHsv(State s, int argb)
    {
        float[] hsv = rgbToHsv((argb >> 16) & 255, (argb >> 8) & 255, argb & 255);
        s.hue = hsv[0]; s.saturation = hsv[1]; s.brightness = hsv[2];
        s.alpha = ((argb >>> 24) & 255) / 255.0F;
        if (s.alpha <= 0.0F) s.alpha = 1.0F;
    }

    /**
     * HSV to packed ARGB, inputs in 0..1. Hue is wrapped to its fractional part, so 1.0 acts as 0,
     * red. For h 0, s 1, v 1, a 1: section 0, r = v = 1, g = t = 0, b = p = 0, giving 0xFFFF0000.
     */
    private static int hsv(float h, float s, float v, float a)
    {
        h -= (float) Math.floor(h);
        s = clamp(s, 0.0F, 1.0F);
        v = clamp(v, 0.0F, 1.0F);
        int section = (int) Math.floor(h * 6.0F);
        float f = h * 6.0F - section;
        float p = v * (1.0F - s);
        float q = v * (1.0F - f * s);
        float t = v * (1.0F - (1.0F - f) * s);
        float r, g, b;
        switch (Math.floorMod(section, 6))
        {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        int ai = clamp(Math.round(a * 255.0F), 0, 255);
        int ri = clamp(Math.round(r * 255.0F), 0, 255);
        int gi = clamp(Math.round(g * 255.0F), 0, 255);
        int bi = clamp(Math.round(b * 255.0F), 0, 255);
        return (ai << 24) | (ri << 16) | (gi << 8) | bi;
    }

    /**
     * RGB bytes to HSV in 0..1, with hue taken from whichever channel is largest. For 255, 64, 64:
     * max 1, delta about 0.749, hue 0, saturation 0.749, value 1. Grey gives hue and saturation 0.
     */
    private static float[] rgbToHsv(int r, int g, int b)
    {
        float fr = r / 255.0F, fg = g / 255.0F, fb = b / 255.0F;
        float max = Math.max(fr, Math.max(fg, fb));
        float min = Math.min(fr, Math.min(fg, fb));
        float delta = max - min;
        float h;
        if (delta == 0.0F) h = 0.0F;
        else if (max == fr) h = ((fg - fb) / delta) % 6.0F;
        else if (max == fg) h = ((fb - fr) / delta) + 2.0F;
        else h = ((fr - fg) / delta) + 4.0F;
        h /= 6.0F;
        if (h < 0.0F) h += 1.0F;
        float s = max == 0.0F ? 0.0F : delta / max;
        return new float[]{h, s, max};
    }

    /**
     * Makes alpha 0 opaque and keeps any other alpha; 0x00123456 becomes 0xFF123456, and
     * 0x80123456 is unchanged.
     */
    private static int forceAlpha(int argb)
    {
        int alpha = argb >>> 24;
        if (alpha == 0) alpha = 255;
        return (argb & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Bresenham line on the 16×16 grid, both ends included; points off the grid are skipped.
     */
    private static void line(int[] pixels, int x0, int y0, int x1, int y1, int color)
    {
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true)
        {
            if (x0 >= 0 && x0 < 16 && y0 >= 0 && y0 < 16) pixels[y0 * 16 + x0] = color;
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    /**
     * Four-way queue fill of the region sharing the start pixel's exact color. Returns at once
     * when that color already equals the fill, since otherwise filled pixels would still match and
     * be queued forever.
     */
    private static void flood(int[] pixels, int x, int y, int color)
    {
        int target = pixels[y * 16 + x];
        if (target == color) return;
        ArrayDeque<Integer> q = new ArrayDeque<>();
        q.add(y * 16 + x);
        while (!q.isEmpty())
        {
            int i = q.removeFirst();
            // A cell can be queued more than once; later visits skip it once recolored.
            if (pixels[i] != target) continue;
            pixels[i] = color;
            int px = i % 16, py = i / 16;
            if (px > 0) q.add(i - 1);
            if (px < 15) q.add(i + 1);
            if (py > 0) q.add(i - 16);
            if (py < 15) q.add(i + 16);
        }
    }

    /**
     * floorMod maps any index, negative too, onto the list.
     */
    private static String anchor(int index)
    {
        String[] names = {"元位置", "頭", "胴体", "背中", "右腕", "左腕", "右脚", "左脚", "足元", "前方"};
        return names[Math.floorMod(index, names.length)];
    }

    private static String canvasAnchor(int index)
    {
        String[] names = {"体前", "体後", "顔前", "頭後", "左側", "右側", "前方浮遊", "後方浮遊"};
        return names[Math.floorMod(index, names.length)];
    }

    private static String modeName(State s)
    {
        return new String[]{"移動", "回転", "サイズ"}[clamp(s.mode, 0, 2)];
    }

    private static String axisName(State s)
    {
        return "XYZ".substring(clamp(s.axis, 0, 2), clamp(s.axis, 0, 2) + 1);
    }

    private static String format(float value)
    {
        // Values below 0.0005 print as 0.000, not -0.000. From 1000 one decimal is shown, and
        // from 100000 scientific form, to fit the 82-pixel box.
        if (Math.abs(value) < 0.0005F) value = 0.0F;
        float a = Math.abs(value);
        if (a >= 100000.0F) return String.format("%.3e", value);
        if (a >= 1000.0F) return String.format("%.1f", value);
        return String.format("%.3f", value);
    }

    /**
     * Float.toString may give exponent text such as 1.0E-5, which charTyped accepts, so the
     * prefilled text stays editable; magnitudes under 1e-7 show as 0.0.
     */
    private static String inputFormat(float value)
    {
        if (Math.abs(value) < 0.0000001F) value = 0.0F;
        return Float.toString(value);
    }

    /**
     * NaN becomes 0; infinities and values beyond ±1,000,000 become the bound.
     */
    private static float finite(float value)
    {
        if (Float.isNaN(value)) return 0.0F;
        if (value == Float.POSITIVE_INFINITY) return 1_000_000.0F;
        if (value == Float.NEGATIVE_INFINITY) return -1_000_000.0F;
        return clamp(value, -1_000_000.0F, 1_000_000.0F);
    }

    /**
     * Applies finite, then pushes magnitudes under 0.0001 out to 0.0001 keeping the sign; 0 and −0
     * give 0.0001, −0.00005 gives −0.0001.
     */
    private static float nz(float value)
    {
        float f = finite(value);
        if (f >= 0.0F && f < 0.0001F) return 0.0001F;
        if (f < 0.0F && f > -0.0001F) return -0.0001F;
        return f;
    }

    /**
     * Half-open: the left and top edges count as inside, the right and bottom do not.
     */
    private static boolean inside(double px, double py, int x, int y, int w, int h)
    {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    private static int clamp(int value, int min, int max)
    {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max)
    {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Shifts by whole ranges into [min, max); with −180..180, 190 gives −170 and 180 gives −180.
     */
    private static float wrap(float value, float min, float max)
    {
        float range = max - min;
        while (value < min) value += range;
        while (value >= max) value -= range;
        return value;
    }

    /**
     * Walks to the innermost cause, so reflection wrappers such as InvocationTargetException show
     * the underlying error; returns its simple class name and message.
     */
    private static String shortError(Throwable t)
    {
        Throwable c = t;
        while (c.getCause() != null) c = c.getCause();
        String message = c.getMessage();
        return c.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    /**
     * Maps between panel coordinates and screen pixels as screen = origin + panel × scale; vx and
     * vy invert this for input, ax and ay round it for drawing.
     */
    private static final class Layout
    {
        final float scale;
        final double ox;
        final double oy;

        Layout(float scale, double ox, double oy)
        {
            this.scale = scale;
            this.ox = ox;
            this.oy = oy;
        }

        double vx(double rawX)
        {
            return (rawX - ox) / scale;
        }

        double vy(double rawY)
        {
            return (rawY - oy) / scale;
        }

        int ax(double x)
        {
            return (int) Math.round(ox + x * scale);
        }

        int ay(double y)
        {
            return (int) Math.round(oy + y * scale);
        }
    }

    /**
     * A clickable rectangle in panel coordinates and the action it runs, collected during render.
     */
    private static final class Hit
    {
        final int x;
        final int y;
        final int w;
        final int h;
        final Runnable action;

        Hit(int x, int y, int w, int h, Runnable action)
        {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }

        boolean contains(double px, double py)
        {
            return EditorV256.inside(px, py, x, y, w, h);
        }
    }

    /**
     * Mutable per-screen editor state shared by render and the input hooks.
     */
    private static final class State
    {
        /**
         * Tab index: 0 transform, 1 paint, 2 color, 3 presets, 4 settings.
         */
        int tab = 0;
        boolean targetCanvas = false;
        boolean armorSelection = true;
        int armorSet = 0;
        /**
         * Armor part 0 to 3; the default 3 is the last of the four parts.
         */
        int armorPart = 3;
        int handSet = 0;
        int handSide = 0;
        int canvasIndex = 0;
        int tool = 0;
        /**
         * Mode 0 move, 1 rotate, 2 size; axis 0 X, 1 Y, 2 Z.
         */
        int mode = 0;
        int axis = 0;
        boolean snap = false;
        boolean leftDrag = false;
        boolean rightDrag = false;
        boolean painting = false;
        /**
         * 0 no picker drag, 1 square, 2 hue bar, 3 alpha bar.
         */
        int colorDrag = 0;
        /**
         * −1 means no previous cell, so the next pen press paints a single cell.
         */
        int lastCellX = -1;
        int lastCellY = -1;
        double lastRawX;
        double lastRawY;
        /**
         * Far outside the panel, so nothing shows as hovered before the first render.
         */
        double hoverX = -10_000.0;
        double hoverY = -10_000.0;
        float viewYaw = 0.0F;
        float viewPitch = 0.0F;
        /**
         * Working ARGB color used by the pen, fill and apply buttons.
         */
        int color = 0xFFFF4040;
        /**
         * Integer.MIN_VALUE means no color has been copied.
         */
        int copiedColor = Integer.MIN_VALUE;
        float hue;
        float saturation;
        float brightness;
        float alpha = 1.0F;
        /**
         * Field under number entry, or −1 when none; editCanvas tells which target type it belongs
         * to.
         */
        int editField = -1;
        boolean editCanvas = false;
        String editText = "";
        /**
         * Camera value from before the editor opened, put back on close when cameraChanged is set.
         */
        Object previousCamera;
        boolean cameraChanged = false;
        SlotData copiedSlot;
        CanvasData copiedCanvas;
        String presetName = "";
        /**
         * Absolute index in the preset name list, not the row on the page.
         */
        int presetIndex = 0;
        int presetPage = 0;
        String status = "";
        /**
         * Layout from the last render, reused by the input handlers.
         */
        Layout layout;
        /**
         * Rebuilt from empty each frame during render.
         */
        final List<Hit> hits = new ArrayList<>();
    }
}
