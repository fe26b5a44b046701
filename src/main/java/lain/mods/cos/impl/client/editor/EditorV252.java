/*
 * Drives an in-game cosmetic editor screen through static hooks that a screen object calls for
 * init, close, render, mouse and key events. Each screen gets its own State in a weak map. render
 * rebuilds the list of clickable Hit rectangles while it draws, and later clicks are matched
 * against that list, so a click acts on the buttons drawn by the most recent frame. The editor is
 * laid out in a fixed 620×430 virtual space that a Layout scales and centres on the real screen.
 * Profile data, saving, presets and primitive drawing are reached by reflection into private
 * static methods of EditorV240, and game objects are reached by reflective field and method
 * lookups.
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
 * Static only. Every entry point takes the screen object as the key for its per-screen State, so
 * two open screens never share selection or drag state.
 */
public final class EditorV252
{
    /**
     * Virtual canvas size. Every drawing coordinate below is in this 620×430 space and Layout maps
     * it to pixels, so changing these also changes the fit-to-screen limit in layout().
     */
    private static final int BASE_W = 620;
    private static final int BASE_H = 430;
    /**
     * Right-hand info panel. Its right edge, 398+208=606, leaves a 14-unit margin inside BASE_W,
     * and the tab row ends at 386, so the two do not overlap.
     */
    private static final int PREVIEW_X = 398;
    private static final int PREVIEW_Y = 54;
    private static final int PREVIEW_W = 208;
    private static final int PREVIEW_H = 356;

    private EditorV252()
    {
    }

    /**
     * Per-screen editor state keyed by the screen object. Weak keys let an entry go once the
     * screen itself is unreachable, and onClose removes it eagerly. The synchronized wrapper
     * guards the map, not the State objects inside it.
     */
    private static final Map<Object, State> states = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Profile used for a screen when the reflective profile load fails. It is kept so that edits
     * made while that screen is open survive from one call to the next instead of starting from
     * defaults each time.
     */
    private static final Map<Object, EditorV240.Profile> fallbackProfiles = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Set only during the body of render(), so fill() and text() translate virtual coordinates.
     * Outside render it is unset, and those helpers draw at the given coordinates unchanged.
     */
    private static final ThreadLocal<Layout> activeLayout = new ThreadLocal<>();

    /**
     * Reflective handles to private static methods of EditorV240, each looked up on first use and
     * cached. A failed getDeclaredMethod leaves the field null, so the next call tries the lookup
     * again.
     */
    private static Method profileMethod;

    private static Method saveProfileMethod;

    private static Method syncLegacyMethod;

    private static Method renderPreviewMethod;

    private static Method rawFillMethod;

    private static Method textMethod;

    private static Method savePresetMethod;

    private static Method loadPresetMethod;

    private static Method presetNamesMethod;

    private static Method deletePresetMethod;

    /**
     * Runs EditorV240's own initialisation first. It then seeds the working colour from the
     * selected slot and mirrors it into hue, saturation, brightness and alpha, so the picker opens
     * at that colour. A failure still leaves a State, because state() creates one, and the error
     * shows in the status line.
     */
    public static void onInit(Object screen)
    {
        try
        {
            EditorV240.onInit(screen);
            State state = state(screen);
            // With a fresh State the selected slot is armour set 0, part 3. A slot colour of -1
            // falls back to 0xFFFF4040.
            state.color = initialColor(profile(screen), state);
            setHsv(state, state.color);
            state.status = "v2.5.4 装備枠分離・実画面確認・色反映修正";
        }
        catch (Throwable e)
        {
            state(screen).status = "初期化エラー: " + shortError(e);
        }
    }

    /**
     * Saves before delegating the close so the last edits reach disk. Any failure is swallowed, so
     * closing always proceeds.
     */
    public static void onClose(Object screen)
    {
        try
        {
            saveNow(screen);
            EditorV240.onClose(screen);
        }
        catch (Throwable ignored)
        {
        }
        finally
        {
            // Runs even if saving threw, so a reused screen object starts from a fresh State and
            // no fallback profile lingers.
            states.remove(screen);
            fallbackProfiles.remove(screen);
        }
    }

    /**
     * Each frame recomputes the Layout, records the hovered virtual point, clears and rebuilds the
     * hit list while drawing, and publishes the Layout to fill() and text() for the duration.
     * Buttons are registered in draw order and mouseClicked walks them backwards, so a later-drawn
     * button wins where two overlap.
     */
    public static void render(Object screen, Object graphics, int mouseX, int mouseY, float partialTick)
    {
        State state = state(screen);

        try
        {
            EditorV240.Profile profile = profile(screen);
            // Recomputed every frame, so a window resize or a UI-scale change applies on the next
            // frame. The result is kept in State for mouse events.
            Layout layout = layout(screen, profile, mouseX, mouseY);
            state.layout = layout;
            // Hover is kept in virtual units; button() tests against it to choose its hover
            // colours.
            state.hoverX = layout.vx(mouseX);
            state.hoverY = layout.vy(mouseY);
            // Must happen before any button() call, or clicks could still hit buttons registered
            // in earlier frames.
            state.hits.clear();
            activeLayout.set(layout);

            // Two nested panels: the outer one spans the whole virtual area and the inner one is
            // inset by 6 units on each side.
            fill(graphics, 0, 0, BASE_W, BASE_H, 0xE6101118);
            fill(graphics, 6, 6, BASE_W - 6, BASE_H - 6, 0xE6222633);
            text(screen, graphics, "CosmerRio 装飾エディター", 14, 14, 0xFFFFFFFF);
            // Shows the stored UI scale as a percentage, e.g. 0.9 shows as 90. The scale actually
            // applied can be smaller when the window is too small; see layout().
            text(screen, graphics, "UI " + Math.round(profile.uiScale * 100.0F) + "%", BASE_W - 94, 15, 0xFFB9C8E8);

            drawTabs(screen, graphics, state);

            // Tab 4 and any out-of-range value fall through to the settings page.
            switch (state.tab)
            {
                case 0 -> drawTransform(screen, graphics, profile, state);
                case 1 -> drawPaint(screen, graphics, profile, state);
                case 2 -> drawColor(screen, graphics, profile, state);
                case 3 -> drawPresets(screen, graphics, profile, state);
                default -> drawSettings(screen, graphics, profile, state);
            }

            fill(graphics, PREVIEW_X, PREVIEW_Y, PREVIEW_X + PREVIEW_W, PREVIEW_Y + PREVIEW_H, 0xB510121A);
            outline(graphics, PREVIEW_X, PREVIEW_Y, PREVIEW_W, PREVIEW_H, 0xFF6C7894);
            text(screen, graphics, "実画面で確認", PREVIEW_X + 8, PREVIEW_Y + 7, 0xFFDDE7FF);
            text(screen, graphics, "埋め込みプレビューは描画MODとの", PREVIEW_X + 12, PREVIEW_Y + 52, 0xFFBEC8DD);
            text(screen, graphics, "競合を避けるため廃止しました。", PREVIEW_X + 12, PREVIEW_Y + 66, 0xFFBEC8DD);
            text(screen, graphics, "下のボタンで画面を閉じ、", PREVIEW_X + 12, PREVIEW_Y + 94, 0xFFBEC8DD);
            text(screen, graphics, "三人称の実際の姿を確認できます。", PREVIEW_X + 12, PREVIEW_Y + 108, 0xFFBEC8DD);
            // Saves, switches the camera and closes the editor; see openLivePreview().
            button(screen, graphics, state, PREVIEW_X + 22, PREVIEW_Y + 142, 164, 28,
                    "三人称でライブ確認", false, () -> openLivePreview(screen));
            text(screen, graphics, "Kキーでエディターへ戻る", PREVIEW_X + 30, PREVIEW_Y + 182,
                    0xFFB7C2D8);
            text(screen, graphics, "変形は数値の＋／－で即時反映", PREVIEW_X + 22, PREVIEW_Y + 222,
                    0xFFD6E2FA);
            text(screen, graphics, "一括サイズ±にも対応", PREVIEW_X + 42, PREVIEW_Y + 238,
                    0xFFD6E2FA);

            // A status message stays until it is replaced; an empty string hides the line.
            if (state.status != null && !state.status.isEmpty())
            {
                text(screen, graphics, state.status, 14, BASE_H - 18, 0xFFFFD27A);
            }

            activeLayout.remove();
        }
        catch (Throwable e)
        {
            // Cleared at once so that no later fill() on this thread keeps translating through
            // this frame's Layout.
            activeLayout.remove();
            state.status = "描画エラー: " + shortError(e);
            System.err.println("[CosmerRio] Editor render failed");
            e.printStackTrace(System.err);

            try
            {
                // Error banner in raw screen pixels. Math.max(5, ...) keeps the right edge past
                // the left edge when the width reads as 0.
                rawFillDirect(graphics, 4, 4, Math.max(5, width(screen) - 4), 34, 0xE0882020);
                rawTextDirect(screen, graphics, state.status, 10, 11, 0xFFFFFFFF);
            }
            catch (Throwable ignored)
            {
            }
        }
        finally
        {
            activeLayout.remove();
        }
    }

    /**
     * Checks in a fixed order: painting on the drawing grid, then starting a colour-picker drag,
     * then the buttons from the last rendered frame, topmost first. A click that hits a button is
     * followed by a full save right after its action.
     */
    public static boolean mouseClicked(Object screen, double rawX, double rawY, int button)
    {
        State state = state(screen);

        try
        {
            EditorV240.Profile profile = profile(screen);
            // Uses the Layout stored by the last render, so the click is mapped exactly as the
            // buttons were drawn. A fresh Layout is computed only before the first frame.
            Layout layout = ensureLayout(screen, profile, rawX, rawY);
            double vx = layout.vx(rawX);
            double vy = layout.vy(rawY);
            // Seeds the reference point that drag() measures movement from.
            state.lastRawX = rawX;
            state.lastRawY = rawY;

            // Button 0 is the left mouse button.
            if (state.tab == 1 && button == 0 && inside(vx, vy, 18, 102, 256, 256))
            {
                // The 256×256 area is the 16×16 grid of 16-unit cells drawn by drawPaint. This
                // press paints the first cell, and later drag events continue the stroke.
                state.painting = true;
                paintAt(screen, profile, state, vx, vy, true);
                return true;
            }

            if ((state.tab == 1 || state.tab == 2) && button == 0
                    && beginColorPick(state, vx, vy))
            {
                // Applies the press position at once, so a click with no movement still sets the
                // value.
                updateColorPick(state, vx, vy);
                return true;
            }

            // Reverse order: the last button registered is drawn on top, so it takes the click.
            for (int i = state.hits.size() - 1; i >= 0; --i)
            {
                Hit hit = state.hits.get(i);

                if (hit.contains(vx, vy))
                {
                    hit.action.run();
                    // Every button action is saved immediately, including actions that only change
                    // editor view state.
                    saveNow(screen);
                    return true;
                }
            }
        }
        catch (Throwable e)
        {
            state.status = "クリックエラー: " + shortError(e);
        }

        return false;
    }

    /**
     * Drag and plain motion share one handler. The button and delta arguments are not used,
     * because movement is measured from the last stored raw position.
     */
    public static boolean mouseDragged(Object screen, double mouseX, double mouseY, int button,
                                       double dragX, double dragY)
    {
        return drag(screen, mouseX, mouseY);
    }

