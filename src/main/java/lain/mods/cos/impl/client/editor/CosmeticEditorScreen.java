/*
 * Provides a cosmetic editor screen with three panels: per-slot transforms, pixel painting on
 * canvases, and named presets. All edits go to one CosmeticEditorData loaded for the owner's UUID.
 * Each render method draws its panel relative to panelX/panelY, and a matching click method tests
 * the same rectangles, so both must change together. Edits that alter what is shown call markDirty
 * and then CosmeticEditorRuntime.syncLocal for the owner, while UI-only selections just mark the
 * data dirty. The inherited screen callbacks hand this screen to EditorV258.
 */
package lain.mods.cos.impl.client.editor;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

public final class CosmeticEditorScreen extends Screen {

    /**
     * Identifies whose editor data is loaded and synced; fixed for the life of the screen.
     */
    private final UUID owner;
    private CosmeticEditorData data;
    /**
     * Compared by tab() to pick the highlighted colour for a tab header.
     */
    private int tab;
    /**
     * Top-left origin that every panel's drawing and hit-testing is offset from.
     */
    private int panelX;
    private int panelY;
    /**
     * Text used for save and rename; choosing a list entry overwrites it with that entry's name.
     */
    private String presetName = "MyPreset";
    /**
     * Absolute index into presetNames(), not an index within the current page.
     */
    private int presetIndex;
    /**
     * Zero-based page of eight preset entries; the first shown entry is presetPage * 8.
     */
    private int presetPage;
    /**
     * Clipboard for the paste button; stays null until the first copy, and paste does nothing
     * while it is null.
     */
    private CosmeticEditorData.Transform copied;
    /**
     * Message line set by actions such as copy, paste and the preset operations.
     */
    private String status = "";

    /**
     * Labels indexed by slot number, so SLOT_COUNT may not exceed these 22 entries or
     * renderTransform would index past the end.
     */
    private static final String[] SLOT_NAMES = {"足1","脚1","胴1","頭1","足2","脚2","胴2","頭2","足3","脚3","胴3","頭3","足4","脚4","胴4","頭4","主1","副1","主2","副2","主3","副3"};
    /**
     * Labels chosen by a transform's anchor value through floorMod, so out-of-range or negative
     * values still pick a label.
     */
    private static final String[] ANCHORS = {"元位置","頭","胴体","背中","右腕","左腕","右脚","左脚","足元","前方"};
    private static final String[] CANVAS_ANCHORS = {"体前","体後","顔前","頭後","左側","右側","前方浮遊","後方浮遊"};
    /**
     * Order matters: a tool's index is stored in selectedTool, and clickPaint treats index 1 as
     * the colour picker.
     */
    private static final String[] TOOLS = {"ペン","スポイト","塗りつぶし","消しゴム"};

    public CosmeticEditorScreen(final UUID owner) {
        super(Component.m_237113_("装飾エディター"));
        this.owner = owner;
        // Loads the editable state once at construction; every later edit mutates this object in
        // place.
        this.data = CosmeticEditorData.local(owner);
    }

    /**
     * Lays the slots out eleven per row in 40-pixel columns and 21-pixel rows; slot 13 lands in
     * column 2 of row 1 at (px + 92, py + 79). The nine value rows start at py + 105 and step by
     * 23, the same spacing clickTransform uses.
     */
    private void renderTransform(final GuiGraphics g, final int mx, final int my) {
        int px = panelX, py = panelY;
        for (int i = 0; i < CosmeticEditorData.SLOT_COUNT; i++) {
            int x = px + 12 + (i % 11) * 40;
            int y = py + 58 + (i / 11) * 21;
            boolean selected = data.selectedSlot == i;
            box(g, x, y, 38, 18, selected ? 0xFF4D78B8 : 0xFF303845, mx, my);
            text(g, SLOT_NAMES[i], x + 4, y + 5, selected ? 0xFFFFFFFF : 0xFFD6DCE8);
        }
        // Only the selected slot's transform is shown and edited.
        CosmeticEditorData.Transform tr = data.transforms[data.selectedSlot];
        int y = py + 105;
        text(g, "選択: " + SLOT_NAMES[data.selectedSlot], px + 14, y - 14, 0xFFFFE59A);
        row(g, "位置 X", tr.x, 0, px + 14, y, mx, my); y += 23;
        row(g, "位置 Y", tr.y, 1, px + 14, y, mx, my); y += 23;
        row(g, "位置 Z", tr.z, 2, px + 14, y, mx, my); y += 23;
        row(g, "向き X", tr.rx, 3, px + 14, y, mx, my); y += 23;
        row(g, "向き Y", tr.ry, 4, px + 14, y, mx, my); y += 23;
        row(g, "向き Z", tr.rz, 5, px + 14, y, mx, my); y += 23;
        row(g, "サイズ X", tr.sx, 6, px + 14, y, mx, my); y += 23;
        row(g, "サイズ Y", tr.sy, 7, px + 14, y, mx, my); y += 23;
        row(g, "サイズ Z", tr.sz, 8, px + 14, y, mx, my);

        button(g, px + 285, py + 106, 145, 20, "基準: " + ANCHORS[Math.floorMod(tr.anchor, ANCHORS.length)], mx, my);
        button(g, px + 285, py + 132, 70, 20, tr.visible ? "表示 ON" : "表示 OFF", mx, my);
        button(g, px + 360, py + 132, 70, 20, "リセット", mx, my);
        button(g, px + 285, py + 158, 70, 20, "コピー", mx, my);
        button(g, px + 360, py + 158, 70, 20, "貼付", mx, my);
        button(g, px + 285, py + 184, 145, 20, "全軸サイズ -", mx, my);
        button(g, px + 285, py + 210, 145, 20, "全軸サイズ +", mx, my);
        text(g, "数値はボタンで変更。Shiftで細かく、Ctrlで大きく変更", px + 285, py + 240, 0xFFAAB2C2);
        renderPreview(g, px + 520, py + 245, mx, my);
    }

    /**
     * Draws the minus button at x + 78, the value box from x + 106 to x + 176 and the plus button
     * at x + 180. With x = px + 14 these are the px + 92 and px + 194 hit boxes in clickTransform.
     */
    private void row(final GuiGraphics g, final String l, final float v, final int i, final int x, final int y, final int mx, final int my) {
        text(g, l, x, y + 6, 0xFFE8ECF4);
        button(g, x + 78, y, 24, 19, "−", mx, my);
        g.m_280509_(x + 106, y, x + 176, y + 19, 0xFF202631);
        text(g, format(v), x + 113, y + 6, 0xFFFFFFFF);
        button(g, x + 180, y, 24, 19, "+", mx, my);
    }