    /**
     * Routed through drag() as well, so an active picker drag or paint stroke keeps tracking the
     * pointer on plain motion events.
     */
    public static void mouseMoved(Object screen, double mouseX, double mouseY)
    {
        drag(screen, mouseX, mouseY);
    }

    /**
     * Converts both the new and the stored previous raw point through the same current Layout, so
     * the delta is in virtual units. Colour picking comes first, then painting, then the remaining
     * drags; the first active one consumes the event.
     */
    private static boolean drag(Object screen, double rawX, double rawY)
    {
        State state = state(screen);

        try
        {
            EditorV240.Profile profile = profile(screen);
            Layout layout = ensureLayout(screen, profile, rawX, rawY);
            double vx = layout.vx(rawX);
            double vy = layout.vy(rawY);
            double oldRawX = state.lastRawX;
            double oldRawY = state.lastRawY;
            double oldVx = layout.vx(oldRawX);
            double oldVy = layout.vy(oldRawY);
            float dx = (float) (vx - oldVx);
            float dy = (float) (vy - oldVy);
            // Stored before dispatch, so the next event measures from here even when nothing below
            // acts, except a transform step that snaps to zero.
            state.lastRawX = rawX;
            state.lastRawY = rawY;

            if (state.colorDrag != 0)
            {
                updateColorPick(state, vx, vy);
                return true;
            }

            if (state.painting)
            {
                // first=false makes paintAt connect this cell to the previous one with a line.
                paintAt(screen, profile, state, vx, vy, false);
                return true;
            }

            if (state.rightDrag)
            {
                state.yaw = wrap(state.yaw + dx * 1.25F, -180.0F, 180.0F);
                state.pitch = clamp(state.pitch - dy * 0.70F, -35.0F, 35.0F);
                return true;
            }

            if (state.leftDrag)
            {
                // Keeping the last point lets slow motion add up to a snap step.
                if (!applyDrag(profile, state, dx, dy))
                {
                    state.lastRawX = oldRawX;
                    state.lastRawY = oldRawY;
                    return true;
                }
                touch(screen, profile);
                return true;
            }
        }
        catch (Throwable e)
        {
            state.status = "ドラッグエラー: " + shortError(e);
        }

        return false;
    }

    /**
     * Ends every kind of drag at once, whatever button was released, and saves only if one was
     * active. The return value reports whether the release was consumed.
     */
    public static boolean mouseReleased(Object screen, double mouseX, double mouseY, int button)
    {
        State state = state(screen);
        boolean dragging = state.leftDrag || state.rightDrag || state.painting
                || state.colorDrag != 0;
        state.leftDrag = false;
        state.rightDrag = false;
        state.painting = false;
        state.colorDrag = 0;
        // -1 marks no previous cell, so the next stroke starts with a single cell instead of a
        // line from where this one ended.
        state.lastCellX = -1;
        state.lastCellY = -1;
        // Also clears the screen's own boolean field f_96542_ by reflection; a failure is ignored.
        setScreenDragging(screen, false);

        if (dragging)
        {
            saveNow(screen);
        }

        return dragging;
    }

    /**
     * Key codes are GLFW values. The mode and axis keys return before the tab check, so they act
     * on every tab but the presets tab, where letters type the preset name.
     */
    public static boolean keyPressed(Object screen, int keyCode, int scanCode, int modifiers)
    {
        State state = state(screen);

        try
        {
            // Escape
            if (keyCode == 256)
            {
                // Escape is handled before the presets-tab letter check, so it closes the editor
                // from any tab.
                closeScreen(screen);
                return true;
            }

            // On the presets tab letters type the preset name instead of the shortcuts below.
            if (state.tab == 3 && keyCode >= 'A' && keyCode <= 'Z')
            {
                return false;
            }

            // G
            if (keyCode == 71)
            {
                // Mode and axis only change what applyDrag() reads; the numeric rows are not
                // affected.
                state.mode = 0;
                state.status = "移動モード";
                return true;
            }

            // R
            if (keyCode == 82)
            {
                state.mode = 1;
                state.status = "回転モード";
                return true;
            }

            // S
            if (keyCode == 83)
            {
                state.mode = 2;
                state.status = "サイズモード";
                return true;
            }

            // X
            if (keyCode == 88)
            {
                state.axis = 0;
                return true;
            }

            // Y
            if (keyCode == 89)
            {
                state.axis = 1;
                return true;
            }

            // Z
            if (keyCode == 90)
            {
                state.axis = 2;
                return true;
            }

            // Backspace and Enter below apply only on the presets tab.
            if (state.tab != 3)
            {
                return false;
            }

            // Backspace
            if (keyCode == 259 && !state.presetName.isEmpty())
            {
                // Drops the last character. The isEmpty check above keeps substring from receiving
                // -1.
                state.presetName = state.presetName.substring(0, state.presetName.length() - 1);
                return true;
            }

            // Enter or keypad Enter
            if (keyCode == 257 || keyCode == 335)
            {
                // Enter saves under the typed name; savePreset() rejects a blank name.
                savePreset(screen, state.presetName);
                return true;
            }
        }
        catch (Throwable e)
        {
            state.status = "キー入力エラー: " + shortError(e);
        }

        return false;
    }

    /**
     * Appends printable characters to the preset name, on the presets tab only. Characters below
     * 32 and 127 are rejected, and the name is capped at 32 characters, so a 33rd is refused.
     */
    public static boolean charTyped(Object screen, char ch, int modifiers)
    {
        State state = state(screen);

        if (state.tab != 3 || ch < 32 || ch == 127 || state.presetName.length() >= 32)
        {
            return false;
        }

        state.presetName += ch;
        return true;
    }

    /**
     * Lays out the five tabs left to right, each 4 units after the previous one: x = 12, 86, 172,
     * 258, 332. The last tab ends at 386, left of the preview panel.
     */
    private static void drawTabs(Object screen, Object graphics, State state)
    {
        String[] labels = {"装備変形", "絵・ブロック", "装飾カラー", "プリセット", "設定"};
        int[] widths = {70, 82, 82, 70, 54};
        int x = 12;

        for (int i = 0; i < labels.length; ++i)
        {
            // Lambdas can only capture effectively final locals, so the loop values are copied for
            // the click action.
            final int index = i;
            final int width = widths[i];
            final String label = labels[i];
            button(screen, graphics, state, x, 32, width, 18, label,
                    state.tab == i, () ->
                    {
                        state.tab = index;
                        // Switching tabs also drops any colour-picker drag in progress.
                        state.colorDrag = 0;
                        state.status = label;
                    });
            x += width + 4;
        }
    }

    /**
     * Shows nine numeric rows and the action buttons for either the selected canvas or the
     * selected equipment slot, chosen by state.targetCanvas. The values are read once per frame,
     * so the rows show the data as it stood when this frame was drawn, while the button lambdas
     * write straight into the live objects.
     */
    private static void drawTransform(Object screen, Object graphics,
                                      EditorV240.Profile profile, State state)
    {
        drawTarget(screen, graphics, profile, state, 14, 58, true);
        button(screen, graphics, state, 14, 108, 68, 18, "G 移動", state.mode == 0,
                () -> state.mode = 0);
        button(screen, graphics, state, 86, 108, 68, 18, "R 回転", state.mode == 1,
                () -> state.mode = 1);
        button(screen, graphics, state, 158, 108, 68, 18, "S サイズ", state.mode == 2,
                () -> state.mode = 2);
        button(screen, graphics, state, 234, 108, 38, 18, "X", state.axis == 0,
                () -> state.axis = 0);
        button(screen, graphics, state, 276, 108, 38, 18, "Y", state.axis == 1,
                () -> state.axis = 1);
        button(screen, graphics, state, 318, 108, 38, 18, "Z", state.axis == 2,
                () -> state.axis = 2);
        // Toggles snapping of drag steps. With it on, applyDrag() rounds each step to 0.05 or 5.0.
        button(screen, graphics, state, 360, 108, 28, 18, state.snap ? "吸" : "滑", state.snap,
                () -> state.snap = !state.snap);

        if (state.targetCanvas)
        {
            // Ensures a canvas exists and the index is in range before get().
            normalizeCanvas(profile, state);
            EditorV240.CanvasData canvas = profile.canvases.get(state.canvasIndex);
            // The order must match adjustValue(): 0-2 position, 3-5 rotation, 6-8 size. The sizes
            // come from the CanvasData sx/sy/sz, not from canvas.canvas.scale.
            float[] values = {
                    canvas.canvas.x, canvas.canvas.y, canvas.canvas.z,
                    canvas.canvas.rx, canvas.canvas.ry, canvas.canvas.rz,
                    canvas.sx, canvas.sy, canvas.sz
            };
            String[] labels = {
                    "位置X 左右", "位置Y 上下", "位置Z 前後",
                    "向きX", "向きY", "向きZ",
                    "サイズX", "サイズY", "サイズZ"
            };

            for (int i = 0; i < values.length; ++i)
            {
                // Rows sit 23 units apart from y 132. Row 8 starts at 316 and ends at 336, above
                // the button rows at 344 and 370.
                valueRow(screen, graphics, state, profile, labels[i], values[i], i, 14, 132 + i * 23, true);
            }

            button(screen, graphics, state, 14, 344, 86, 20, "変形リセット", false,
                    () -> resetCanvasTransform(canvas));
            button(screen, graphics, state, 104, 344, 68, 20, canvas.canvas.visible ? "表示ON" : "表示OFF",
                    canvas.canvas.visible, () -> canvas.canvas.visible = !canvas.canvas.visible);
            button(screen, graphics, state, 176, 344, 94, 20, canvas.fixed ? "アニメ固定ON" : "アニメ固定OFF",
                    canvas.fixed, () -> canvas.fixed = !canvas.fixed);
            button(screen, graphics, state, 274, 344, 54, 20, "コピー", false,
                    () -> state.copiedCanvas = copyCanvas(canvas));
            button(screen, graphics, state, 332, 344, 54, 20, "貼付", false, () ->
            {
                if (state.copiedCanvas != null)
                {
                    copyCanvasInto(canvas, state.copiedCanvas);
                }
            });
            // Cycles through the 8 canvas anchors. floorMod keeps any stored value, even a
            // negative one, inside 0..7, which matches the labels in canvasAnchor().
            button(screen, graphics, state, 14, 370, 134, 20, "基準: " + canvasAnchor(canvas.canvas.anchor),
                    false, () -> canvas.canvas.anchor = Math.floorMod(canvas.canvas.anchor + 1, 8));
            // Multiplies all three sizes by 0.9 or 1.1. The factors are not inverses, so one ＋
            // followed by one － turns 1.00 into 0.99.
            button(screen, graphics, state, 152, 370, 82, 20, "一括サイズ－", false,
                    () -> scaleCanvasUniform(canvas, 0.9F));
            button(screen, graphics, state, 238, 370, 82, 20, "一括サイズ＋", false,
                    () -> scaleCanvasUniform(canvas, 1.1F));
            // The slot view below is skipped when a canvas is the target.
            return;
        }

        // The slot comes from the armour or hand selection made in drawTarget(); selectedSlot()
        // clamps every index.
        EditorV240.SlotData slot = selectedSlot(profile, state);
        CosmeticEditorData.Transform transform = slot.transform;
        float[] values = {
                transform.x, transform.y, transform.z,
                transform.rx, transform.ry, transform.rz,
                transform.sx, transform.sy, transform.sz
        };
        String[] labels = {
                "位置X 左右", "位置Y 上下", "位置Z 前後",
                "向きX", "向きY", "向きZ",
                "サイズX", "サイズY", "サイズZ"
        };

        for (int i = 0; i < values.length; ++i)
        {
            valueRow(screen, graphics, state, profile, labels[i], values[i], i, 14, 132 + i * 23, false);
        }

        // Resets only this slot's transform. The slot's colour and fixed flag are separate fields
        // and are kept.
        button(screen, graphics, state, 14, 344, 72, 20, "枠リセット", false, transform::reset);
        button(screen, graphics, state, 90, 344, 76, 20, "全枠リセット", false, () ->
        {
            for (EditorV240.SlotData entry : profile.slots)
            {
                entry.transform.reset();
            }
        });
        button(screen, graphics, state, 170, 344, 62, 20, transform.visible ? "表示ON" : "表示OFF",
                transform.visible, () -> transform.visible = !transform.visible);
        button(screen, graphics, state, 236, 344, 94, 20, slot.fixed ? "アニメ固定ON" : "アニメ固定OFF",
                slot.fixed, () -> slot.fixed = !slot.fixed);
        // Copies into a new SlotData, so later edits to this slot do not change the clipboard.
        button(screen, graphics, state, 334, 344, 52, 20, "コピー", false,
                () -> state.copiedSlot = copySlot(slot));
        // Paste does nothing until something has been copied into this screen's State.
        button(screen, graphics, state, 334, 370, 52, 20, "貼付", false, () ->
        {
            if (state.copiedSlot != null)
            {
                copySlotInto(slot, state.copiedSlot);
            }
        });
        // Slot anchors cycle through 10 values, matching the 10 labels in anchor().
        button(screen, graphics, state, 14, 370, 144, 20, "基準: " + anchor(transform.anchor), false,
                () -> transform.anchor = Math.floorMod(transform.anchor + 1, 10));
        button(screen, graphics, state, 162, 370, 78, 20, "一括サイズ－", false,
                () -> scaleTransformUniform(transform, 0.9F));
        button(screen, graphics, state, 244, 370, 78, 20, "一括サイズ＋", false,
                () -> scaleTransformUniform(transform, 1.1F));
    }

    /**
     * Draws the canvas selector, the tool row, the 16×16 pixel grid for the current canvas, the
     * current colour and the copy/paste controls. The grid geometry here (origin 18,102, 16 units
     * per cell) is repeated in mouseClicked() and paintAt(), so the three must change together.
     */
    private static void drawPaint(Object screen, Object graphics,
                                  EditorV240.Profile profile, State state)
    {
        normalizeCanvas(profile, state);
        EditorV240.CanvasData canvas = profile.canvases.get(state.canvasIndex);
        button(screen, graphics, state, 14, 58, 28, 18, "<", false,
                () -> state.canvasIndex = Math.floorMod(state.canvasIndex - 1, profile.canvases.size()));
        text(screen, graphics, "絵 " + (state.canvasIndex + 1) + " / " + profile.canvases.size(), 48, 63, 0xFFFFFFFF);
        button(screen, graphics, state, 128, 58, 54, 18, "＋追加", false, () ->
        {
            // A new canvas is appended and selected at once.
            profile.canvases.add(new EditorV240.CanvasData());
            state.canvasIndex = profile.canvases.size() - 1;
        });
        button(screen, graphics, state, 186, 58, 54, 18, "削除", false, () ->
        {
            // At least one canvas always stays. Removing the last of three leaves index 2, which
            // normalizeCanvas wraps to 0.
            if (profile.canvases.size() > 1)
            {
                profile.canvases.remove(state.canvasIndex);
                normalizeCanvas(profile, state);
            }
        });
        button(screen, graphics, state, 244, 58, 28, 18, ">", false,
                () -> state.canvasIndex = Math.floorMod(state.canvasIndex + 1, profile.canvases.size()));

        // The tool index is the position here: 0 pen, 1 eyedropper, 2 flood fill, 3 eraser, as
        // paintAt() reads them.
        String[] tools = {"ペン", "スポイト", "塗潰", "消し"};

        for (int i = 0; i < tools.length; ++i)
        {
            final int index = i;
            button(screen, graphics, state, 14 + i * 66, 80, 62, 18,
                    tools[i], state.tool == i, () -> state.tool = index);
        }

        button(screen, graphics, state, 280, 80, 48, 18, "全消去", false,
                () -> Arrays.fill(canvas.canvas.pixels, 0));
        button(screen, graphics, state, 332, 80, 56, 18, canvas.canvas.visible ? "表示ON" : "表示OFF",
                canvas.canvas.visible, () -> canvas.canvas.visible = !canvas.canvas.visible);
        int cell = 16;

        for (int y = 0; y < 16; ++y)
        {
            for (int x = 0; x < 16; ++x)
            {
                int cx = 18 + x * cell;
                int cy = 102 + y * cell;
                // Row-major: cell (x, y) is pixels[y*16 + x].
                int color = canvas.canvas.pixels[y * 16 + x];

                // An alpha byte of 0 means empty. A two-tone checkerboard is drawn there instead,
                // alternating on the parity of x+y.
                if ((color >>> 24) == 0)
                {
                    color = ((x + y) & 1) == 0 ? 0xFF30343D : 0xFF252932;
                }

                // Each cell is filled one unit short, leaving a 1-unit gap that reads as grid
                // lines.
                fill(graphics, cx, cy, cx + cell - 1, cy + cell - 1, color);
            }
        }

        // Frame drawn one unit outside the 256×256 grid.
        outline(graphics, 17, 101, 258, 258, 0xFF8A96B2);
        drawMiniColor(screen, graphics, state, 286, 112);
        // Jumps to the colour tab to mix a colour for the pen.
        button(screen, graphics, state, 282, 210, 104, 20, "自由色を作る", false,
                () -> state.tab = 2);
        button(screen, graphics, state, 282, 236, 50, 20, "コピー", false,
                () -> state.copiedCanvas = copyCanvas(canvas));
        button(screen, graphics, state, 336, 236, 50, 20, "貼付", false, () ->
        {
            if (state.copiedCanvas != null)
            {
                copyCanvasInto(canvas, state.copiedCanvas);
            }
        });
        button(screen, graphics, state, 282, 262, 104, 20, canvas.fixed ? "アニメ固定ON" : "アニメ固定OFF",
                canvas.fixed, () -> canvas.fixed = !canvas.fixed);
        text(screen, graphics, "変形は「装備変形」タブで", 282, 292, 0xFFBEC8DD);
        text(screen, graphics, "対象を「絵」に切替", 282, 304, 0xFFBEC8DD);
    }

    /**
     * Shows the HSV picker, a swatch and the hex value of the working colour, and buttons that
     * apply the colour to an equipment slot, clear it, or copy it between slots.
     */
    private static void drawColor(Object screen, Object graphics,
                                  EditorV240.Profile profile, State state)
    {
        // Passing false clears targetCanvas, so after this tab is visited the transform tab
        // targets slots again.
        drawTarget(screen, graphics, profile, state, 14, 58, false);
        drawColorPicker(screen, graphics, state);
        fill(graphics, 286, 120, 382, 182, 0xFF1B1E27);
        fill(graphics, 294, 128, 374, 174, state.color);
        outline(graphics, 286, 120, 96, 62, 0xFF8491AC);
        // %08X prints all four bytes with alpha first, e.g. 0x80FF0000 prints as #80FF0000.
        text(screen, graphics, String.format("#%08X", state.color), 292, 188, 0xFFFFFFFF);

        if (!state.targetCanvas)
        {
            EditorV240.SlotData slot = selectedSlot(profile, state);
            button(screen, graphics, state, 286, 216, 96, 22, "装飾へ適用", false, () ->
            {
                // forceAlpha turns a fully transparent pick into an opaque one, so applying never
                // stores alpha 0.
                slot.color = forceAlpha(state.color);
                state.status = "装飾色を適用";
            });
            button(screen, graphics, state, 286, 244, 96, 22, "元の色に戻す", false, () ->
            {
                // -1 is the marker for the original texture, as the label below shows.
                slot.color = -1;
                state.status = "装飾色を解除";
            });
            // Copies the slot's stored value, including -1, so a paste can also clear another
            // slot's colour.
            button(screen, graphics, state, 286, 272, 46, 20, "コピー", false,
                    () -> state.copiedColor = slot.color);
            button(screen, graphics, state, 336, 272, 46, 20, "貼付", false, () ->
            {
                // MIN_VALUE marks an empty colour clipboard.
                if (state.copiedColor != Integer.MIN_VALUE)
                {
                    slot.color = state.copiedColor;
                }
            });
            text(screen, graphics, slot.color == -1 ? "現在: 元テクスチャ"
                            : String.format("現在: #%08X", slot.color),
                    286, 302, 0xFFDDE7FF);
        }
        else
        {
            text(screen, graphics, "絵では選択色をペン・塗潰に使用",
                    282, 220, 0xFFDDE7FF);
            button(screen, graphics, state, 286, 248, 96, 22, "絵タブへ", false,
                    () -> state.tab = 1);
        }
    }

    /**
     * Edits the preset name, offers save, load, delete and rename, and lists the stored preset
     * names ten per page. Clicking a row selects it by its index in the full list and copies its
     * name into the input.
     */
    private static void drawPresets(Object screen, Object graphics,
                                    EditorV240.Profile profile, State state)
    {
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

        // Read fresh every frame, so preset files added or removed elsewhere show up at once.
        var names = presetNames();
        int pageSize = 10;
        // Ceiling division with a floor of one page: 0 names gives 1 page, 10 gives 1, 23 gives 3.
        int maxPage = Math.max(1, (names.size() + pageSize - 1) / pageSize);
        // Clamped every frame, so a shrinking list, e.g. after a delete, never leaves the view on
        // an empty page.
        state.presetPage = clamp(state.presetPage, 0, maxPage - 1);
        int begin = state.presetPage * pageSize;

        for (int row = 0; row < pageSize && begin + row < names.size(); ++row)
        {
            // This is an index into the whole list, not into the page; the load, delete and rename
            // actions rely on that.
            int index = begin + row;
            String name = names.get(index);
            // Rows are 23 units apart from y 148, so the tenth row ends at 375, above the page
            // buttons at 384.
            button(screen, graphics, state, 18, 148 + row * 23, 350, 20,
                    name, state.presetIndex == index, () ->
                    {
                        state.presetIndex = index;
                        state.presetName = name;
                    });
        }

        button(screen, graphics, state, 18, 384, 70, 20, "前頁", false,
                () -> state.presetPage = Math.max(0, state.presetPage - 1));
        text(screen, graphics, (state.presetPage + 1) + " / " + maxPage, 168, 390, 0xFFFFFFFF);
        button(screen, graphics, state, 298, 384, 70, 20, "次頁", false,
                () -> state.presetPage = Math.min(maxPage - 1, state.presetPage + 1));
    }