    /**
     * Draws each pixel as a 13-pixel square on a 14-pixel pitch, leaving a one-pixel gap. Pixels
     * are stored row-major at y * CANVAS_SIZE + x, and a stored 0 is drawn in the background
     * colour.
     */
    private void renderPaint(final GuiGraphics g, final int mx, final int my) {
        int px = panelX, py = panelY, gx = px + 16, gy = py + 70, cell = 14;
        CosmeticEditorData.Canvas c = data.canvases[data.selectedCanvas];
        for (int y = 0; y < CosmeticEditorData.CANVAS_SIZE; y++) for (int x = 0; x < CosmeticEditorData.CANVAS_SIZE; x++) {
            int col = c.pixels[y * CosmeticEditorData.CANVAS_SIZE + x];
            int sx = gx + x * cell, sy = gy + y * cell;
            g.m_280509_(sx, sy, sx + cell - 1, sy + cell - 1, col == 0 ? 0xFF252A34 : col);
            // Hover is marked by a thin white bar along the top edge of the cell under the mouse.
            if (inside(mx, my, sx, sy, cell - 1, cell - 1)) g.m_280509_(sx, sy, sx + cell - 1, sy + 1, 0xFFFFFFFF);
        }
        text(g, "キャンバス " + (data.selectedCanvas + 1), gx, gy - 14, 0xFFFFE59A);

        int px2 = px + 260, py2 = py + 72;
        text(g, "カラーパレット", px2, py2 - 14, 0xFFE8ECF4);
        // The 16 palette swatches sit in a 4 by 4 grid on a 28-pixel pitch; the selected one gets
        // white bars above and below.
        for (int i = 0; i < 16; i++) {
            int x = px2 + (i % 4) * 28, y = py2 + (i / 4) * 28;
            g.m_280509_(x, y, x + 23, y + 23, CosmeticEditorData.PALETTE[i]);
            if (data.selectedColor == i) {
                g.m_280509_(x - 2, y - 2, x + 25, y, 0xFFFFFFFF);
                g.m_280509_(x - 2, y + 23, x + 25, y + 25, 0xFFFFFFFF);
            }
        }
        int tx = px + 390, ty = py + 72;
        for (int i = 0; i < TOOLS.length; i++) {
            box(g, tx, ty + i * 25, 95, 20, data.selectedTool == i ? 0xFF4D78B8 : 0xFF303845, mx, my);
            text(g, TOOLS[i], tx + 8, ty + 6 + i * 25, 0xFFFFFFFF);
        }
        button(g, tx + 102, ty, 95, 20, "キャンバス切替", mx, my);
        button(g, tx + 102, ty + 25, 95, 20, "全消去", mx, my);
        button(g, tx + 102, ty + 50, 95, 20, c.visible ? "表示 ON" : "表示 OFF", mx, my);
        button(g, tx + 102, ty + 75, 95, 20, "基準: " + CANVAS_ANCHORS[Math.floorMod(c.anchor, CANVAS_ANCHORS.length)], mx, my);
        // Canvas value rows start at py + 190 and step by 23; canvasRow puts minus at tx + 55 and
        // plus at tx + 147, as clickPaint expects.
        int y = py + 190;
        canvasRow(g, "X", c.x, 0, tx, y, mx, my); y += 23;
        canvasRow(g, "Y", c.y, 1, tx, y, mx, my); y += 23;
        canvasRow(g, "Z", c.z, 2, tx, y, mx, my); y += 23;
        canvasRow(g, "回転Y", c.ry, 3, tx, y, mx, my); y += 23;
        canvasRow(g, "大きさ", c.scale, 4, tx, y, mx, my);
        text(g, "クリックで描画。スポイトは色取得、塗りつぶしは連結領域", tx, py + 315, 0xFFAAB2C2);
    }

    /**
     * Narrower twin of row() for the canvas panel, with the label column shortened to 55 pixels.
     */
    private void canvasRow(final GuiGraphics g, final String l, final float v, final int i, final int x, final int y, final int mx, final int my) {
        text(g, l, x, y + 6, 0xFFE8ECF4);
        button(g, x + 55, y, 24, 19, "−", mx, my);
        g.m_280509_(x + 83, y, x + 143, y + 19, 0xFF202631);
        text(g, format(v), x + 88, y + 6, 0xFFFFFFFF);
        button(g, x + 147, y, 24, 19, "+", mx, my);
    }