    /**
     * Changes profile-wide settings: UI scale in 0.10 steps within 0.5 to 1.5, armour and hand set
     * counts within 1 to 8, and player transparency. It also offers bulk transform reset, colour
     * clear and animation-fixed toggles.
     */
    private static void drawSettings(Object screen, Object graphics,
                                     EditorV240.Profile profile, State state)
    {
        text(screen, graphics, "UIサイズ", 18, 70, 0xFFFFFFFF);
        button(screen, graphics, state, 132, 62, 44, 22, "－", false,
                () -> profile.uiScale = clamp(profile.uiScale - 0.10F, 0.50F, 1.50F));
        fill(graphics, 182, 62, 258, 84, 0xFF11141B);
        text(screen, graphics, Math.round(profile.uiScale * 100.0F) + "%", 204, 70, 0xFFFFFFFF);
        button(screen, graphics, state, 264, 62, 44, 22, "＋", false,
                () -> profile.uiScale = clamp(profile.uiScale + 0.10F, 0.50F, 1.50F));
        text(screen, graphics, "防具セット数", 18, 112, 0xFFFFFFFF);
        // Lowering the count does not move the current selection; selectedSlot() clamps the set
        // index when it reads the slot.
        button(screen, graphics, state, 132, 104, 44, 22, "－", false,
                () -> profile.armorSets = clamp(profile.armorSets - 1, 1, 8));
        fill(graphics, 182, 104, 258, 126, 0xFF11141B);
        text(screen, graphics, String.valueOf(profile.armorSets), 218, 112, 0xFFFFFFFF);
        button(screen, graphics, state, 264, 104, 44, 22, "＋", false,
                () -> profile.armorSets = clamp(profile.armorSets + 1, 1, 8));
        text(screen, graphics, "両手セット数", 18, 154, 0xFFFFFFFF);
        button(screen, graphics, state, 132, 146, 44, 22, "－", false,
                () -> profile.handSets = clamp(profile.handSets - 1, 1, 8));
        fill(graphics, 182, 146, 258, 168, 0xFF11141B);
        text(screen, graphics, String.valueOf(profile.handSets), 218, 154, 0xFFFFFFFF);
        button(screen, graphics, state, 264, 146, 44, 22, "＋", false,
                () -> profile.handSets = clamp(profile.handSets + 1, 1, 8));
        button(screen, graphics, state, 18, 196, 290, 24,
                profile.playerTransparent ? "プレイヤー透明: ON" : "プレイヤー透明: OFF",
                profile.playerTransparent, () -> profile.playerTransparent = !profile.playerTransparent);
        text(screen, graphics, "装飾・絵は透明化せず表示", 24, 230, 0xFFBEC8DD);
        // The stated limits equal 8 armour sets × 4 parts and 8 hand sets × 2 sides.
        text(screen, graphics, "最大: 防具32枠＋両手16枠＝48枠", 24, 252, 0xFFBEC8DD);
        button(screen, graphics, state, 18, 286, 140, 22, "全装飾変形リセット", false, () ->
        {
            for (EditorV240.SlotData entry : profile.slots)
            {
                entry.transform.reset();
            }
        });
        button(screen, graphics, state, 164, 286, 144, 22, "全装飾色を解除", false, () ->
        {
            for (EditorV240.SlotData entry : profile.slots)
            {
                entry.color = -1;
            }
        });
        // Covers both slots and canvases, unlike the two buttons above, which touch slots only.
        button(screen, graphics, state, 18, 316, 140, 22, "全アニメ固定ON", false, () ->
        {
            for (EditorV240.SlotData entry : profile.slots)
            {
                entry.fixed = true;
            }

            for (EditorV240.CanvasData entry : profile.canvases)
            {
                entry.fixed = true;
            }
        });
        button(screen, graphics, state, 164, 316, 144, 22, "全アニメ固定OFF", false, () ->
        {
            for (EditorV240.SlotData entry : profile.slots)
            {
                entry.fixed = false;
            }

            for (EditorV240.CanvasData entry : profile.canvases)
            {
                entry.fixed = false;
            }
        });
        text(screen, graphics, "設定・旧プリセットは config/cosmeticarmorreworked/editor/",
                18, 360, 0xFF9FB0CF);
    }

    /**
     * Draws the target selector. It optionally shows equipment versus canvas first, then either
     * the canvas stepper or the armour/hand set stepper with part or side buttons. With
     * canvasAllowed false it forces the slot target. The steppers wrap with floorMod over the
     * current count, e.g. '<' from set 0 of 3 goes to set 2.
     */
    private static void drawTarget(Object screen, Object graphics,
                                   EditorV240.Profile profile, State state,
                                   int x, int y, boolean canvasAllowed)
    {
        int rowY = y;

        if (canvasAllowed)
        {
            button(screen, graphics, state, x, y, 64, 20, "装飾装備", !state.targetCanvas,
                    () -> state.targetCanvas = false);
            button(screen, graphics, state, x + 68, y, 54, 20, "絵", state.targetCanvas,
                    () -> state.targetCanvas = true);

            if (state.targetCanvas)
            {
                normalizeCanvas(profile, state);
                button(screen, graphics, state, x + 132, y, 26, 20, "<", false,
                        () -> state.canvasIndex = Math.floorMod(state.canvasIndex - 1, profile.canvases.size()));
                text(screen, graphics, "絵" + (state.canvasIndex + 1) + "/" + profile.canvases.size(),
                        x + 164, y + 6, 0xFFFFFFFF);
                button(screen, graphics, state, x + 226, y, 26, 20, ">", false,
                        () -> state.canvasIndex = Math.floorMod(state.canvasIndex + 1, profile.canvases.size()));
                return;
            }

            // The slot row moves down one row, below the equipment/canvas toggle.
            rowY += 24;
        }
        else
        {
            state.targetCanvas = false;
        }

        button(screen, graphics, state, x, rowY, 42, 20, "防具",
                state.armorSelection, () -> state.armorSelection = true);
        button(screen, graphics, state, x + 46, rowY, 34, 20, "手",
                !state.armorSelection, () -> state.armorSelection = false);

        // Captured at draw time for the label; the arrow actions read the live values when
        // clicked.
        int total = state.armorSelection ? profile.armorSets : profile.handSets;
        int current = state.armorSelection ? state.armorSet : state.handSet;
        button(screen, graphics, state, x + 84, rowY, 22, 20, "<", false, () ->
        {
            if (state.armorSelection)
            {
                state.armorSet = Math.floorMod(state.armorSet - 1, profile.armorSets);
            }
            else
            {
                state.handSet = Math.floorMod(state.handSet - 1, profile.handSets);
            }
        });
        text(screen, graphics, (current + 1) + "/" + total, x + 110, rowY + 6, 0xFFFFFFFF);
        button(screen, graphics, state, x + 144, rowY, 22, 20, ">", false, () ->
        {
            if (state.armorSelection)
            {
                state.armorSet = Math.floorMod(state.armorSet + 1, profile.armorSets);
            }
            else
            {
                state.handSet = Math.floorMod(state.handSet + 1, profile.handSets);
            }
        });

        if (state.armorSelection)
        {
            // armorPart indexes these four buttons; its default of 3 selects the last one.
            String[] parts = {"足", "脚", "胴", "頭"};

            for (int i = 0; i < 4; ++i)
            {
                final int index = i;
                button(screen, graphics, state, x + 174 + i * 48, rowY, 44, 20, parts[i],
                        state.armorPart == i, () -> state.armorPart = index);
            }
        }
        else
        {
            button(screen, graphics, state, x + 174, rowY, 82, 20, "メイン",
                    state.handSide == 0, () -> state.handSide = 0);
            button(screen, graphics, state, x + 260, rowY, 82, 20, "オフ",
                    state.handSide == 1, () -> state.handSide = 1);
        }
    }

    /**
     * Draws one label, − and ＋ buttons, and the formatted value. The buttons change field index by
     * step(index) through adjustValue(), e.g. index 4 moves by 5.0 and index 7 by 0.05. The canvas
     * flag chooses which object is written.
     */
    private static void valueRow(Object screen, Object graphics, State state,
                                 EditorV240.Profile profile, String label,
                                 float value, int index,
                                 int x, int y, boolean canvas)
    {
        text(screen, graphics, label, x, y + 7, 0xFFE0E7F4);
        button(screen, graphics, state, x + 118, y, 36, 20, "－", false,
                () -> adjustValue(profile, state, index, -step(index), canvas));
        fill(graphics, x + 158, y, x + 240, y + 20, 0xFF11141B);
        text(screen, graphics, format(value), x + 166, y + 7, 0xFFFFFFFF);
        button(screen, graphics, state, x + 244, y, 36, 20, "＋", false,
                () -> adjustValue(profile, state, index, step(index), canvas));
    }

    /**
     * Compact swatch and hex value of the working colour for the paint tab. It only draws and
     * registers no hit areas.
     */
    private static void drawMiniColor(Object screen, Object graphics, State state, int x, int y)
    {
        text(screen, graphics, "現在色", x, y, 0xFFFFFFFF);
        fill(graphics, x, y + 16, x + 96, y + 62, 0xFF11141B);
        fill(graphics, x + 7, y + 23, x + 89, y + 55, state.color);
        text(screen, graphics, String.format("#%08X", state.color), x, y + 70, 0xFFCDD8EC);
    }

    /**
     * Draws three controls in virtual units: a 220×150 saturation/brightness square for the
     * current hue, a 20×150 hue bar at x 246, and a 248-wide alpha bar at y 278. The mapping here
     * must stay the inverse of updateColorPick(), and the rectangles must match beginColorPick().
     */
    private static void drawColorPicker(Object screen, Object graphics, State state)
    {
        int x = 18;
        int y = 112;
        int width = 220;
        int height = 150;

        // 4×4 blocks keep the number of fills to 55×38. Saturation grows left to right and
        // brightness falls top to bottom.
        for (int py = 0; py < height; py += 4)
        {
            float value = 1.0F - py / (float) (height - 1);

            for (int px = 0; px < width; px += 4)
            {
                // Math.min clips the final block: at py 148 the bottom edge is min(150, 152) =
                // 150.
                fill(graphics, x + px, y + py, x + Math.min(width, px + 4),
                        y + Math.min(height, py + 4),
                        hsv(state.hue, px / (float) (width - 1), value, 1.0F));
            }
        }

        // Hue bar in 3-unit bands, from hue 0 at the top to 1 at the bottom, at full saturation
        // and brightness.
        for (int py = 0; py < height; py += 3)
        {
            fill(graphics, x + 228, y + py, x + 248, y + Math.min(height, py + 3),
                    hsv(py / (float) (height - 1), 1.0F, 1.0F, 1.0F));
        }

        // Alpha ramp of the current colour, from 0 at the left to 1 at x 247.
        for (int px = 0; px < 248; px += 4)
        {
            fill(graphics, x + px, y + 166, x + Math.min(248, px + 4), y + 184,
                    hsv(state.hue, state.saturation, state.brightness,
                            px / 247.0F));
        }

        outline(graphics, x, y, width, height, 0xFF8B97B2);
        outline(graphics, x + 228, y, 20, height, 0xFF8B97B2);
        outline(graphics, x, y + 166, 248, 18, 0xFF8B97B2);
        text(screen, graphics, "彩度・明るさ", x, y - 12, 0xFFFFFFFF);
        text(screen, graphics, "色相", x + 228, y - 12, 0xFFFFFFFF);
        text(screen, graphics, "透明度", x, y + 190, 0xFFFFFFFF);
    }

    /**
     * Starts a picker drag when the press falls inside one of the three picker rectangles and
     * records which one: 1 for the square, 2 for the hue bar, 3 for the alpha bar. Otherwise it
     * returns false so the click can reach the buttons.
     */
    private static boolean beginColorPick(State state, double x, double y)
    {
        if (inside(x, y, 18, 112, 220, 150))
        {
            state.colorDrag = 1;
            return true;
        }

        if (inside(x, y, 246, 112, 20, 150))
        {
            state.colorDrag = 2;
            return true;
        }

        if (inside(x, y, 18, 278, 248, 18))
        {
            state.colorDrag = 3;
            return true;
        }

        return false;
    }

    /**
     * Maps the pointer to the channel of the control being dragged, clamping so that a drag past
     * an edge pins the value at 0 or 1. Example: a press at (127.5, 186.5) in the square gives
     * saturation 109.5/219 = 0.5 and brightness 1 − 74.5/149 = 0.5. The working colour is then
     * rebuilt from all four channels.
     */
    private static void updateColorPick(State state, double x, double y)
    {
        if (state.colorDrag == 1)
        {
            state.saturation = clamp((float) ((x - 18.0) / 219.0), 0.0F, 1.0F);
            state.brightness = clamp(1.0F - (float) ((y - 112.0) / 149.0), 0.0F, 1.0F);
        }
        else if (state.colorDrag == 2)
        {
            state.hue = clamp((float) ((y - 112.0) / 149.0), 0.0F, 1.0F);
        }
        else if (state.colorDrag == 3)
        {
            state.alpha = clamp((float) ((x - 18.0) / 247.0), 0.0F, 1.0F);
        }

        state.color = hsv(state.hue, state.saturation, state.brightness, state.alpha);
    }

    /**
     * Turns a virtual point into a grid cell by truncating and clamping: vx 50 gives (50−18)/16 =
     * 2, and points past the edge land on cell 0 or 15. The eyedropper and flood fill act once and
     * end the stroke. Pen and eraser keep painting and join successive cells with line(), so fast
     * drags leave no gaps.
     */
    private static void paintAt(Object screen, EditorV240.Profile profile, State state,
                                double vx, double vy, boolean first)
    {
        normalizeCanvas(profile, state);
        int x = clamp((int) ((vx - 18.0) / 16.0), 0, 15);
        int y = clamp((int) ((vy - 102.0) / 16.0), 0, 15);
        EditorV240.CanvasData canvas = profile.canvases.get(state.canvasIndex);

        // Transparent pixels are not picked, so the working colour stays as it was.
        if (state.tool == 1)
        {
            int color = canvas.canvas.pixels[y * 16 + x];

            if ((color >>> 24) != 0)
            {
                state.color = color;
                setHsv(state, color);
            }

            // One-shot tools clear painting so that later drag events do nothing.
            state.painting = false;
            return;
        }

        if (state.tool == 2)
        {
            flood(canvas.canvas.pixels, x, y, forceAlpha(state.color));
            state.painting = false;
            // Fill saves here because clearing painting means mouseReleased will not save for this
            // stroke.
            saveNow(screen);
            return;
        }

        // The pen stores the colour through forceAlpha; the eraser stores 0, an empty pixel.
        int value = state.tool == 3 ? 0 : forceAlpha(state.color);

        if (!first && state.lastCellX >= 0)
        {
            line(canvas.canvas.pixels, state.lastCellX, state.lastCellY, x, y, value);
        }
        else
        {
            canvas.canvas.pixels[y * 16 + x] = value;
        }

        state.lastCellX = x;
        state.lastCellY = y;
        // Only syncs and marks the data dirty for each cell; the disk save happens on mouse
        // release.
        touch(screen, profile);
    }

    /**
     * Turns a pointer delta into a change of the selected field. X uses dx, Y uses −dy so that
     * moving up is positive, and Z uses whichever of dx and dy is larger in size. Move and size
     * change by 0.01 per virtual unit, rotation by 1.0, and sizes pass through nz(). It returns
     * false only when snapping rounds the step to zero.
     */
    private static boolean applyDrag(EditorV240.Profile profile, State state, float dx, float dy)
    {
        float amount = (state.axis == 0 ? dx : state.axis == 1 ? -dy
                : Math.abs(dx) > Math.abs(dy) ? dx : dy)
                * (state.mode == 0 ? 0.01F : state.mode == 1 ? 1.0F : 0.01F);

        if (state.snap)
        {
            float step = state.mode == 0 ? 0.05F : state.mode == 1 ? 5.0F : 0.05F;
            // Snaps each step, not the result. 3 pixels in move mode gives 0.03, which rounds to
            // 0.05. A step under half a snap unit rounds to zero and false is returned.
            amount = Math.round(amount / step) * step;

            if (amount == 0.0F)
            {
                return false;
            }
        }

        if (state.targetCanvas)
        {
            normalizeCanvas(profile, state);
            EditorV240.CanvasData canvas = profile.canvases.get(state.canvasIndex);

            if (state.mode == 0)
            {
                if (state.axis == 0)
                {
                    canvas.canvas.x += amount;
                }
                else if (state.axis == 1)
                {
                    canvas.canvas.y += amount;
                }
                else
                {
                    canvas.canvas.z += amount;
                }
            }
            else if (state.mode == 1)
            {
                if (state.axis == 0)
                {
                    canvas.canvas.rx += amount;
                }
                else if (state.axis == 1)
                {
                    canvas.canvas.ry += amount;
                }
                else
                {
                    canvas.canvas.rz += amount;
                }
            }
            else
            {
                if (state.axis == 0)
                {
                    canvas.sx = nz(canvas.sx + amount);
                }
                else if (state.axis == 1)
                {
                    canvas.sy = nz(canvas.sy + amount);
                }
                else
                {
                    canvas.sz = nz(canvas.sz + amount);
                }
            }

            return true;
        }

        EditorV240.SlotData slot = selectedSlot(profile, state);
        CosmeticEditorData.Transform transform = slot.transform;

        if (state.mode == 0)
        {
            if (state.axis == 0)
            {
                transform.x += amount;
            }
            else if (state.axis == 1)
            {
                transform.y += amount;
            }
            else
            {
                transform.z += amount;
            }
        }
        else if (state.mode == 1)
        {
            if (state.axis == 0)
            {
                transform.rx += amount;
            }
            else if (state.axis == 1)
            {
                transform.ry += amount;
            }
            else
            {
                transform.rz += amount;
            }
        }
        else
        {
            if (state.axis == 0)
            {
                transform.sx = nz(transform.sx + amount);
            }
            else if (state.axis == 1)
            {
                transform.sy = nz(transform.sy + amount);
            }
            else
            {
                transform.sz = nz(transform.sz + amount);
            }
        }

        return true;
    }

    /**
     * Adds amount to the field at index, in the same 0-8 order the value rows use. Sizes pass
     * through nz(), so − on a size of 0.05 gives 0.01 rather than 0. An index outside 0-8 does
     * nothing.
     */
    private static void adjustValue(EditorV240.Profile profile, State state, int index,
                                    float amount, boolean canvas)
    {
        if (canvas)
        {
            normalizeCanvas(profile, state);
            EditorV240.CanvasData data = profile.canvases.get(state.canvasIndex);

            switch (index)
            {
                case 0 -> data.canvas.x += amount;
                case 1 -> data.canvas.y += amount;
                case 2 -> data.canvas.z += amount;
                case 3 -> data.canvas.rx += amount;
                case 4 -> data.canvas.ry += amount;
                case 5 -> data.canvas.rz += amount;
                case 6 -> data.sx = nz(data.sx + amount);
                case 7 -> data.sy = nz(data.sy + amount);
                case 8 -> data.sz = nz(data.sz + amount);
                default -> {
                }
            }

            return;
        }

        CosmeticEditorData.Transform transform = selectedSlot(profile, state).transform;

        switch (index)
        {
            case 0 -> transform.x += amount;
            case 1 -> transform.y += amount;
            case 2 -> transform.z += amount;
            case 3 -> transform.rx += amount;
            case 4 -> transform.ry += amount;
            case 5 -> transform.rz += amount;
            case 6 -> transform.sx = nz(transform.sx + amount);
            case 7 -> transform.sy = nz(transform.sy + amount);
            case 8 -> transform.sz = nz(transform.sz + amount);
            default -> {
            }
        }
    }

    /**
     * nz keeps each axis at least 0.01 in size and at most 20: 0.01 × 0.9 stays 0.01, and 19 × 1.1
     * stops at 20.
     */
    private static void scaleTransformUniform(CosmeticEditorData.Transform transform, float factor)
    {
        transform.sx = nz(transform.sx * factor);
        transform.sy = nz(transform.sy * factor);
        transform.sz = nz(transform.sz * factor);
    }

    /**
     * Same as scaleTransformUniform(), applied to the canvas's own sx/sy/sz.
     */
    private static void scaleCanvasUniform(EditorV240.CanvasData canvas, float factor)
    {
        canvas.sx = nz(canvas.sx * factor);
        canvas.sy = nz(canvas.sy * factor);
        canvas.sz = nz(canvas.sz * factor);
    }

    /**
     * Step for a value row: 0.05 for position (0-2) and size (6-8), 5.0 for rotation (3-5).
     */
    private static float step(int index)
    {
        return index < 3 ? 0.05F : index < 6 ? 5.0F : 0.05F;
    }

    /**
     * Draws a button and registers its hit rectangle with the action in the same call, so a button
     * only responds if it was drawn in the last frame. Active takes precedence over hover for the
     * colours. The label sits at y + max(5, (height−8)/2): 5 for height 18, 7 for 22, 10 for 28.
     */
    private static void button(Object screen, Object graphics, State state,
                               int x, int y, int width, int height,
                               String label, boolean active, Runnable action)
    {
        boolean hover = inside(state.hoverX, state.hoverY, x, y, width, height);
        int fill = active ? 0xFF516A9A : hover ? 0xFF46546B : 0xFF343B4A;
        int border = active ? 0xFFAFC9FF : hover ? 0xFFB8C9EA : 0xFF667189;
        fill(graphics, x, y, x + width, y + height, fill);
        outline(graphics, x, y, width, height, border);
        text(screen, graphics, label, x + 5, y + Math.max(5, (height - 8) / 2),
                hover ? 0xFFFFFFFF : 0xFFF2F5FA);
        state.hits.add(new Hit(x, y, width, height, action));
    }