    /**
     * Shows one page of eight entries from presetNames(). Slots past the end of the list show a
     * grey placeholder, and the highlight compares absolute indices, so it appears only on the
     * page that holds presetIndex.
     */
    private void renderPresets(final GuiGraphics g, final int mx, final int my) {
        int px = panelX, py = panelY;
        final List<String> names = data.presetNames();
        final int start = presetPage * 8;
        text(g, "プリセット名", px + 20, py + 72, 0xFFE8ECF4);
        g.m_280509_(px + 20, py + 88, px + 280, py + 111, 0xFF202631);
        // The trailing underscore acts as a text cursor after the typed name.
        text(g, presetName + "_", px + 28, py + 96, 0xFFFFFFFF);
        text(g, "入力後『保存/上書き』。一覧を選んで読込・削除・名前変更", px + 20, py + 122, 0xFFAAB2C2);
        for (int i = 0; i < 8; i++) {
            final int idx = start + i;
            final String name = idx < names.size() ? names.get(idx) : "—";
            final int oy = py + 145 + i * 22;
            box(g, px + 20, oy, 260, 19, idx == presetIndex ? 0xFF4D78B8 : 0xFF303845, mx, my);
            text(g, name, px + 28, oy + 6, idx < names.size() ? 0xFFFFFFFF : 0xFF777D88);
        }
        button(g, px + 300, py + 88, 135, 22, "保存 / 上書き", mx, my);
        button(g, px + 445, py + 88, 135, 22, "選択を呼び出し", mx, my);
        button(g, px + 300, py + 120, 135, 22, "選択を削除", mx, my);
        button(g, px + 445, py + 120, 135, 22, "入力名へ変更", mx, my);
        button(g, px + 300, py + 152, 65, 22, "前頁", mx, my);
        button(g, px + 370, py + 152, 65, 22, "次頁", mx, my);
        text(g, "保存対象: 装備22枠の位置/向き/サイズ・絵3枚・パレット状態", px + 300, py + 195, 0xFFFFE59A);
        renderPreview(g, px + 500, py + 285, mx, my);
    }

    /**
     * Draws the entity held in f_91074_ at size 55, turned toward the mouse by the offsets from
     * the anchor point. Any throwable is swallowed so a failing preview cannot interrupt the rest
     * of the panel's rendering.
     */
    private void renderPreview(final GuiGraphics g, final int x, final int y, final int mx, final int my) {
        try {
            if (f_96541_ != null && f_96541_.f_91074_ != null) InventoryScreen.m_274545_(g, x, y, 55, x - mx, y - 80 - my, f_96541_.f_91074_);
        } catch (final Throwable ignored) {}
    }

    /**
     * Tests regions in a fixed order and returns true on the first hit. Selecting a slot only
     * marks the data dirty, while value edits go through changed() so the runtime is synced too.
     */
    private boolean clickTransform(final int mx, final int my) {
        int px = panelX, py = panelY;
        for (int i = 0; i < CosmeticEditorData.SLOT_COUNT; i++) if (inside(mx, my, px + 12 + (i % 11) * 40, py + 58 + (i / 11) * 21, 38, 18)) {
            data.selectedSlot = i; data.markDirty(); return true;
        }
        CosmeticEditorData.Transform tr = data.transforms[data.selectedSlot];
        int y = py + 105;
        // Row i of the loop maps to field i in adjustTransform: 0 to 2 are position, 3 to 5
        // rotation and 6 to 8 scale.
        for (int i = 0; i < 9; i++) {
            if (inside(mx, my, px + 92, y, 24, 19)) { adjustTransform(tr, i, -step(i)); changed(); return true; }
            if (inside(mx, my, px + 194, y, 24, 19)) { adjustTransform(tr, i, step(i)); changed(); return true; }
            y += 23;
        }
        if (inside(mx, my, px + 285, py + 106, 145, 20)) { tr.anchor = (tr.anchor + 1) % ANCHORS.length; changed(); return true; }
        if (inside(mx, my, px + 285, py + 132, 70, 20)) { tr.visible = !tr.visible; changed(); return true; }
        if (inside(mx, my, px + 360, py + 132, 70, 20)) { tr.reset(); changed(); return true; }
        // Copying changes no stored state, so it neither marks dirty nor syncs.
        if (inside(mx, my, px + 285, py + 158, 70, 20)) { copied = tr.copy(); status = "変形設定をコピーしました"; return true; }
        if (inside(mx, my, px + 360, py + 158, 70, 20) && copied != null) { copyInto(copied, tr); changed(); status = "貼り付けました"; return true; }
        // Shrinks all three axes by 0.1 but floors each at 0.05, so a scale of 0.1 becomes 0.05
        // rather than 0; growing has no upper limit.
        if (inside(mx, my, px + 285, py + 184, 145, 20)) { tr.sx = Math.max(0.05F, tr.sx - 0.1F); tr.sy = Math.max(0.05F, tr.sy - 0.1F); tr.sz = Math.max(0.05F, tr.sz - 0.1F); changed(); return true; }
        if (inside(mx, my, px + 285, py + 210, 145, 20)) { tr.sx += 0.1F; tr.sy += 0.1F; tr.sz += 0.1F; changed(); return true; }
        return false;
    }

    /**
     * The canvas hit area is a fixed 224-pixel square, which is 16 cells of 14 pixels.
     */
    private boolean clickPaint(final int mx, final int my) {
        int px = panelX, py = panelY, gx = px + 16, gy = py + 70, cell = 14;
        if (inside(mx, my, gx, gy, 224, 224)) {
            // Integer division maps the mouse to a cell; a click 30 pixels right of gx falls in
            // column 2.
            int x = (mx - gx) / cell, y = (my - gy) / cell;
            int argb = CosmeticEditorData.PALETTE[data.selectedColor];
            // The chosen tool is passed through, so paint() decides whether this draws, fills,
            // erases or picks.
            data.paint(data.selectedCanvas, x, y, argb, data.selectedTool);
            // The eyedropper only picks a colour, so there is nothing to sync
            if (data.selectedTool == 1) status = "色を取得しました"; else sync();
            return true;
        }
        int px2 = px + 260, py2 = py + 72;
        for (int i = 0; i < 16; i++) if (inside(mx, my, px2 + (i % 4) * 28, py2 + (i / 4) * 28, 24, 24)) {
            data.selectedColor = i; data.markDirty(); return true;
        }
        int tx = px + 390, ty = py + 72;
        for (int i = 0; i < 4; i++) if (inside(mx, my, tx, ty + i * 25, 95, 20)) { data.selectedTool = i; data.markDirty(); return true; }
        CosmeticEditorData.Canvas c = data.canvases[data.selectedCanvas];
        // Switching canvas wraps around to 0 after the last one.
        if (inside(mx, my, tx + 102, ty, 95, 20)) { data.selectedCanvas = (data.selectedCanvas + 1) % CosmeticEditorData.CANVAS_COUNT; data.markDirty(); return true; }
        if (inside(mx, my, tx + 102, ty + 25, 95, 20)) { data.clearCanvas(data.selectedCanvas); sync(); return true; }
        if (inside(mx, my, tx + 102, ty + 50, 95, 20)) { c.visible = !c.visible; changed(); return true; }
        if (inside(mx, my, tx + 102, ty + 75, 95, 20)) { c.anchor = (c.anchor + 1) % CANVAS_ANCHORS.length; changed(); return true; }
        int y = py + 190;
        // Row i maps to adjustCanvas field i; canvasStep gives 5 for rotation (field 3) and 0.05
        // for the others.
        for (int i = 0; i < 5; i++) {
            if (inside(mx, my, tx + 55, y, 24, 19)) { adjustCanvas(c, i, -canvasStep(i)); changed(); return true; }
            if (inside(mx, my, tx + 147, y, 24, 19)) { adjustCanvas(c, i, canvasStep(i)); changed(); return true; }
            y += 23;
        }
        return false;
    }