    /**
     * Four 1-unit strips lying inside the rectangle, so an outline over a fill of the same size
     * covers the fill's edge pixels instead of enlarging it.
     */
    private static void outline(Object graphics, int x, int y, int width, int height, int color)
    {
        fill(graphics, x, y, x + width, y + 1, color);
        fill(graphics, x, y + height - 1, x + width, y + height, color);
        fill(graphics, x, y, x + 1, y + height, color);
        fill(graphics, x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Gets the owner's profile through EditorV240.profile(UUID, CosmeticEditorData), using that
     * owner's local data. On any failure it logs and returns a per-screen fallback profile that is
     * built once and then reused, so edits still apply for the rest of the session but start from
     * temporary defaults.
     */
    private static EditorV240.Profile profile(Object screen) throws Exception
    {
        try
        {
            if (profileMethod == null)
            {
                profileMethod = EditorV240.class.getDeclaredMethod(
                        "profile", UUID.class, CosmeticEditorData.class);
                profileMethod.setAccessible(true);
            }

            UUID owner = owner(screen);
            CosmeticEditorData data = CosmeticEditorData.local(owner);
            // The target is a static method, so the receiver is null.
            return (EditorV240.Profile) profileMethod.invoke(null, owner, data);
        }
        catch (Throwable e)
        {
            System.err.println("[CosmerRio] profile load failed; using temporary defaults");
            e.printStackTrace(System.err);
            EditorV240.Profile fallback = fallbackProfiles.get(screen);

            if (fallback == null)
            {
                fallback = new EditorV240.Profile(owner(screen));
                fallbackProfiles.put(screen, fallback);
            }

            return fallback;
        }
    }

    /**
     * Copies the profile into the owner's local CosmeticEditorData via syncLegacyFromProfile and
     * marks it dirty, without writing to disk. Errors are swallowed, because this runs for every
     * painted cell.
     */
    private static void touch(Object screen, EditorV240.Profile profile)
    {
        try
        {
            CosmeticEditorData data = CosmeticEditorData.local(owner(screen));

            if (syncLegacyMethod == null)
            {
                syncLegacyMethod = EditorV240.class.getDeclaredMethod(
                        "syncLegacyFromProfile", EditorV240.Profile.class, CosmeticEditorData.class);
                syncLegacyMethod.setAccessible(true);
            }

            syncLegacyMethod.invoke(null, profile, data);
            data.markDirty();
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Full save in a fixed order: sync into the local data, save the profile file, save the local
     * data, then call CosmeticEditorRuntime.syncLocal. A failure shows in the status line instead
     * of throwing, so click handlers carry on.
     */
    private static void saveNow(Object screen)
    {
        try
        {
            EditorV240.Profile profile = profile(screen);
            touch(screen, profile);

            if (saveProfileMethod == null)
            {
                saveProfileMethod = EditorV240.class.getDeclaredMethod(
                        "saveProfile", EditorV240.Profile.class);
                saveProfileMethod.setAccessible(true);
            }

            saveProfileMethod.invoke(null, profile);
            CosmeticEditorData.local(owner(screen)).saveLocal();
            CosmeticEditorRuntime.syncLocal(owner(screen));
        }
        catch (Throwable e)
        {
            state(screen).status = "保存エラー: " + shortError(e);
        }
    }

    /**
     * Returns the stored preset names via EditorV240.presetNames(), or an empty list on any
     * failure, in which case the presets tab simply shows no rows.
     */
    private static List<String> presetNames()
    {
        try
        {
            if (presetNamesMethod == null)
            {
                presetNamesMethod = EditorV240.class.getDeclaredMethod("presetNames");
                presetNamesMethod.setAccessible(true);
            }

            return (List<String>) presetNamesMethod.invoke(null);
        }
        catch (Throwable e)
        {
            return new ArrayList<>();
        }
    }

    /**
     * Saves the current profile under the trimmed name. A null or blank name only sets a status
     * message.
     */
    private static void savePreset(Object screen, String name)
    {
        State state = state(screen);

        if (name == null || name.trim().isEmpty())
        {
            state.status = "プリセット名を入力してください";
            return;
        }

        try
        {
            if (savePresetMethod == null)
            {
                savePresetMethod = EditorV240.class.getDeclaredMethod(
                        "savePreset", EditorV240.Profile.class, String.class);
                savePresetMethod.setAccessible(true);
            }

            savePresetMethod.invoke(null, profile(screen), name.trim());
            state.status = "保存: " + name.trim();
        }
        catch (Throwable e)
        {
            state.status = "プリセット保存失敗: " + shortError(e);
        }
    }

    /**
     * Checks the selected index against a freshly read name list, so a stale index past the end is
     * refused. It loads into the live profile and then saves, so the loaded preset becomes the
     * owner's current data.
     */
    private static void loadSelectedPreset(Object screen)
    {
        State state = state(screen);
        var names = presetNames();

        if (names.isEmpty() || state.presetIndex < 0 || state.presetIndex >= names.size())
        {
            state.status = "呼び出すプリセットを選択";
            return;
        }

        try
        {
            if (loadPresetMethod == null)
            {
                loadPresetMethod = EditorV240.class.getDeclaredMethod(
                        "loadPresetInto", EditorV240.Profile.class, String.class);
                loadPresetMethod.setAccessible(true);
            }

            loadPresetMethod.invoke(null, profile(screen), names.get(state.presetIndex));
            saveNow(screen);
            state.status = "呼び出し: " + names.get(state.presetIndex);
        }
        catch (Throwable e)
        {
            state.status = "呼び出し失敗: " + shortError(e);
        }
    }

    private static void deleteSelectedPreset(Object screen)
    {
        State state = state(screen);
        var names = presetNames();

        if (names.isEmpty() || state.presetIndex < 0 || state.presetIndex >= names.size())
        {
            state.status = "削除するプリセットを選択";
            return;
        }

        String name = names.get(state.presetIndex);

        try
        {
            if (deletePresetMethod == null)
            {
                deletePresetMethod = EditorV240.class.getDeclaredMethod("deletePreset", String.class);
                deletePresetMethod.setAccessible(true);
            }

            deletePresetMethod.invoke(null, name);
            // Moves the selection back one, stopping at 0. Deleting index 3 selects index 2;
            // deleting index 0 keeps 0, which now holds the following name.
            state.presetIndex = Math.max(0, state.presetIndex - 1);
            state.status = "削除: " + name;
        }
        catch (Throwable e)
        {
            state.status = "削除失敗: " + shortError(e);
        }
    }

    /**
     * Rename is done as load into a scratch profile, save under the new name, then delete unless
     * both names are one file. The old preset is deleted only after the save has returned. The
     * profile being edited keeps its contents: loading also writes the owner's profile file, and
     * the save after every button writes the edited profile back.
     */
    private static void renameSelectedPreset(Object screen)
    {
        State state = state(screen);
        var names = presetNames();

        if (names.isEmpty() || state.presetIndex < 0 || state.presetIndex >= names.size()
                || state.presetName.trim().isEmpty())
        {
            state.status = "対象と新しい名前を指定";
            return;
        }

        String oldName = names.get(state.presetIndex);
        String newName = state.presetName.trim();

        try
        {
            // The handles are looked up here too, because rename can be the first preset action on
            // this screen.
            if (loadPresetMethod == null)
            {
                loadPresetMethod = EditorV240.class.getDeclaredMethod(
                        "loadPresetInto", EditorV240.Profile.class, String.class);
                loadPresetMethod.setAccessible(true);
            }

            if (savePresetMethod == null)
            {
                savePresetMethod = EditorV240.class.getDeclaredMethod(
                        "savePreset", EditorV240.Profile.class, String.class);
                savePresetMethod.setAccessible(true);
            }

            if (deletePresetMethod == null)
            {
                deletePresetMethod = EditorV240.class.getDeclaredMethod("deletePreset", String.class);
                deletePresetMethod.setAccessible(true);
            }

            EditorV240.Profile profile = new EditorV240.Profile(owner(screen));
            loadPresetMethod.invoke(null, profile, oldName);
            savePresetMethod.invoke(null, profile, newName);
            // sanitize decides the file name. When both names map to one file, deleting would
            // remove the preset just saved.
            if (!EditorV240.sanitize(oldName).equals(EditorV240.sanitize(newName)))
            {
                deletePresetMethod.invoke(null, oldName);
            }
            state.status = "改名: " + oldName + " → " + newName;
        }
        catch (Throwable e)
        {
            state.status = "改名失敗: " + shortError(e);
        }
    }

    /**
     * Resolves the armour or hand selection to a profile slot. Every input is clamped first, so a
     * set index left over from a higher count, e.g. set 5 after lowering to 3 sets, reads set 2.
     * The final index is clamped to the slots array.
     */
    private static EditorV240.SlotData selectedSlot(EditorV240.Profile profile, State state)
    {
        int index = state.armorSelection
                ? EditorV240.armorIndex(clamp(state.armorSet, 0, profile.armorSets - 1),
                clamp(state.armorPart, 0, 3))
                : EditorV240.handIndex(clamp(state.handSet, 0, profile.handSets - 1),
                clamp(state.handSide, 0, 1));
        index = clamp(index, 0, profile.slots.length - 1);
        return profile.slots[index];
    }

    /**
     * Keeps at least one canvas and wraps canvasIndex into range with floorMod: −1 with 3 canvases
     * becomes 2, and 3 becomes 0.
     */
    private static void normalizeCanvas(EditorV240.Profile profile, State state)
    {
        if (profile.canvases.isEmpty())
        {
            profile.canvases.add(new EditorV240.CanvasData());
        }

        state.canvasIndex = Math.floorMod(state.canvasIndex, profile.canvases.size());
    }

    /**
     * Clipboard copy: a new SlotData filled field by field, so it stays independent of the source.
     */
    private static EditorV240.SlotData copySlot(EditorV240.SlotData source)
    {
        EditorV240.SlotData data = new EditorV240.SlotData();
        copySlotInto(data, source);
        return data;
    }

    private static void copySlotInto(EditorV240.SlotData target, EditorV240.SlotData source)
    {
        copyTransform(target.transform, source.transform);
        target.fixed = source.fixed;
        target.color = source.color;
    }

    /**
     * Copies every transform field this editor edits, including anchor and visibility.
     */
    private static void copyTransform(CosmeticEditorData.Transform target,
                                      CosmeticEditorData.Transform source)
    {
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

    private static EditorV240.CanvasData copyCanvas(EditorV240.CanvasData source)
    {
        EditorV240.CanvasData data = new EditorV240.CanvasData();
        copyCanvasInto(data, source);
        return data;
    }

    /**
     * Copies placement, size and flags. The pixel values are copied element by element into the
     * target's own array up to the shorter length, so a paste changes the target's pixels without
     * linking the two arrays.
     */
    private static void copyCanvasInto(EditorV240.CanvasData target,
                                       EditorV240.CanvasData source)
    {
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
     * Restores anchor, position, rotation and every size to defaults and makes the canvas visible.
     * The pixels and the fixed flag are left alone.
     */
    private static void resetCanvasTransform(EditorV240.CanvasData canvas)
    {
        canvas.canvas.anchor = 0;
        canvas.canvas.x = canvas.canvas.y = canvas.canvas.z = 0.0F;
        canvas.canvas.rx = canvas.canvas.ry = canvas.canvas.rz = 0.0F;
        canvas.canvas.scale = 1.0F;
        canvas.sx = canvas.sy = canvas.sz = 1.0F;
        canvas.canvas.visible = true;
    }

    /**
     * Fits the 620×430 space into the screen with a 4-pixel margin on each side, caps the result
     * at the UI scale, never goes below 0.25, and centres it. Example: 854×480 at UI 1.0 gives
     * limit min(846/620, 472/430) ≈ 1.098, scale 1.0 and origin (117, 25). A width read as 0 gives
     * a negative limit and a scale of 0.25.
     */
    private static Layout layout(Object screen, EditorV240.Profile profile, double rawX, double rawY)
    {
        float ui = clamp(profile.uiScale, 0.5F, 1.5F);
        float limit = Math.min((width(screen) - 8.0F) / BASE_W, (height(screen) - 8.0F) / BASE_H);
        float scale = Math.max(0.25F, Math.min(ui, limit));
        double ox = (width(screen) - BASE_W * scale) * 0.5;
        double oy = (height(screen) - BASE_H * scale) * 0.5;
        return new Layout(scale, ox, oy);
    }

    /**
     * Returns the Layout from the last render and computes one only if no frame has been drawn
     * yet, so mouse events map coordinates exactly as the visible buttons were placed.
     */
    private static Layout ensureLayout(Object screen, EditorV240.Profile profile,
                                       double rawX, double rawY)
    {
        State state = state(screen);

        if (state.layout == null)
        {
            state.layout = layout(screen, profile, rawX, rawY);
        }

        return state.layout;
    }

    private static void pushUi(Object screen, Layout layout)
    {
        // No-op: drawing converts coordinates through Layout instead.
    }

    private static void popUi(Object screen)
    {
        // No-op, see pushUi().
    }

    private static Object guiPose(Object graphics)
    {
        return null;
    }

    /**
     * Converts both corners separately. With scale 0.5 and origin (100, 20), the box (0,0)-(10,10)
     * becomes (100,20)-(105,25).
     */
    private static void fill(Object graphics, int x1, int y1, int x2, int y2, int color)
    {
        Layout layout = activeLayout.get();

        if (layout != null)
        {
            rawFillDirect(graphics, layout.ax(x1), layout.ay(y1),
                    layout.ax(x2), layout.ay(y2), color);
            return;
        }

        rawFillDirect(graphics, x1, y1, x2, y2, color);
    }

    /**
     * Delegates to EditorV240.rawFill in raw pixels. A failure is logged and skipped, so one
     * failed fill does not stop the rest of the frame.
     */
    private static void rawFillDirect(Object graphics, int x1, int y1, int x2, int y2, int color)
    {
        try
        {
            if (rawFillMethod == null)
            {
                rawFillMethod = EditorV240.class.getDeclaredMethod("rawFill",
                        Object.class, int.class, int.class, int.class, int.class, int.class);
                rawFillMethod.setAccessible(true);
            }

            rawFillMethod.invoke(null, graphics, x1, y1, x2, y2, color);
        }
        catch (Throwable e)
        {
            System.err.println("[CosmerRio] fill failed: " + shortError(e));
        }
    }

    /**
     * Only the text position is converted; no scale is passed to EditorV240.text.
     */
    private static void text(Object screen, Object graphics, String value, int x, int y, int color)
    {
        Layout layout = activeLayout.get();
        rawTextDirect(screen, graphics, value,
                layout == null ? x : layout.ax(x),
                layout == null ? y : layout.ay(y),
                color);
    }

    private static void rawTextDirect(Object screen, Object graphics, String value,
                                      int rawX, int rawY, int color)
    {
        try
        {
            if (textMethod == null)
            {
                textMethod = EditorV240.class.getDeclaredMethod("text",
                        Object.class, Object.class, String.class, int.class, int.class, int.class);
                textMethod.setAccessible(true);
            }

            textMethod.invoke(null, screen, graphics, value, rawX, rawY, color);
        }
        catch (Throwable e)
        {
            System.err.println("[CosmerRio] text failed: " + shortError(e));
        }
    }

    /**
     * Saves, switches the camera to third person behind the player, and closes the editor by
     * calling setScreen(null) on the object in the screen's f_96541_ field. Save errors do not
     * stop this. If that object is missing or the call fails, it falls back to closeScreen().
     */
    private static void openLivePreview(Object screen)
    {
        try
        {
            saveNow(screen);
        }
        catch (Throwable ignored)
        {
        }

        try
        {
            Object minecraft = findField(screen.getClass(), "f_96541_").get(screen);

            if (minecraft != null)
            {
                switchThirdPersonBack(minecraft);

                try
                {
                    // (Object) null makes args a one-element array holding null. A bare null would
                    // make args itself null, and args.length would then fail.
                    invoke(minecraft, new String[]{"setScreen", "m_91152_"}, (Object) null);
                    return;
                }
                catch (Throwable ignored)
                {
                }
            }
        }
        catch (Throwable ignored)
        {
        }

        // Fallback: close the screen normally.
        closeScreen(screen);
    }

    /**
     * Finds the options object under either field name, then an enum constant whose name contains
     * THIRD_PERSON_BACK. It looks first at any public no-argument getter returning an enum, then
     * at net.minecraft.client.CameraType by name. Then it calls the first public one-argument
     * method accepting that constant whose name is setCameraType, m_92186_ or contains camera, or
     * else any declared one-argument method that accepts it. Any step that finds nothing returns
     * quietly.
     */
    private static void switchThirdPersonBack(Object minecraft)
    {
        try
        {
            Object options = null;

            // Tries the names in order and stops at the first that yields a non-null value.
            for (String fieldName : new String[]{"f_91066_", "options"})
            {
                try
                {
                    options = findField(minecraft.getClass(), fieldName).get(minecraft);

                    if (options != null)
                    {
                        break;
                    }
                }
                catch (Throwable ignored)
                {
                }
            }

            if (options == null)
            {
                return;
            }

            Class<?> enumClass = null;
            Object target = null;

            for (Method getter : options.getClass().getMethods())
            {
                if (getter.getParameterCount() == 0 && getter.getReturnType().isEnum())
                {
                    Object[] constants = getter.getReturnType().getEnumConstants();

                    if (constants == null)
                    {
                        continue;
                    }

                    for (Object constant : constants)
                    {
                        if (String.valueOf(constant).contains("THIRD_PERSON_BACK"))
                        {
                            enumClass = getter.getReturnType();
                            target = constant;
                            break;
                        }
                    }
                }

                if (target != null)
                {
                    break;
                }
            }

            if (enumClass == null || target == null)
            {
                try
                {
                    Class<?> vanilla = Class.forName("net.minecraft.client.CameraType");

                    for (Object constant : vanilla.getEnumConstants())
                    {
                        if (String.valueOf(constant).contains("THIRD_PERSON_BACK"))
                        {
                            target = constant;
                            break;
                        }
                    }
                }
                catch (Throwable ignored)
                {
                }
            }

            if (target == null)
            {
                return;
            }

            for (Method method : options.getClass().getMethods())
            {
                if (method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(target.getClass()))
                {
                    String name = method.getName();

                    if (name.equals("setCameraType") || name.equals("m_92186_")
                            || name.toLowerCase().contains("camera"))
                    {
                        method.setAccessible(true);
                        method.invoke(options, target);
                        return;
                    }
                }
            }

            // Last resort: methods declared on the options class itself, non-public ones included,
            // with no name check.
            for (Method method : options.getClass().getDeclaredMethods())
            {
                if (method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(target.getClass()))
                {
                    method.setAccessible(true);
                    method.invoke(options, target);
                    return;
                }
            }
        }
        catch (Throwable ignored)
        {
        }
    }

    private static void renderPreview(Object screen, Object graphics,
                                      int x, int y, int size, float yaw, float pitch)
    {
        try
        {
            if (renderPreviewMethod == null)
            {
                renderPreviewMethod = EditorV240.class.getDeclaredMethod(
                        "renderPlayerPreview", Object.class, int.class, int.class,
                        int.class, float.class, float.class);
                renderPreviewMethod.setAccessible(true);
            }

            renderPreviewMethod.invoke(null, graphics, x, y, size, yaw, pitch);
        }
        catch (Throwable e)
        {
            state(screen).status = "プレビュー描画失敗: " + shortError(e);
            System.err.println("[CosmerRio] preview render failed: " + shortError(e));
        }
    }

    /**
     * Reads the screen's UUID field named owner, searching superclasses; a missing field throws.
     */
    private static UUID owner(Object screen) throws Exception
    {
        return (UUID) findField(screen.getClass(), "owner").get(screen);
    }

    private static int width(Object screen)
    {
        return intField(screen, "f_96543_", "width");
    }

    private static int height(Object screen)
    {
        return intField(screen, "f_96544_", "height");
    }

    /**
     * Tries each name in order and returns the first readable int, or 0 if none can be read.
     */
    private static int intField(Object screen, String... names)
    {
        for (String name : names)
        {
            try
            {
                return findField(screen.getClass(), name).getInt(screen);
            }
            catch (Throwable ignored)
            {
            }
        }

        return 0;
    }

    /**
     * Walks from the given class up through its superclasses and returns the first declared field
     * with that name, made accessible. Throws NoSuchFieldException if no class has it.
     */
    private static Field findField(Class<?> type, String name) throws Exception
    {
        Class<?> current = type;

        while (current != null)
        {
            try
            {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            }
            catch (NoSuchFieldException ignored)
            {
                current = current.getSuperclass();
            }
        }

        throw new NoSuchFieldException(name);
    }

    private static void setScreenDragging(Object screen, boolean value)
    {
        try
        {
            findField(screen.getClass(), "f_96542_").setBoolean(screen, value);
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Runs the screen's close hook, then clears the current screen. Each step is guarded on its
     * own, so a failure in the first still lets the second run.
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
            Object minecraft = findField(screen.getClass(), "f_96541_").get(screen);

            if (minecraft != null)
            {
                invoke(minecraft, new String[]{"setScreen", "m_91152_"}, (Object) null);
            }
        }
        catch (Throwable ignored)
        {
        }
    }

    private static Object invokeResult(Object target, String[] names, Object... args) throws Exception
    {
        return method(target.getClass(), names, args).invoke(target, args);
    }

    /**
     * Finds a matching method with method() and calls it, discarding the result.
     */
    private static void invoke(Object target, String[] names, Object... args) throws Exception
    {
        method(target.getClass(), names, args).invoke(target, args);
    }

    /**
     * Searches declared methods from the given class up through its superclasses. It returns the
     * first method whose name is one of names, whose parameter count equals args.length, and whose
     * parameters accept each non-null argument after boxing. A null argument matches any parameter
     * type.
     */
    private static Method method(Class<?> type, String[] names, Object[] args) throws Exception
    {
        Class<?> current = type;

        while (current != null)
        {
            for (Method method : current.getDeclaredMethods())
            {
                boolean match = false;

                for (String name : names)
                {
                    if (method.getName().equals(name))
                    {
                        match = true;
                        break;
                    }
                }

                if (!match || method.getParameterCount() != args.length)
                {
                    continue;
                }

                Class<?>[] parameters = method.getParameterTypes();
                boolean ok = true;

                for (int i = 0; i < parameters.length; ++i)
                {
                    if (args[i] != null && !box(parameters[i]).isInstance(args[i]))
                    {
                        ok = false;
                        break;
                    }
                }

                if (ok)
                {
                    method.setAccessible(true);
                    return method;
                }
            }

            current = current.getSuperclass();
        }

        throw new NoSuchMethodException(Arrays.toString(names));
    }

    /**
     * Maps a primitive type to its wrapper so isInstance can test boxed arguments, e.g. an int
     * parameter against an Integer argument. Reference types come back unchanged.
     */
    private static Class<?> box(Class<?> type)
    {
        if (!type.isPrimitive())
        {
            return type;
        }

        if (type == int.class)
        {
            return Integer.class;
        }

        if (type == float.class)
        {
            return Float.class;
        }

        if (type == double.class)
        {
            return Double.class;
        }

        if (type == boolean.class)
        {
            return Boolean.class;
        }

        if (type == long.class)
        {
            return Long.class;
        }

        if (type == char.class)
        {
            return Character.class;
        }

        if (type == short.class)
        {
            return Short.class;
        }

        if (type == byte.class)
        {
            return Byte.class;
        }

        return type;
    }

    /**
     * Creates the State lazily on first use for a screen, so every entry point works even if
     * onInit never ran.
     */
    private static State state(Object screen)
    {
        return states.computeIfAbsent(screen, ignored -> new State());
    }

    /**
     * Seeds the working colour from the selected slot. -1 means no custom colour and gives
     * 0xFFFF4040; any other value is made opaque if its alpha is 0. Any failure also gives
     * 0xFFFF4040.
     */
    private static int initialColor(EditorV240.Profile profile, State state)
    {
        try
        {
            int color = selectedSlot(profile, state).color;
            return color == -1 ? 0xFFFF4040 : forceAlpha(color);
        }
        catch (Throwable ignored)
        {
            return 0xFFFF4040;
        }
    }

    /**
     * Splits an ARGB int into the picker's four channels. An alpha of 0 is replaced by 1.0, so
     * 0x00123456 leaves the picker opaque rather than invisible.
     */
    private static void setHsv(State state, int argb)
    {
        float[] hsv = rgbToHsv((argb >> 16) & 255, (argb >> 8) & 255, argb & 255);
        state.hue = hsv[0];
        state.saturation = hsv[1];
        state.brightness = hsv[2];
        state.alpha = ((argb >>> 24) & 255) / 255.0F;

        if (state.alpha <= 0.0F)
        {
            state.alpha = 1.0F;
        }
    }

    /**
     * HSV to ARGB: the hue is wrapped into [0,1) and split into six sextants, and saturation and
     * value are clamped. Example: hue 0.5, s 1, v 1, alpha 1 gives sextant 3 with r 0, g 1, b 1,
     * i.e. 0xFF00FFFF. Each channel is rounded and clamped to 0-255 before packing.
     */
    private static int hsv(float hue, float sat, float val, float alpha)
    {
        // Removes the integer part, so hue 1.0 equals hue 0.0 and −0.25 becomes 0.75.
        float h = hue - (float) Math.floor(hue);
        float s = clamp(sat, 0.0F, 1.0F);
        float v = clamp(val, 0.0F, 1.0F);
        int i = (int) Math.floor(h * 6.0F);
        float f = h * 6.0F - i;
        float p = v * (1.0F - s);
        float q = v * (1.0F - f * s);
        float t = v * (1.0F - (1.0F - f) * s);
        float r;
        float g;
        float b;

        switch (Math.floorMod(i, 6))
        {
            case 0 -> {
                r = v;
                g = t;
                b = p;
            }
            case 1 -> {
                r = q;
                g = v;
                b = p;
            }
            case 2 -> {
                r = p;
                g = v;
                b = t;
            }
            case 3 -> {
                r = p;
                g = q;
                b = v;
            }
            case 4 -> {
                r = t;
                g = p;
                b = v;
            }
            default -> {
                r = v;
                g = p;
                b = q;
            }
        }

        return clamp(Math.round(alpha * 255.0F), 0, 255) << 24
                | clamp(Math.round(r * 255.0F), 0, 255) << 16
                | clamp(Math.round(g * 255.0F), 0, 255) << 8
                | clamp(Math.round(b * 255.0F), 0, 255);
    }

    /**
     * Returns {hue, saturation, value}, each in 0..1. Grey (delta 0) gets hue 0, and black gets
     * saturation 0, which avoids dividing by zero.
     */
    private static float[] rgbToHsv(int ri, int gi, int bi)
    {
        float r = ri / 255.0F;
        float g = gi / 255.0F;
        float b = bi / 255.0F;
        float max = Math.max(r, Math.max(g, b));
        float delta = max - Math.min(r, Math.min(g, b));
        float hue;

        if (delta == 0.0F)
        {
            hue = 0.0F;
        }
        else if (max == r)
        {
            // Java's % keeps the sign, so this can be negative. For r 255, g 0, b 128 it gives
            // −0.502 here, −0.084 after the /6, and 0.916 after the correction below.
            hue = ((g - b) / delta) % 6.0F;
        }
        else if (max == g)
        {
            hue = (b - r) / delta + 2.0F;
        }
        else
        {
            hue = (r - g) / delta + 4.0F;
        }

        hue /= 6.0F;

        if (hue < 0.0F)
        {
            hue += 1.0F;
        }

        return new float[]{hue, max == 0.0F ? 0.0F : delta / max, max};
    }

    /**
     * Replaces an alpha byte of 0 with 255 and keeps any other alpha: 0x00FF0000 becomes
     * 0xFFFF0000, while 0x80FF0000 stays as it is.
     */
    private static int forceAlpha(int argb)
    {
        return (argb & 16777215) | (((argb >>> 24) == 0 ? 255 : (argb >>> 24)) << 24);
    }

    /**
     * Integer Bresenham line over the 16×16 grid, plotting both ends and skipping points outside
     * the grid. Example: (0,0) to (3,1) plots (0,0), (1,0), (2,1), (3,1).
     */
    private static void line(int[] pixels, int x0, int y0, int x1, int y1, int color)
    {
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;

        while (true)
        {
            if (x0 >= 0 && x0 < 16 && y0 >= 0 && y0 < 16)
            {
                pixels[y0 * 16 + x0] = color;
            }

            if (x0 == x1 && y0 == y1)
            {
                break;
            }

            int e2 = 2 * error;

            // Either step or both can happen in one pass; both together make a diagonal move.
            if (e2 >= dy)
            {
                error += dy;
                x0 += sx;
            }

            if (e2 <= dx)
            {
                error += dx;
                y0 += sy;
            }
        }
    }

    /**
     * Breadth-first, four-way fill of the region whose pixels exactly equal the start pixel's ARGB
     * value. A cell can be queued more than once; the colour check on removal skips cells already
     * filled.
     */
    private static void flood(int[] pixels, int x, int y, int color)
    {
        int target = pixels[y * 16 + x];

        // Without this early return, recolouring to the same value would keep matching target and
        // re-queue cells forever.
        if (target == color)
        {
            return;
        }

        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(y * 16 + x);

        while (!queue.isEmpty())
        {
            int index = queue.removeFirst();

            if (pixels[index] != target)
            {
                continue;
            }

            pixels[index] = color;
            int px = index % 16;
            int py = index / 16;

            if (px > 0)
            {
                queue.add(index - 1);
            }

            if (px < 15)
            {
                queue.add(index + 1);
            }

            if (py > 0)
            {
                queue.add(index - 16);
            }

            if (py < 15)
            {
                queue.add(index + 16);
            }
        }
    }

    /**
     * floorMod maps any stored index, negative ones included, onto the 10 labels; −1 gives the
     * last.
     */
    private static String anchor(int index)
    {
        String[] names = {"元位置", "頭", "胴体", "背中", "右腕", "左腕", "右脚", "左脚", "足元", "前方"};
        return names[Math.floorMod(index, names.length)];
    }

    /**
     * Same wrapping, over 8 labels.
     */
    private static String canvasAnchor(int index)
    {
        String[] names = {"体前", "体後", "顔前", "頭後", "左側", "右側", "前方浮遊", "後方浮遊"};
        return names[Math.floorMod(index, names.length)];
    }

    private static String modeName(State state)
    {
        return new String[]{"移動", "回転", "サイズ"}[clamp(state.mode, 0, 2)];
    }

    private static String axisName(State state)
    {
        return "XYZ".substring(clamp(state.axis, 0, 2), clamp(state.axis, 0, 2) + 1);
    }

    /**
     * Values within 0.005 of zero are printed as 0.00, so -0.001 does not show as -0.00.
     */
    private static String format(float value)
    {
        if (Math.abs(value) < 0.005F)
        {
            value = 0.0F;
        }

        return String.format("%.2f", value);
    }

    /**
     * Keeps a size away from zero while keeping its sign: 0.004 becomes 0.01, −0.004 becomes
     * −0.01, and −0.0 passes the non-negative test and becomes 0.01. Other values are clamped to
     * ±20.
     */
    private static float nz(float value)
    {
        if (value >= 0.0F && value < 0.01F)
        {
            return 0.01F;
        }

        if (value < 0.0F && value > -0.01F)
        {
            return -0.01F;
        }

        return clamp(value, -20.0F, 20.0F);
    }

    /**
     * Half-open box: the right and bottom edges are excluded, so buttons that touch edge to edge
     * never both claim a point.
     */
    private static boolean inside(double px, double py, int x, int y, int width, int height)
    {
        return px >= x && px < x + width && py >= y && py < y + height;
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
     * Shifts by whole ranges until the value lies in [min, max). With −180..180, 190 becomes −170
     * and 180 becomes −180.
     */
    private static float wrap(float value, float min, float max)
    {
        float range = max - min;

        while (value < min)
        {
            value += range;
        }

        while (value >= max)
        {
            value -= range;
        }

        return value;
    }

    /**
     * Walks to the deepest cause, so an InvocationTargetException from a reflective call reports
     * the underlying exception's class and message. A null message adds nothing after the class
     * name.
     */
    private static String shortError(Throwable original)
    {
        Throwable error = original;

        while (error.getCause() != null)
        {
            error = error.getCause();
        }

        String message = error.getMessage();
        return error.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    /**
     * Maps between raw screen pixels and the virtual space: vx/vy remove the origin and divide by
     * the scale, and ax/ay multiply back and round. With scale 0.5 and ox 100, raw 150 gives vx
     * 100, and ax(100) gives 150 again.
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

        double vx(double raw)
        {
            return (raw - ox) / scale;
        }

        double vy(double raw)
        {
            return (raw - oy) / scale;
        }

        int ax(double virtual)
        {
            return (int) Math.round(ox + virtual * scale);
        }

        int ay(double virtual)
        {
            return (int) Math.round(oy + virtual * scale);
        }
    }

    /**
     * One clickable rectangle in virtual units with the action it runs, created by button() during
     * every frame.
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
            return EditorV252.inside(px, py, x, y, w, h);
        }
    }

    /**
     * Per-screen editor state: selection, tool, drag flags and the working colour, plus transient
     * data such as the last Layout and the hit list. It lives until the screen closes.
     */
    private static final class State
    {
        /**
         * 0 transform, 1 paint, 2 colour, 3 presets; any other value shows settings.
         */
        int tab = 0;
        boolean targetCanvas = false;
        boolean armorSelection = true;
        int armorSet = 0;
        int armorPart = 3;
        int handSet = 0;
        int handSide = 0;
        int canvasIndex = 0;
        int tool = 0;
        /**
         * mode is 0 move, 1 rotate, 2 size; axis is 0 X, 1 Y, 2 Z. applyDrag() reads both.
         */
        int mode = 0;
        int axis = 0;
        boolean snap = false;
        boolean leftDrag = false;
        boolean rightDrag = false;
        boolean painting = false;
        /**
         * 0 means no picker drag, 1 the saturation/brightness square, 2 the hue bar, 3 the alpha
         * bar.
         */
        int colorDrag = 0;
        /**
         * Last painted cell of the current stroke. −1 means none, so the next paint sets one cell
         * instead of drawing a line.
         */
        int lastCellX = -1;
        int lastCellY = -1;
        /**
         * Raw pointer position last seen, used as the reference for drag deltas.
         */
        double lastRawX;
        double lastRawY;
        /**
         * Far outside the panel, so nothing shows as hovered before the first render sets real
         * values.
         */
        double hoverX = -10000.0;
        double hoverY = -10000.0;
        float yaw = 25.0F;
        float pitch = 5.0F;
        int color = 0xFFFF4040;
        /**
         * MIN_VALUE means nothing has been copied. −1 is a valid copy meaning the original
         * texture.
         */
        int copiedColor = Integer.MIN_VALUE;
        float hue;
        float saturation;
        float brightness;
        float alpha = 1.0F;
        EditorV240.SlotData copiedSlot;
        EditorV240.CanvasData copiedCanvas;
        String presetName = "";
        /**
         * Index into the full preset name list, not into the current page.
         */
        int presetIndex = 0;
        int presetPage = 0;
        String status = "";
        /**
         * Layout from the last render, reused by mouse events.
         */
        Layout layout;
        /**
         * Cleared and refilled by every render; mouse clicks test against it.
         */
        final List<Hit> hits = new ArrayList<>();
    }
}