    /**
     * The name box only sets a status message when clicked. List clicks count only for existing
     * entries and copy the entry's name into presetName, so a later save overwrites that preset.
     */
    private boolean clickPreset(final int mx, final int my) {
        int px = panelX, py = panelY;
        final List<String> names = data.presetNames();
        final int start = presetPage * 8;
        if (inside(mx, my, px + 20, py + 88, 260, 23)) {
            status = "プリセット名を入力中";
            return true;
        }
        for (int i = 0; i < 8; i++) {
            final int idx = start + i;
            if (idx < names.size() && inside(mx, my, px + 20, py + 145 + i * 22, 260, 19)) {
                presetIndex = idx;
                presetName = names.get(idx);
                return true;
            }
        }
        if (inside(mx, my, px + 300, py + 88, 135, 22)) {
            status = data.savePreset(presetName) ? "保存しました" : "保存できませんでした";
            return true;
        }
        if (inside(mx, my, px + 445, py + 88, 135, 22)) {
            // Load, delete and rename each check presetIndex against the current list size, so an
            // index beyond the list leaves the data unchanged.
            if (presetIndex < names.size()) {
                status = data.loadPreset(names.get(presetIndex)) ? "呼び出しました" : "呼び出せませんでした";
                sync();
            }
            return true;
        }
        if (inside(mx, my, px + 300, py + 120, 135, 22)) {
            if (presetIndex < names.size()) {
                data.deletePreset(names.get(presetIndex));
                status = "削除しました";
            }
            return true;
        }
        if (inside(mx, my, px + 445, py + 120, 135, 22)) {
            if (presetIndex < names.size()) {
                data.renamePreset(names.get(presetIndex), presetName);
                status = "名前を変更しました";
            }
            return true;
        }
        if (inside(mx, my, px + 300, py + 152, 65, 22)) {
            // The previous page stops at 0. The next page has no upper bound; pages past the list
            // show only placeholders and ignore list clicks.
            presetPage = Math.max(0, presetPage - 1);
            return true;
        }
        if (inside(mx, my, px + 370, py + 152, 65, 22)) {
            presetPage++;
            return true;
        }
        return false;
    }

    /**
     * Marks the data dirty and then pushes it through the runtime for this owner.
     */
    private void changed() { data.markDirty(); sync(); }
    private void sync() { CosmeticEditorRuntime.syncLocal(owner); }

    // Positions and scales move by 0.05, rotations by 5 degrees; Shift refines, Ctrl coarsens
    private float step(final int field) {
        // With both keys held the factors cancel: a rotation step is 5 * 0.2 * 5 = 5. Shift alone
        // turns a 0.05 position step into 0.01.
        boolean shiftDown = isShiftDown();
        boolean controlDown = isControlDown();
        float base = field < 3 ? 0.05F : field < 6 ? 5F : 0.05F;
        if (shiftDown) base *= 0.2F;
        if (controlDown) base *= 5F;
        return base;
    }

    /**
     * Canvas steps ignore Shift and Ctrl.
     */
    private float canvasStep(final int field) { return field == 3 ? 5F : 0.05F; }

    /**
     * Any throwable from the key query counts as not held, so step() falls back to the unmodified
     * size.
     */
    private boolean isShiftDown() {
        try {
            return Screen.m_96638_();
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Same fallback as isShiftDown, for the Ctrl factor.
     */
    private boolean isControlDown() {
        try {
            return Screen.m_96637_();
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Position and rotation fields are unbounded, scale fields are floored at 0.05, and an unknown
     * field index changes nothing.
     */
    private static void adjustTransform(final CosmeticEditorData.Transform t, final int f, final float s) {
        switch (f) {
            case 0 -> t.x += s; case 1 -> t.y += s; case 2 -> t.z += s;
            case 3 -> t.rx += s; case 4 -> t.ry += s; case 5 -> t.rz += s;
            case 6 -> t.sx = Math.max(0.05F, t.sx + s); case 7 -> t.sy = Math.max(0.05F, t.sy + s); case 8 -> t.sz = Math.max(0.05F, t.sz + s);
        }
    }

    /**
     * Only scale (field 4) is clamped at 0.05; out-of-range indices are ignored.
     */
    private static void adjustCanvas(final CosmeticEditorData.Canvas c, final int f, final float s) {
        switch (f) { case 0 -> c.x += s; case 1 -> c.y += s; case 2 -> c.z += s; case 3 -> c.ry += s; case 4 -> c.scale = Math.max(0.05F, c.scale + s); }
    }

    /**
     * Writes a's values into the existing object b, so the transform array keeps the same
     * instance.
     */
    private static void copyInto(final CosmeticEditorData.Transform a, final CosmeticEditorData.Transform b) { b.anchor = a.anchor; b.x = a.x; b.y = a.y; b.z = a.z; b.rx = a.rx; b.ry = a.ry; b.rz = a.rz; b.sx = a.sx; b.sy = a.sy; b.sz = a.sz; b.visible = a.visible; }

    private void tab(final GuiGraphics g, final int x, final int y, final int w, final String s, final int index) { g.m_280509_(x, y, x + w, y + 20, tab == index ? 0xFF4D78B8 : 0xFF303845); text(g, s, x + 10, y + 6, 0xFFFFFFFF); }
    private void button(final GuiGraphics g, final int x, final int y, final int w, final int h, final String s, final int mx, final int my) { box(g, x, y, w, h, 0xFF303845, mx, my); text(g, s, x + 7, y + 6, 0xFFFFFFFF); }
    /**
     * Fills from (x, y) to (x + w, y + h), lightened while the mouse is inside that box.
     */
    private void box(final GuiGraphics g, final int x, final int y, final int w, final int h, final int c, final int mx, final int my) { g.m_280509_(x, y, x + w, y + h, inside(mx, my, x, y, w, h) ? lighten(c) : c); }
    // Raises each RGB channel by 25 (capped at 255), keeping alpha
    private static int lighten(final int c) { return (c >>> 24 << 24) | (Math.min(255, ((c >> 16) & 255) + 25) << 16) | (Math.min(255, ((c >> 8) & 255) + 25) << 8) | Math.min(255, (c & 255) + 25); }
    /**
     * Null or empty strings draw nothing; text is drawn without shadow.
     */
    private void text(final GuiGraphics g, final String s, final int x, final int y, final int c) { if (s != null && !s.isEmpty()) g.m_280614_(f_96547_, Component.m_237113_(s), x, y, c, false); }
    /**
     * Half-open bounds: a point exactly at bx + w or by + h is outside, so neighbouring boxes
     * never both match.
     */
    private static boolean inside(final int x, final int y, final int bx, final int by, final int w, final int h) { return x >= bx && y >= by && x < bx + w && y < by + h; }
    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the user's locale, always with two
     * decimals.
     */
    private static String format(final float f) { return String.format(Locale.ROOT, "%.2f", f); }

    // Screen callbacks are handled by EditorV258
    @Override protected void m_7856_() { EditorV258.onInit(this); }
/**
 * Render, mouse and key callbacks pass this screen and their raw arguments on, returning
 * EditorV258's answer as the handled flag.
 */
public void m_88315_(GuiGraphics g,int mx,int my,float pt){ EditorV258.render(this,g,mx,my,pt); }
public boolean m_6375_(double x,double y,int b){ return EditorV258.mouseClicked(this,x,y,b); }
public boolean m_7979_(double mx,double my,int b,double dx,double dy){ return EditorV258.mouseDragged(this,mx,my,b,dx,dy); }
public boolean m_6348_(double mx,double my,int b){ return EditorV258.mouseReleased(this,mx,my,b); }
public void m_94757_(double mx,double my){ EditorV258.mouseMoved(this,mx,my); }
public boolean m_7933_(int k,int s,int m){ return EditorV258.keyPressed(this,k,s,m); }
public boolean m_5534_(char c,int m){ return EditorV258.charTyped(this,c,m); }
    /**
     * Closing is also delegated, so whatever happens to the data on close is decided there.
     */
    @Override public void m_7379_() { EditorV258.onClose(this); }
    /**
     * Answers a constant false for this inherited boolean query.
     */
    @Override public boolean m_7043_() { return false; }
}
