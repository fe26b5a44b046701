package lain.mods.cos.impl.client.editor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Cosmetic editor screen logic, per-player profile persistence and render hooks.
 */
public final class EditorV240 {
    /** Armor sets per profile; 22 legacy slots plus 26 extra slots make up SLOT_CAPACITY. */
    public static final int MAX_ARMOR_SETS = 8;
    /**
     * Upper bound for handSets; three sets live in slots 16 to 21 and five more start at slot 38,
     * so at eight sets handIndex reaches exactly slot 47.
     */
    public static final int MAX_HAND_SETS = 8;
    /**
     * Size of Profile.slots and the number of slot.N entries written and read; armorIndex and
     * handIndex map every set up to the maxima into 0..47 without overlap (armor 0-15 and 22-37,
     * hands 16-21 and 38-47).
     */
    public static final int SLOT_CAPACITY = 48;
    /**
     * Cap on decompressed bytes accepted by importNetwork: 16 * 1024 * 1024 = 16,777,216.
     */
    private static final int MAX_NETWORK_XML = 16 * 1024 * 1024;

    /**
     * Unscaled panel size; every draw call and hit test uses coordinates inside this 900 by 520
     * space, and layout scales and centres it on the real screen.
     */
    private static final int BASE_W = 900;
    private static final int BASE_H = 520;
    /**
     * Preview box geometry; drawPanel centres the player model at PREVIEW_X + PREVIEW_W / 2 = 723
     * and puts its base at PREVIEW_Y + 260 = 352.
     */
    private static final int PREVIEW_X = 570;
    private static final int PREVIEW_Y = 92;
    private static final int PREVIEW_W = 306;
    private static final int PREVIEW_H = 390;

    /**
     * Sixteen swatches shown on the paint and colour tabs; the draw and hit-test loops index it
     * with i % 8 for the column and i / 8 for the row, so its length must stay 16.
     */
    private static final int[] DEFAULT_PALETTE = new int[]{
        0xFFFFFFFF, 0xFF000000, 0xFFFF5555, 0xFF55FF55,
        0xFF5555FF, 0xFFFFFF55, 0xFFFF55FF, 0xFF55FFFF,
        0xFFFFAA00, 0xFFAA00FF, 0xFF00AAFF, 0xFFAAFF00,
        0xFF777777, 0xFFAA5533, 0xFFFF99CC, 0xFF33AA77
    };

    /**
     * Per-player profiles keyed by UUID, filled lazily by profile() and shared by the screen code,
     * the render hooks and the network import; importNetwork removes an entry to force a reload
     * from disk.
     */
    private static final Map<UUID, Profile> PROFILES = new ConcurrentHashMap<UUID, Profile>();
    /**
     * Per-screen UI state keyed by the screen object; weak keys let an entry disappear once the
     * screen is no longer referenced, and the synchronized wrapper guards computeIfAbsent.
     */
    private static final Map<Object, UiState> UIS = Collections.synchronizedMap(new WeakHashMap<Object, UiState>());
    /**
     * Per-thread stack of visibility records pushed by prePlayerRender and popped by
     * postPlayerRender, so nested player renders on one thread undo their changes in reverse
     * order.
     */
    private static final ThreadLocal<ArrayDeque<List<Object[]>>> HIDDEN_MODELS = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<ArrayDeque<List<Object[]>>> FROZEN_MODELS = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<ArrayDeque<Object[]>> INVISIBLE_STATES = ThreadLocal.withInitial(ArrayDeque::new);

    private static final ThreadLocal<Layout> RENDER_LAYOUT = new ThreadLocal<Layout>();
    /**
     * Item renderer instance and its render method, found once by ensureItemRenderer; volatile so
     * values set on one thread are seen by others.
     */
    private static volatile Object itemRenderer;
    private static volatile Method itemRenderMethod;
    /**
     * Reflective handle to CosmeticEditorRuntime.applyTransform, looked up and cached on first use
     * by applyTransform.
     */
    private static volatile Method runtimeApplyTransform;
    /**
     * Cached five-argument text method taken from the screen class; text() searches again when the
     * cached method's class does not match the current screen.
     */
    private static volatile Method screenText;
    private static volatile Method screenButton;
    /**
     * Set by the first failure in renderScreen, renderArmor or renderHands; after that, failures
     * in any of the three are swallowed without printing.
     */
    private static volatile boolean warnedRender;

    private EditorV240() {
    }

    // ------------------------------------------------------------------
    // Screen integration
    // ------------------------------------------------------------------
    private static UiState ui(Object screen) {
        // Creates an empty UiState on first access, so a screen starts with the default tab,
        // colour and preview angles the first time any handler touches it.
        return UIS.computeIfAbsent(screen, key -> new UiState());
    }

    /**
     * Runs when the editor opens: moves legacy presets into the preset directory, loads or creates
     * the owner's profile (seeding it from the screen's data when no file exists), then pushes the
     * profile's first 22 transforms back into that data.
     */
    public static void onInit(Object screen) {
        // screenData reads a field named data from the screen; any screen without a
        // CosmeticEditorData there yields null and the call does nothing.
        CosmeticEditorData data = screenData(screen);
        if (data == null) return;
        migrateLegacyPresets(data.owner);
        Profile profile = profile(data.owner, data);
        syncLegacyFromProfile(profile, data);
    }

    /**
     * Final sync on close: mirror the transforms into the legacy data, write the profile file,
     * then ask the data and the runtime to persist and sync; failures in those last two are
     * ignored so closing always completes.
     */
    public static void onClose(Object screen) {
        CosmeticEditorData data = screenData(screen);
        if (data == null) return;
        Profile profile = profile(data.owner, data);
        syncLegacyFromProfile(profile, data);
        saveProfile(profile);
        try { data.saveLocal(); } catch (Throwable ignored) {}
        try { CosmeticEditorRuntime.syncLocal(data.owner); } catch (Throwable ignored) {}
    }

    /**
     * Shifts the raw mouse X by three pixels per degree of preview yaw, rounded; with the default
     * yaw of 20 the result is mouseX - 60.
     */
    public static int previewMouseX(Object screen, int mouseX, int mouseY) {
        return mouseX - Math.round(ui(screen).yaw * 3.0f);
    }

    /**
     * Shifts the raw mouse Y by a fixed 80 pixels plus 2.5 pixels per degree of pitch, rounded;
     * pitch 10 gives mouseY - 105.
     */
    public static int previewMouseY(Object screen, int mouseX, int mouseY) {
        return mouseY - 80 - Math.round(ui(screen).pitch * 2.5f);
    }

    public static void renderScreen(Object screen, Object graphics, int mouseX, int mouseY, float partialTicks) {
        // depth stays -1 until the pose stack's size has been read, so the finally block only
        // unwinds when it has a valid target.
        int depth = -1;
        Object pose = null;
        try {
            // The dimming fill is drawn before the pose is scaled, so it covers the whole real
            // screen rather than only the panel.
            rawFill(graphics, 0, 0, screenWidth(screen), screenHeight(screen), 0xB0000000);
            CosmeticEditorData data = screenData(screen);
            if (data == null) return;
            Profile profile = profile(data.owner, data);
            UiState state = ui(screen);
            // Drags are also advanced here from the frame's mouse position, so dragging keeps
            // working when no drag or move event arrives; the position check skips a point that
            // dragUpdate has already processed.
            if ((state.leftDrag || state.rightDrag || state.drawing || state.colorDrag != 0)
                && (mouseX != state.lastRawX || mouseY != state.lastRawY)) {
                dragUpdate(screen, mouseX, mouseY, state.rightDrag ? 1 : 0, mouseX - state.lastRawX, mouseY - state.lastRawY);
            }
            // The layout converts the raw mouse into panel space so hover highlighting lines up
            // with the scaled drawing.
            Layout layout = layout(screen, profile, mouseX, mouseY);
            pose = pose(graphics);
            depth = poseDepth(pose);
            // No explicit pop follows the draw; the finally block returns the stack to the
            // recorded depth, which also covers an exception thrown part way through drawing.
            push(pose);
            translate(pose, layout.originX, layout.originY, 0.0d);
            scale(pose, layout.scale, layout.scale, 1.0f);
            drawPanel(screen, graphics, profile, state, 0, 0, (int) Math.floor(layout.mouseX), (int) Math.floor(layout.mouseY));
        } catch (Throwable t) {
            if (!warnedRender) {
                warnedRender = true;
                System.err.println("[CosmerRio] editor render failed: " + t);
                t.printStackTrace();
            }
        } finally {
            if (pose != null && depth >= 0) restoreDepth(pose, depth);
        }
    }

    /**
     * Draws the frame, header controls, tab bar, preview box and status line, then hands the left
     * column to the active tab's drawer. The coordinates here must match the hit boxes in
     * mouseClicked and the click handlers.
     */
    private static void drawPanel(Object screen, Object graphics, Profile profile, UiState state, int x, int y, int mouseX, int mouseY) {
        fill(graphics, x, y, x + BASE_W, y + BASE_H, 0xF217202A);
        fill(graphics, x + 2, y + 2, x + BASE_W - 2, y + 34, 0xFF243447);
        text(screen, graphics, "CosmerRio Editor 2.4.0 Rebuild", x + 12, y + 12, 0xFFF4F8FF);
        // The header buttons at x 740, 840 and 872 are tested at the same rectangles in
        // mouseClicked for scale down, scale up and close.
        button(screen, graphics, x + 740, y + 7, 28, 20, "-", mouseX, mouseY, false);
        text(screen, graphics, "UI " + Math.round(profile.uiScale * 100.0f) + "%", x + 775, y + 13, 0xFFD9E8FA);
        button(screen, graphics, x + 840, y + 7, 28, 20, "+", mouseX, mouseY, false);
        button(screen, graphics, x + 872, y + 7, 20, 20, "×", mouseX, mouseY, false);

        // Tab i sits at x 12 + i * 136; mouseClicked loops over five tabs with the same spacing,
        // so adding a tab needs a change there and in both dispatch chains.
        String[] tabs = new String[]{"装備変形", "絵・ブロック", "装飾カラー", "プリセット", "設定"};
        for (int i = 0; i < tabs.length; i++) {
            button(screen, graphics, x + 12 + i * 136, y + 42, 128, 24, tabs[i], mouseX, mouseY, state.tab == i);
        }

        fill(graphics, x + 558, y + 78, x + 888, y + 490, 0xFF111821);
        text(screen, graphics, "プレビュー", x + 570, y + 84, 0xFF9FB4CB);
        // The preview receives panel coordinates; because the pose is already scaled, the player
        // model scales together with the panel.
        renderPlayerPreview(graphics, x + PREVIEW_X + PREVIEW_W / 2, y + PREVIEW_Y + 260, 65, state.yaw, state.pitch);
        text(screen, graphics, "左ドラッグ: 選択対象を変形", x + 574, y + 458, 0xFFA8BDD4);
        text(screen, graphics, "右ドラッグ: プレイヤーの向き", x + 574, y + 474, 0xFFA8BDD4);

        // Any tab index other than 0 to 3 falls to the settings drawer, matching the default
        // branch in mouseClicked.
        if (state.tab == 0) drawTransform(screen, graphics, profile, state, x, y, mouseX, mouseY);
        else if (state.tab == 1) drawPaint(screen, graphics, profile, state, x, y, mouseX, mouseY);
        else if (state.tab == 2) drawColor(screen, graphics, profile, state, x, y, mouseX, mouseY);
        else if (state.tab == 3) drawPresets(screen, graphics, profile, state, x, y, mouseX, mouseY);
        else drawSettings(screen, graphics, profile, state, x, y, mouseX, mouseY);

        fill(graphics, x + 8, y + 495, x + BASE_W - 8, y + BASE_H - 6, 0xFF10161E);
        text(screen, graphics, state.status, x + 14, y + 501, 0xFFD3E1F1);
    }

    /**
     * Transform tab: chooses an armor set and part or a hand set and side, then shows the selected
     * slot's anchor, visibility, animation lock and nine numeric values with minus and plus
     * buttons.
     */
    private static void drawTransform(Object screen, Object graphics, Profile profile, UiState state, int x, int y, int mouseX, int mouseY) {
        text(screen, graphics, "対象", x + 18, y + 82, 0xFFEAF3FF);
        button(screen, graphics, x + 18, y + 98, 110, 22, "防具", mouseX, mouseY, state.armorSelection);
        button(screen, graphics, x + 134, y + 98, 110, 22, "手持ち", mouseX, mouseY, !state.armorSelection);
        if (state.armorSelection) {
            button(screen, graphics, x + 18, y + 126, 28, 22, "<", mouseX, mouseY, false);
            // Shows the one-based set number against the profile limit; the stored index can
            // exceed the limit after the limit is lowered, and selectedSlotData clamps it when
            // looking up the slot.
            text(screen, graphics, "セット " + (state.armorSet + 1) + " / " + profile.armorSets, x + 54, y + 133, 0xFFEAF3FF);
            button(screen, graphics, x + 172, y + 126, 28, 22, ">", mouseX, mouseY, false);
            // Part order 0 to 3 matches the armor list index used in renderArmor, where part 3
            // takes the head-item path.
            String[] parts = new String[]{"足", "脚", "胴", "頭"};
            for (int i = 0; i < 4; i++) button(screen, graphics, x + 18 + i * 54, y + 154, 48, 22, parts[i], mouseX, mouseY, state.armorPart == i);
        } else {
            button(screen, graphics, x + 18, y + 126, 28, 22, "<", mouseX, mouseY, false);
            text(screen, graphics, "セット " + (state.handSet + 1) + " / " + profile.handSets, x + 54, y + 133, 0xFFEAF3FF);
            button(screen, graphics, x + 172, y + 126, 28, 22, ">", mouseX, mouseY, false);
            button(screen, graphics, x + 18, y + 154, 100, 22, "メイン", mouseX, mouseY, state.handSide == 0);
            button(screen, graphics, x + 124, y + 154, 100, 22, "オフ", mouseX, mouseY, state.handSide == 1);
        }

        SlotData data = selectedSlotData(profile, state);
        text(screen, graphics, "基準: " + anchorName(data.transform.anchor), x + 264, y + 86, 0xFFD8E6F6);
        button(screen, graphics, x + 264, y + 102, 178, 22, "基準位置を変更", mouseX, mouseY, false);
        button(screen, graphics, x + 448, y + 102, 96, 22, data.transform.visible ? "表示 ON" : "表示 OFF", mouseX, mouseY, data.transform.visible);
        // The label reads OFF when fixed is true: a fixed slot does not follow the animation, and
        // renderArmor calls freezeModel for it.
        button(screen, graphics, x + 264, y + 130, 280, 22, data.fixed ? "Animation追従 OFF（体基準固定）" : "Animation追従 ON", mouseX, mouseY, data.fixed);

        // Row i shows value i; clickTransform maps the same row index to adjustTransform and step,
        // so the order x, y, z, rx, ry, rz, sx, sy, sz must stay aligned in all three places.
        String[] labels = new String[]{"位置 X", "位置 Y", "位置 Z", "向き X", "向き Y", "向き Z", "サイズ X", "サイズ Y", "サイズ Z"};
        float[] values = new float[]{data.transform.x, data.transform.y, data.transform.z, data.transform.rx, data.transform.ry, data.transform.rz, data.transform.sx, data.transform.sy, data.transform.sz};
        // Rows start at y 190 with 30-pixel spacing; valueRow puts its minus button 86 and its
        // plus button 190 to the right of x + 18, which is x + 104 and x + 208, the boxes
        // clickTransform tests.
        for (int i = 0; i < labels.length; i++) valueRow(screen, graphics, labels[i], values[i], x + 18, y + 190 + i * 30, mouseX, mouseY);
        button(screen, graphics, x + 264, y + 166, 88, 22, "全項目リセット", mouseX, mouseY, false);
        button(screen, graphics, x + 358, y + 166, 88, 22, "コピー", mouseX, mouseY, false);
        button(screen, graphics, x + 452, y + 166, 88, 22, "貼り付け", mouseX, mouseY, false);
        // Gizmo controls sit at (268, 205) here and at (370, 432) on the paint tab; clickGizmo is
        // called with the same origins.
        drawGizmo(screen, graphics, state, x + 268, y + 205, mouseX, mouseY);
    }

    /**
     * Paint tab: canvas picker, tool row, a 16 by 16 pixel grid and an RGBA editor for the shared
     * UI colour.
     */
    private static void drawPaint(Object screen, Object graphics, Profile profile, UiState state, int x, int y, int mouseX, int mouseY) {
        // Guarantees a canvas exists and canvasIndex is in range before the get() below.
        normalizeCanvas(profile, state);
        CanvasData data = profile.canvases.get(state.canvasIndex);
        button(screen, graphics, x + 18, y + 82, 28, 22, "<", mouseX, mouseY, false);
        text(screen, graphics, "絵 " + (state.canvasIndex + 1) + " / " + profile.canvases.size(), x + 54, y + 89, 0xFFEAF3FF);
        button(screen, graphics, x + 178, y + 82, 28, 22, ">", mouseX, mouseY, false);
        button(screen, graphics, x + 214, y + 82, 66, 22, "+追加", mouseX, mouseY, false);
        button(screen, graphics, x + 286, y + 82, 66, 22, "削除", mouseX, mouseY, false);

        String[] tools = new String[]{"ペン", "スポイト", "塗りつぶし", "消しゴム"};
        for (int i = 0; i < tools.length; i++) button(screen, graphics, x + 18 + i * 84, y + 112, 78, 22, tools[i], mouseX, mouseY, state.tool == i);

        final int gridX = x + 18;
        final int gridY = y + 145;
        final int cell = 18;
        // Each pixel becomes an 18-pixel cell filled 17 pixels wide, leaving a one-pixel gap; the
        // index yy * 16 + xx is row-major, the same layout paintAt, paintLine and flood use.
        for (int yy = 0; yy < 16; yy++) {
            for (int xx = 0; xx < 16; xx++) {
                int c = data.canvas.pixels[yy * 16 + xx];
                // A pixel with alpha 0 is drawn as a grey cell with a darker inner square, so
                // transparent pixels remain visible on the grid.
                fill(graphics, gridX + xx * cell, gridY + yy * cell, gridX + xx * cell + 17, gridY + yy * cell + 17, ((c >>> 24) == 0) ? 0xFF2D3540 : c);
                if ((c >>> 24) == 0) fill(graphics, gridX + xx * cell + 5, gridY + yy * cell + 5, gridX + xx * cell + 12, gridY + yy * cell + 12, 0xFF485361);
            }
        }

        final int palX = x + 322;
        final int palY = y + 145;
        fill(graphics, palX, palY, palX + 42, palY + 42, state.color);
        text(screen, graphics, String.format(Locale.ROOT, "#%08X", state.color), palX + 50, palY + 15, 0xFFEAF3FF);
        // Swatch i is at column i % 8 and row i / 8 with a 25-pixel pitch and a 21-pixel size;
        // clickPaint tests the same boxes.
        for (int i = 0; i < 16; i++) fill(graphics, palX + (i % 8) * 25, palY + 54 + (i / 8) * 25, palX + (i % 8) * 25 + 21, palY + 54 + (i / 8) * 25 + 21, DEFAULT_PALETTE[i]);
        String[] ch = new String[]{"R", "G", "B", "A"};
        // Channel rows use index 0 to 3 for R, G, B, A, the same order as channel and setChannel.
        for (int i = 0; i < ch.length; i++) colorRow(screen, graphics, ch[i], channel(state.color, i), palX, palY + 112 + i * 29, mouseX, mouseY);
        button(screen, graphics, palX, palY + 234, 82, 22, "コピー", mouseX, mouseY, false);
        button(screen, graphics, palX + 88, palY + 234, 82, 22, "貼り付け", mouseX, mouseY, false);
        button(screen, graphics, palX, palY + 262, 170, 22, data.fixed ? "Animation追従 OFF" : "Animation追従 ON", mouseX, mouseY, data.fixed);
        drawGizmo(screen, graphics, state, x + 370, y + 432, mouseX, mouseY);
    }

    /**
     * Colour tab: an HSV picker for the shared UI colour plus buttons that apply it to the
     * selected slot's tint, reset that tint or read it back into the picker.
     */
    private static void drawColor(Object screen, Object graphics, Profile profile, UiState state, int x, int y, int mouseX, int mouseY) {
        // The first visit derives hue, saturation and brightness from the current UI colour, so
        // the picker opens on the colour already chosen on the paint tab.
        ensureColorState(state);
        drawTargetSelector(screen, graphics, profile, state, x, y, mouseX, mouseY);
        SlotData data = selectedSlotData(profile, state);
        text(screen, graphics, "自由カラーパレット（HSV）", x + 18, y + 190, 0xFFEAF3FF);

        int gx = x + 18;
        int gy = y + 212;
        int gw = 220;
        int gh = 150;
        // The saturation/value square is 22 by 15 cells of 10 pixels, each sampled at its centre;
        // cell (0, 0) uses s = 0.5 / 22 and v = 1 - 0.5 / 15.
        for (int yy = 0; yy < 15; yy++) {
            for (int xx = 0; xx < 22; xx++) {
                float s = (xx + 0.5f) / 22.0f;
                float v = 1.0f - (yy + 0.5f) / 15.0f;
                fill(graphics, gx + xx * 10, gy + yy * 10, gx + xx * 10 + 10, gy + yy * 10 + 10, hsvColor(state.hue, s, v, 1.0f));
            }
        }

        int hx = x + 246;
        int hy = gy;
        int hw = 20;
        int hh = 150;
        // The hue bar is 30 bands of 5 pixels covering hue 0 to 29/30; updateColorPick maps the
        // bar's 150-pixel height back onto hue 0 to 1.
        for (int i = 0; i < 30; i++) fill(graphics, hx, hy + i * 5, hx + hw, hy + i * 5 + 5, hsvColor(i / 30.0f, 1.0f, 1.0f, 1.0f));
        int ax = x + 282;
        int ay = y + 212;
        int aw = 244;
        int ah = 18;
        // The alpha bar is 61 four-pixel steps for alpha 0/60 to 60/60 at the current hue,
        // saturation and brightness; its 244-pixel width is the box beginColorPick tests.
        for (int i = 0; i < 61; i++) fill(graphics, ax + i * 4, ay, ax + i * 4 + 4, ay + ah, hsvColor(state.hue, state.saturation, state.brightness, i / 60.0f));

        fill(graphics, x + 282, y + 244, x + 390, y + 326, state.color);
        text(screen, graphics, String.format(Locale.ROOT, "#%08X", state.color), x + 400, y + 250, 0xFFEAF3FF);
        text(screen, graphics, String.format(Locale.ROOT, "H %.0f°", state.hue * 360.0f), x + 400, y + 272, 0xFFB7C9DC);
        text(screen, graphics, String.format(Locale.ROOT, "S %.0f%%", state.saturation * 100.0f), x + 400, y + 290, 0xFFB7C9DC);
        text(screen, graphics, String.format(Locale.ROOT, "V %.0f%%  A %.0f%%", state.brightness * 100.0f, state.alpha * 100.0f), x + 400, y + 308, 0xFFB7C9DC);

        button(screen, graphics, x + 282, y + 338, 116, 24, "色を適用", mouseX, mouseY, false);
        button(screen, graphics, x + 406, y + 338, 120, 24, "元の色へ戻す", mouseX, mouseY, false);
        button(screen, graphics, x + 282, y + 370, 116, 24, "現在色を取得", mouseX, mouseY, false);
        // Shows the tint currently stored on the selected slot next to the picker's colour, so the
        // two can be compared before applying.
        fill(graphics, x + 406, y + 370, x + 526, y + 394, data.color);
        text(screen, graphics, String.format(Locale.ROOT, "装飾 #%08X", data.color), x + 406, y + 400, 0xFFB7C9DC);
        text(screen, graphics, "左の四角=S/V、縦バー=色相、横バー=透明度", x + 18, y + 374, 0xFFAFC2D7);
        text(screen, graphics, "選択色は絵・ブロックにも共通で使用します。", x + 18, y + 394, 0xFFAFC2D7);

        // Swatches here use a 31-pixel pitch and 27-pixel size; clickColor tests the same layout.
        for (int i = 0; i < 16; i++) fill(graphics, x + 18 + (i % 8) * 31, y + 424 + (i / 8) * 31, x + 18 + (i % 8) * 31 + 27, y + 424 + (i / 8) * 31 + 27, DEFAULT_PALETTE[i]);
    }

    /**
     * Same selector as on the transform tab but 10 pixels higher and with the right arrow at x
     * 152; clickTargetSelector uses these offsets, not clickTransform's.
     */
    private static void drawTargetSelector(Object screen, Object graphics, Profile profile, UiState state, int x, int y, int mouseX, int mouseY) {
        button(screen, graphics, x + 18, y + 88, 110, 22, "防具", mouseX, mouseY, state.armorSelection);
        button(screen, graphics, x + 134, y + 88, 110, 22, "手持ち", mouseX, mouseY, !state.armorSelection);
        if (state.armorSelection) {
            button(screen, graphics, x + 18, y + 118, 28, 22, "<", mouseX, mouseY, false);
            text(screen, graphics, "セット " + (state.armorSet + 1), x + 54, y + 125, 0xFFEAF3FF);
            button(screen, graphics, x + 152, y + 118, 28, 22, ">", mouseX, mouseY, false);
            String[] parts = new String[]{"足", "脚", "胴", "頭"};
            for (int i = 0; i < 4; i++) button(screen, graphics, x + 18 + i * 54, y + 150, 48, 22, parts[i], mouseX, mouseY, state.armorPart == i);
        } else {
            button(screen, graphics, x + 18, y + 118, 28, 22, "<", mouseX, mouseY, false);
            text(screen, graphics, "セット " + (state.handSet + 1), x + 54, y + 125, 0xFFEAF3FF);
            button(screen, graphics, x + 152, y + 118, 28, 22, ">", mouseX, mouseY, false);
            button(screen, graphics, x + 18, y + 150, 100, 22, "メイン", mouseX, mouseY, state.handSide == 0);
            button(screen, graphics, x + 124, y + 150, 100, 22, "オフ", mouseX, mouseY, state.handSide == 1);
        }
    }

    /**
     * Preset tab: the name field, shown with a trailing underscore as a caret, a save button and
     * eight preset rows per page read from the preset directory.
     */
    private static void drawPresets(Object screen, Object graphics, Profile profile, UiState state, int x, int y, int mouseX, int mouseY) {
        text(screen, graphics, "プリセット名: " + state.presetName + "_", x + 18, y + 90, 0xFFEAF3FF);
        button(screen, graphics, x + 18, y + 116, 112, 24, "保存 / 上書き", mouseX, mouseY, false);
        // The preset directory is listed every time this tab is drawn.
        List<String> presets = presetNames();
        int per = 8;
        // Page p shows entries p * 8 to p * 8 + 7; rows past the end show a dash and get no load
        // or delete buttons.
        int start = state.presetPage * per;
        for (int row = 0; row < per; row++) {
            int i = start + row;
            button(screen, graphics, x + 18, y + 154 + row * 34, 260, 26, i < presets.size() ? presets.get(i) : "-", mouseX, mouseY, false);
            if (i < presets.size()) {
                button(screen, graphics, x + 286, y + 154 + row * 34, 74, 26, "呼出", mouseX, mouseY, false);
                button(screen, graphics, x + 366, y + 154 + row * 34, 74, 26, "削除", mouseX, mouseY, false);
            }
        }
        button(screen, graphics, x + 18, y + 440, 38, 22, "<", mouseX, mouseY, false);
        text(screen, graphics, "ページ " + (state.presetPage + 1), x + 64, y + 447, 0xFFEAF3FF);
        button(screen, graphics, x + 142, y + 440, 38, 22, ">", mouseX, mouseY, false);
        text(screen, graphics, "装備変形・色・絵・上限数・透明設定をまとめて保存します。", x + 286, y + 116, 0xFFAFC2D7);
    }

    /**
     * Settings tab: the two set limits, player transparency, UI scale and an explicit save button.
     */
    private static void drawSettings(Object screen, Object graphics, Profile profile, UiState state, int x, int y, int mouseX, int mouseY) {
        text(screen, graphics, "個人設定", x + 18, y + 88, 0xFFEAF3FF);
        // settingRow receives x + 18, so its buttons land at x + 268 and x + 340, the boxes
        // clickSettings tests.
        settingRow(screen, graphics, "防具セット上限", profile.armorSets, x + 18, y + 120, mouseX, mouseY);
        settingRow(screen, graphics, "メイン/オフハンドセット上限", profile.handSets, x + 18, y + 158, mouseX, mouseY);
        button(screen, graphics, x + 18, y + 204, 310, 26, profile.playerTransparent ? "プレイヤー透明: ON" : "プレイヤー透明: OFF", mouseX, mouseY, profile.playerTransparent);
        text(screen, graphics, "透明ONではプレイヤー本体だけを非表示にし、装飾は表示します。", x + 18, y + 238, 0xFFAFC2D7);
        text(screen, graphics, "上限は1～8セット。装飾インベントリには最大枠を表示します。", x + 18, y + 258, 0xFFAFC2D7);
        text(screen, graphics, "UIサイズ", x + 18, y + 302, 0xFFEAF3FF);
        button(screen, graphics, x + 18, y + 322, 38, 24, "-", mouseX, mouseY, false);
        text(screen, graphics, Math.round(profile.uiScale * 100.0f) + "%", x + 70, y + 330, 0xFFEAF3FF);
        button(screen, graphics, x + 124, y + 322, 38, 24, "+", mouseX, mouseY, false);
        button(screen, graphics, x + 18, y + 372, 200, 26, "全設定を保存", mouseX, mouseY, false);
    }

    /**
     * Mode buttons use a 92-pixel pitch and axis buttons a 46-pixel pitch 30 pixels lower, with
     * the snap toggle at +144; clickGizmo mirrors these offsets.
     */
    private static void drawGizmo(Object screen, Object graphics, UiState state, int x, int y, int mouseX, int mouseY) {
        String[] modes = new String[]{"G 移動", "R 回転", "S サイズ"};
        for (int i = 0; i < modes.length; i++) button(screen, graphics, x + i * 92, y, 86, 22, modes[i], mouseX, mouseY, state.gizmoMode == i);
        String[] axes = new String[]{"X", "Y", "Z"};
        for (int i = 0; i < axes.length; i++) button(screen, graphics, x + i * 46, y + 30, 40, 22, axes[i], mouseX, mouseY, state.gizmoAxis == i);
        button(screen, graphics, x + 144, y + 30, 132, 22, state.snap ? "スナップ ON" : "スナップ OFF", mouseX, mouseY, state.snap);
    }

    /**
     * Row layout: label, minus at +86, value at +122, plus at +190; format shows 0.05 as 0.05 and
     * 180 as 180.
     */
    private static void valueRow(Object screen, Object graphics, String label, float value, int x, int y, int mouseX, int mouseY) {
        text(screen, graphics, label, x, y + 7, 0xFFB7C9DC);
        button(screen, graphics, x + 86, y, 28, 22, "-", mouseX, mouseY, false);
        text(screen, graphics, format(value), x + 122, y + 7, 0xFFEAF3FF);
        button(screen, graphics, x + 190, y, 28, 22, "+", mouseX, mouseY, false);
    }

    /**
     * Colour-channel row with minus at +66 and plus at +150 from x; clickPaint tests those two
     * offsets.
     */
    private static void colorRow(Object screen, Object graphics, String label, int value, int x, int y, int mouseX, int mouseY) {
        text(screen, graphics, label, x, y + 7, 0xFFB7C9DC);
        button(screen, graphics, x + 66, y, 28, 22, "-", mouseX, mouseY, false);
        text(screen, graphics, Integer.toString(value), x + 102, y + 7, 0xFFEAF3FF);
        button(screen, graphics, x + 150, y, 28, 22, "+", mouseX, mouseY, false);
    }

    /**
     * Integer setting row with minus at +250 and plus at +322 from x.
     */
    private static void settingRow(Object screen, Object graphics, String label, int value, int x, int y, int mouseX, int mouseY) {
        text(screen, graphics, label, x, y + 7, 0xFFB7C9DC);
        button(screen, graphics, x + 250, y, 30, 24, "-", mouseX, mouseY, false);
        text(screen, graphics, Integer.toString(value), x + 294, y + 8, 0xFFEAF3FF);
        button(screen, graphics, x + 322, y, 30, 24, "+", mouseX, mouseY, false);
    }

    // ------------------------------------------------------------------
    // Screen input
    // ------------------------------------------------------------------
    public static boolean mouseClicked(Object screen, double rawX, double rawY, int button) {
        // Handles a press: converts it into panel coordinates, then tests the fixed controls in
        // priority order (close, scale, tabs, colour picker, preview drag) before giving left
        // clicks to the active tab's handler. The profile is mirrored into the legacy data and
        // saved only when a tab handler reports a hit.
        CosmeticEditorData data = screenData(screen);
        if (data == null) return false;
        Profile profile = profile(data.owner, data);
        UiState state = ui(screen);
        Layout layout = layout(screen, profile, rawX, rawY);
        int mx = (int) Math.floor(layout.mouseX);
        int my = (int) Math.floor(layout.mouseY);
        int x = 0, y = 0;
        // Recording the raw and panel positions here gives the first drag update a correct
        // starting delta.
        state.lastRawX = rawX;
        state.lastRawY = rawY;
        state.lastX = mx;
        state.lastY = my;

        if (inside(mx, my, x + 872, y + 7, 20, 20)) { closeScreen(screen); return true; }
        // Scale steps are rounded to tenths before clamping, so 1.0 minus 0.1 becomes 9 / 10 = 0.9
        // instead of drifting, and the range stays 0.5 to 1.5.
        if (inside(mx, my, x + 740, y + 7, 28, 20)) { profile.uiScale = clamp(Math.round((profile.uiScale - 0.1f) * 10.0f) / 10.0f, 0.5f, 1.5f); saveProfile(profile); return true; }
        if (inside(mx, my, x + 840, y + 7, 28, 20)) { profile.uiScale = clamp(Math.round((profile.uiScale + 0.1f) * 10.0f) / 10.0f, 0.5f, 1.5f); saveProfile(profile); return true; }
        for (int i = 0; i < 5; i++) {
            // Switching tabs clears the status line and ends any colour-picker drag that would
            // otherwise carry over to the new tab.
            if (inside(mx, my, x + 12 + i * 136, y + 42, 128, 24)) { state.tab = i; state.status = ""; state.colorDrag = 0; return true; }
        }
        // On the colour tab a left press inside the picker starts a colour drag before any other
        // check, so the picker takes priority over the tab's buttons.
        if (state.tab == 2 && button == 0 && beginColorPick(state, mx, my, x, y)) { setScreenDragging(screen, true); return true; }
        // Presses inside the preview box start drags instead of reaching tab buttons: right starts
        // rotation on any tab, left starts gizmo dragging only on the transform and paint tabs.
        if (inside(mx, my, x + 558, y + 78, 330, 412)) {
            if (button == 1) { state.rightDrag = true; state.leftDrag = false; setScreenDragging(screen, true); state.status = "右ドラッグ中: プレビュー回転"; return true; }
            if (button == 0 && (state.tab == 0 || state.tab == 1)) { state.leftDrag = true; state.rightDrag = false; setScreenDragging(screen, true); state.status = "左ドラッグ中: " + gizmoName(state); return true; }
        }
        // Non-left presses outside those areas are not handled.
        if (button != 0) return false;
        boolean changed = false;
        switch (state.tab) {
            case 0 -> changed = clickTransform(screen, profile, state, x, y, mx, my);
            case 1 -> changed = clickPaint(screen, profile, state, x, y, mx, my);
            case 2 -> changed = clickColor(screen, profile, state, x, y, mx, my);
            case 3 -> changed = clickPreset(screen, profile, state, x, y, mx, my);
            default -> changed = clickSettings(screen, profile, state, x, y, mx, my);
        }
        // clickPaint sets drawing when the press lands on the grid; raising the screen's dragging
        // flag keeps drag events arriving during the stroke.
        if (state.drawing) setScreenDragging(screen, true);
        // Tab handlers return true for any control hit, including pure selection clicks, so each
        // such click rewrites the profile file.
        if (changed) { syncLegacyFromProfile(profile, data); saveProfile(profile); }
        return changed;
    }

    /**
     * Forwards to dragUpdate, which derives its own delta from the last stored raw position and
     * uses dx and dy only when that delta is zero.
     */
    public static boolean mouseDragged(Object screen, double rawX, double rawY, int button, double dx, double dy) {
        return dragUpdate(screen, rawX, rawY, button, dx, dy);
    }

    /**
     * Ends drags: a left release stops gizmo dragging, painting and colour picking and forgets the
     * last painted cell, so the next stroke does not join the previous one; a right release stops
     * rotation. The profile is then mirrored and saved on every release.
     */
    public static boolean mouseReleased(Object screen, double rawX, double rawY, int button) {
        UiState state = ui(screen);
        if (button == 0) { state.leftDrag = false; state.drawing = false; state.lastPaintX = -1; state.lastPaintY = -1; state.colorDrag = 0; }
        if (button == 1) state.rightDrag = false;
        setScreenDragging(screen, false);
        CosmeticEditorData data = screenData(screen);
        if (data != null) { Profile profile = profile(data.owner, data); syncLegacyFromProfile(profile, data); saveProfile(profile); }
        return true;
    }

    /**
     * Movement advances any active drag; otherwise it only records the position, so a drag that
     * starts later begins with a small delta rather than a jump.
     */
    public static void mouseMoved(Object screen, double rawX, double rawY) {
        UiState state = ui(screen);
        int button = state.rightDrag ? 1 : 0;
        if (state.rightDrag || state.leftDrag || state.drawing || state.colorDrag != 0) {
            dragUpdate(screen, rawX, rawY, button, rawX - state.lastRawX, rawY - state.lastRawY);
        } else {
            state.lastRawX = rawX;
            state.lastRawY = rawY;
        }
    }

    /**
     * Shared drag step for drag events, move events and the per-frame check in renderScreen. It
     * converts the raw delta to panel units, stores the new position, then applies exactly one
     * effect in priority order: colour pick, preview rotation, gizmo transform, painting.
     */
    private static boolean dragUpdate(Object screen, double rawX, double rawY, int button, double dx, double dy) {
        CosmeticEditorData data = screenData(screen);
        if (data == null) return false;
        Profile profile = profile(data.owner, data);
        UiState state = ui(screen);
        Layout layout = layout(screen, profile, rawX, rawY);
        // Dividing by the layout scale turns screen pixels into panel units, with 0.05 as the
        // smallest divisor; at scale 0.5 a 10-pixel move becomes 20 units.
        double mdx = (rawX - state.lastRawX) / Math.max(0.05f, layout.scale);
        double mdy = (rawY - state.lastRawY) / Math.max(0.05f, layout.scale);
        // A zero delta means this position was already processed, for example by renderScreen, so
        // the caller's own delta is used instead.
        if (Math.abs(mdx) < 0.0001d && Math.abs(mdy) < 0.0001d) { mdx = dx / Math.max(0.05f, layout.scale); mdy = dy / Math.max(0.05f, layout.scale); }
        state.lastRawX = rawX;
        state.lastRawY = rawY;
        state.lastX = layout.mouseX;
        state.lastY = layout.mouseY;
        // Colour drags pass panel origin 0, 0 because the panel is drawn at 0, 0 in its own space;
        // moving outside the picker keeps picking with values clamped to its edges.
        if (state.colorDrag != 0 && state.tab == 2) { updateColorPick(state, (int) layout.mouseX, (int) layout.mouseY, 0, 0); return true; }
        if (state.rightDrag) {
            // Yaw moves 1.6 degrees per panel unit and wraps inside -170..170, so 165 + 10 = 175
            // wraps to 175 - 340 = -165; pitch moves 1.2 degrees per unit and is clamped to
            // -45..45.
            state.yaw = wrap(state.yaw + (float) mdx * 1.6f, -170.0f, 170.0f);
            state.pitch = clamp(state.pitch + (float) mdy * 1.2f, -45.0f, 45.0f);
            return true;
        }
        if (state.leftDrag && (state.tab == 0 || state.tab == 1)) {
            // The legacy transforms are updated on every drag step, while the file write waits for
            // mouseReleased.
            applyDrag(profile, state, (float) mdx, (float) mdy);
            syncLegacyFromProfile(profile, data);
            state.status = "変形: " + gizmoName(state);
            return true;
        }
        // Painting passes origin 0, 0 for the same reason as the colour pick.
        if (state.drawing && state.tab == 1) { paintAt(profile, state, (int) layout.mouseX, (int) layout.mouseY, 0, 0); return true; }
        return false;
    }

    /**
     * Keyboard shortcuts: 256 closes the screen, the next three codes select gizmo mode 0, 1 and
     * 2, the following three select axis 0, 1 and 2, and 259 removes the last character of the
     * preset name while on the preset tab. The profile() call only makes sure the owner's profile
     * is loaded.
     */
    public static boolean keyPressed(Object screen, int key, int scan, int mods) {
        UiState state = ui(screen);
        CosmeticEditorData data = screenData(screen);
        if (data == null) return false;
        profile(data.owner, data);
        if (key == 256) { closeScreen(screen); return true; }
        if (key == 71) { state.gizmoMode = 0; return true; }
        if (key == 82) { state.gizmoMode = 1; return true; }
        if (key == 83) { state.gizmoMode = 2; return true; }
        if (key == 88) { state.gizmoAxis = 0; return true; }
        if (key == 89) { state.gizmoAxis = 1; return true; }
        if (key == 90) { state.gizmoAxis = 2; return true; }
        if (key == 259 && state.tab == 3 && !state.presetName.isEmpty()) { state.presetName = state.presetName.substring(0, state.presetName.length() - 1); return true; }
        return false;
    }

    /**
     * Appends printable characters to the preset name on the preset tab, up to 32 characters;
     * sanitize rewrites and shortens it again when it becomes a file name.
     */
    public static boolean charTyped(Object screen, char chr, int mods) {
        UiState state = ui(screen);
        if (state.tab == 3 && !Character.isISOControl(chr) && state.presetName.length() < 32) {
            state.presetName += chr;
            return true;
        }
        return false;
    }

    /**
     * Transform-tab clicks, tested in drawing order: target type, set arrows, part or side,
     * actions on the selected slot, value rows, then the gizmo row. Each hit returns at once, so
     * overlapping boxes resolve to the first test.
     */
    private static boolean clickTransform(Object screen, Profile profile, UiState state, int x, int y, int mx, int my) {
        if (inside(mx, my, x + 18, y + 98, 110, 22)) { state.armorSelection = true; return true; }
        if (inside(mx, my, x + 134, y + 98, 110, 22)) { state.armorSelection = false; return true; }
        // floorMod wraps backwards, so set 0 with 4 sets becomes 3; forward uses %, so a set index
        // left above a lowered limit, such as 5 with limit 4, lands on (5 + 1) % 4 = 2.
        if (inside(mx, my, x + 18, y + 126, 28, 22)) { if (state.armorSelection) state.armorSet = Math.floorMod(state.armorSet - 1, profile.armorSets); else state.handSet = Math.floorMod(state.handSet - 1, profile.handSets); return true; }
        if (inside(mx, my, x + 172, y + 126, 28, 22)) { if (state.armorSelection) state.armorSet = (state.armorSet + 1) % profile.armorSets; else state.handSet = (state.handSet + 1) % profile.handSets; return true; }
        if (state.armorSelection) {
            for (int i = 0; i < 4; i++) {
                if (inside(mx, my, x + 18 + i * 54, y + 154, 48, 22)) { state.armorPart = i; return true; }
            }
        } else {
            if (inside(mx, my, x + 18, y + 154, 100, 22)) { state.handSide = 0; return true; }
            if (inside(mx, my, x + 124, y + 154, 100, 22)) { state.handSide = 1; return true; }
        }
        // The slot is looked up after the selector clicks, so the actions below work on the
        // selection as it stands now.
        SlotData data = selectedSlotData(profile, state);
        // Anchors cycle through 0..9, the ten labels anchorName knows.
        if (inside(mx, my, x + 264, y + 102, 178, 22)) { data.transform.anchor = (data.transform.anchor + 1) % 10; state.status = "基準: " + anchorName(data.transform.anchor); return true; }
        if (inside(mx, my, x + 448, y + 102, 96, 22)) { data.transform.visible = !data.transform.visible; return true; }
        if (inside(mx, my, x + 264, y + 130, 280, 22)) { data.fixed = !data.fixed; return true; }
        // Reset also clears the animation lock but keeps the slot's tint colour.
        if (inside(mx, my, x + 264, y + 166, 88, 22)) { data.transform.reset(); data.fixed = false; state.status = "選択枠を全項目リセット"; return true; }
        if (inside(mx, my, x + 358, y + 166, 88, 22)) { state.copiedSlotData = copySlot(data); state.status = "変形をコピー"; return true; }
        // Paste does nothing until something has been copied; it writes the copied transform, lock
        // flag and colour into the selected slot.
        if (inside(mx, my, x + 452, y + 166, 88, 22) && state.copiedSlotData != null) { copySlotInto(state.copiedSlotData, data); state.status = "変形を貼り付け"; return true; }
        for (int i = 0; i < 9; i++) {
            int yy = y + 190 + i * 30;
            // Row i's minus and plus boxes; step(i) gives 0.05 for positions and sizes and 5 for
            // rotations, and adjustTransform clamps sizes to 0.05..12.
            if (inside(mx, my, x + 104, yy, 28, 22)) { adjustTransform(data.transform, i, -step(i)); return true; }
            if (inside(mx, my, x + 208, yy, 28, 22)) { adjustTransform(data.transform, i, step(i)); return true; }
        }
        return clickGizmo(state, x + 268, y + 205, mx, my);
    }

    /**
     * Paint-tab clicks: canvas navigation, add and delete, tool choice, painting, swatches,
     * channel steps, copy and paste, the animation lock, then the gizmo row.
     */
    private static boolean clickPaint(Object screen, Profile profile, UiState state, int x, int y, int mx, int my) {
        normalizeCanvas(profile, state);
        CanvasData data = profile.canvases.get(state.canvasIndex);
        if (inside(mx, my, x + 18, y + 82, 28, 22)) { state.canvasIndex = Math.floorMod(state.canvasIndex - 1, profile.canvases.size()); return true; }
        if (inside(mx, my, x + 178, y + 82, 28, 22)) { state.canvasIndex = (state.canvasIndex + 1) % profile.canvases.size(); return true; }
        if (inside(mx, my, x + 214, y + 82, 66, 22)) { profile.canvases.add(new CanvasData()); state.canvasIndex = profile.canvases.size() - 1; state.status = "絵を追加"; return true; }
        // Deleting the only canvas replaces it with a blank one, so the list never becomes empty;
        // the index is then pulled back into range, for example from 3 to 2 after removing the
        // last of four.
        if (inside(mx, my, x + 286, y + 82, 66, 22)) { if (profile.canvases.size() > 1) profile.canvases.remove(state.canvasIndex); else profile.canvases.set(0, new CanvasData()); state.canvasIndex = Math.min(state.canvasIndex, profile.canvases.size() - 1); return true; }
        for (int i = 0; i < 4; i++) if (inside(mx, my, x + 18 + i * 84, y + 112, 78, 22)) { state.tool = i; return true; }
        int gx = x + 18, gy = y + 145, cell = 18;
        // A press on the grid paints its first cell and starts a stroke; the following cells
        // arrive through dragUpdate.
        if (inside(mx, my, gx, gy, 16 * cell, 16 * cell)) { paintAt(profile, state, mx, my, x, y); state.drawing = true; return true; }
        int px = x + 322, py = y + 145;
        for (int i = 0; i < 16; i++) if (inside(mx, my, px + (i % 8) * 25, py + 54 + (i / 8) * 25, 21, 21)) { setUiColor(state, DEFAULT_PALETTE[i]); return true; }
        for (int i = 0; i < 4; i++) {
            int yy = py + 112 + i * 29;
            // Channel buttons step by 8 and setChannel clamps to 0..255, so green 0x55 becomes
            // 0x5D; setUiColor then updates the HSV values to match.
            if (inside(mx, my, px + 66, yy, 28, 22)) { setUiColor(state, setChannel(state.color, i, channel(state.color, i) - 8)); return true; }
            if (inside(mx, my, px + 150, yy, 28, 22)) { setUiColor(state, setChannel(state.color, i, channel(state.color, i) + 8)); return true; }
        }
        if (inside(mx, my, px, py + 234, 82, 22)) { state.copiedCanvas = copyCanvas(data); return true; }
        if (inside(mx, my, px + 88, py + 234, 82, 22) && state.copiedCanvas != null) { copyCanvasInto(state.copiedCanvas, data); return true; }
        if (inside(mx, my, px, py + 262, 170, 22)) { data.fixed = !data.fixed; return true; }
        return clickGizmo(state, x + 370, y + 432, mx, my);
    }

    /**
     * Colour-tab clicks after the shared target selector and picker; applying stores the UI colour
     * as the slot tint, and the reset button sets opaque white, the value the tint code treats as
     * untinted.
     */
    private static boolean clickColor(Object screen, Profile profile, UiState state, int x, int y, int mx, int my) {
        ensureColorState(state);
        if (clickTargetSelector(profile, state, x, y, mx, my)) return true;
        if (beginColorPick(state, mx, my, x, y)) return true;
        SlotData data = selectedSlotData(profile, state);
        if (inside(mx, my, x + 282, y + 338, 116, 24)) { data.color = state.color; state.status = "装飾カラーを適用: " + String.format(Locale.ROOT, "#%08X", state.color); return true; }
        if (inside(mx, my, x + 406, y + 338, 120, 24)) { data.color = 0xFFFFFFFF; state.status = "装飾カラーを解除"; return true; }
        // Reading the slot colour also recomputes hue, saturation, brightness and alpha, so the
        // picker jumps to that colour.
        if (inside(mx, my, x + 282, y + 370, 116, 24)) { setUiColor(state, data.color); state.status = "現在の装飾色を取得"; return true; }
        for (int i = 0; i < 16; i++) if (inside(mx, my, x + 18 + (i % 8) * 31, y + 424 + (i / 8) * 31, 27, 27)) { setUiColor(state, DEFAULT_PALETTE[i]); return true; }
        return false;
    }

    private static boolean clickTargetSelector(Profile profile, UiState state, int x, int y, int mx, int my) {
        if (inside(mx, my, x + 18, y + 88, 110, 22)) { state.armorSelection = true; return true; }
        if (inside(mx, my, x + 134, y + 88, 110, 22)) { state.armorSelection = false; return true; }
        if (inside(mx, my, x + 18, y + 118, 28, 22)) { if (state.armorSelection) state.armorSet = Math.floorMod(state.armorSet - 1, profile.armorSets); else state.handSet = Math.floorMod(state.handSet - 1, profile.handSets); return true; }
        if (inside(mx, my, x + 152, y + 118, 28, 22)) { if (state.armorSelection) state.armorSet = (state.armorSet + 1) % profile.armorSets; else state.handSet = (state.handSet + 1) % profile.handSets; return true; }
        if (state.armorSelection) {
            for (int i = 0; i < 4; i++) {
                if (inside(mx, my, x + 18 + i * 54, y + 150, 48, 22)) { state.armorPart = i; return true; }
            }
        } else {
            if (inside(mx, my, x + 18, y + 150, 100, 22)) { state.handSide = 0; return true; }
            if (inside(mx, my, x + 124, y + 150, 100, 22)) { state.handSide = 1; return true; }
        }
        return false;
    }

    /**
     * Preset-tab clicks: save writes the whole profile under the typed name, a row click copies
     * its name into the name field, load replaces the profile with the preset and saves it, and
     * delete removes the file.
     */
    private static boolean clickPreset(Object screen, Profile profile, UiState state, int x, int y, int mx, int my) {
        if (inside(mx, my, x + 18, y + 116, 112, 24)) { savePreset(profile, state.presetName); state.status = "プリセット保存: " + state.presetName; return true; }
        List<String> names = presetNames();
        int per = 8;
        // Rows past the end of the list are skipped, so only rows that show a name respond.
        int start = state.presetPage * per;
        for (int i = 0; i < per; i++) {
            int idx = start + i;
            if (idx >= names.size()) continue;
            int yy = y + 154 + i * 34;
            if (inside(mx, my, x + 18, yy, 260, 26)) { state.presetName = names.get(idx); return true; }
            if (inside(mx, my, x + 286, yy, 74, 26)) { loadPresetInto(profile, names.get(idx)); state.status = "呼び出し: " + names.get(idx); return true; }
            if (inside(mx, my, x + 366, yy, 74, 26)) { deletePreset(names.get(idx)); state.status = "削除: " + names.get(idx); return true; }
        }
        if (inside(mx, my, x + 18, y + 440, 38, 22)) { state.presetPage = Math.max(0, state.presetPage - 1); return true; }
        // The page number has no upper bound; pages past the last preset show empty rows.
        if (inside(mx, my, x + 142, y + 440, 38, 22)) { state.presetPage++; return true; }
        return false;
    }

    /**
     * Settings clicks: limits move by one within 1..8, transparency toggles, UI scale moves by 0.1
     * within 0.5..1.5 without the tenth-rounding of the header buttons, and the save button writes
     * the file at once.
     */
    private static boolean clickSettings(Object screen, Profile profile, UiState state, int x, int y, int mx, int my) {
        if (inside(mx, my, x + 268, y + 120, 30, 24)) { profile.armorSets = Math.max(1, profile.armorSets - 1); return true; }
        if (inside(mx, my, x + 340, y + 120, 30, 24)) { profile.armorSets = Math.min(MAX_ARMOR_SETS, profile.armorSets + 1); return true; }
        if (inside(mx, my, x + 268, y + 158, 30, 24)) { profile.handSets = Math.max(1, profile.handSets - 1); return true; }
        if (inside(mx, my, x + 340, y + 158, 30, 24)) { profile.handSets = Math.min(MAX_HAND_SETS, profile.handSets + 1); return true; }
        if (inside(mx, my, x + 18, y + 204, 310, 26)) { profile.playerTransparent = !profile.playerTransparent; return true; }
        if (inside(mx, my, x + 18, y + 322, 38, 24)) { profile.uiScale = clamp(profile.uiScale - 0.1f, 0.5f, 1.5f); return true; }
        if (inside(mx, my, x + 124, y + 322, 38, 24)) { profile.uiScale = clamp(profile.uiScale + 0.1f, 0.5f, 1.5f); return true; }
        if (inside(mx, my, x + 18, y + 372, 200, 26)) { saveProfile(profile); state.status = "設定を保存しました"; return true; }
        return false;
    }

    /**
     * Mode buttons at a 92-pixel pitch, axis buttons at a 46-pixel pitch 30 pixels lower, and the
     * snap toggle at +144.
     */
    private static boolean clickGizmo(UiState state, int x, int y, int mx, int my) {
        for (int i = 0; i < 3; i++) if (inside(mx, my, x + i * 92, y, 86, 22)) { state.gizmoMode = i; return true; }
        for (int i = 0; i < 3; i++) if (inside(mx, my, x + i * 46, y + 30, 40, 22)) { state.gizmoAxis = i; return true; }
        if (inside(mx, my, x + 144, y + 30, 132, 22)) { state.snap = !state.snap; return true; }
        return false;
    }

    /**
     * Turns a panel-space drag into one amount: X follows horizontal motion, Y follows upward
     * motion because screen y grows downward, and Z averages right and up motion. For dx 10 and dy
     * -4 that is 10 on X, 4 on Y and (10 + 4) / 2 = 7 on Z.
     */
    private static void applyDrag(Profile profile, UiState state, float dx, float dy) {
        float amount = state.gizmoAxis == 0 ? dx : state.gizmoAxis == 1 ? -dy : (dx - dy) * 0.5f;
        if (state.tab == 0) applyToTransform(selectedSlotData(profile, state).transform, state.gizmoMode, state.gizmoAxis, amount, state.snap);
        else if (state.tab == 1) { normalizeCanvas(profile, state); applyToCanvas(profile.canvases.get(state.canvasIndex), state.gizmoMode, state.gizmoAxis, amount, state.snap); }
    }

    /**
     * Move and size scale the amount by 0.01 and snap to 0.05; rotation uses the amount directly
     * in degrees and snaps to 5. With snap on, an amount of 7 on X moves 0.07, which from 0 rounds
     * to 0.05, while one event that moves less than half a step leaves the value unchanged. Sizes
     * are clamped to 0.05..12 after snapping.
     */
    private static void applyToTransform(CosmeticEditorData.Transform t, int mode, int axis, float amount, boolean snap) {
        if (mode == 0) {
            float small = amount * 0.01f;
            if (axis == 0) t.x = snap(t.x + small, snap ? 0.05f : 0.0f); else if (axis == 1) t.y = snap(t.y + small, snap ? 0.05f : 0.0f); else t.z = snap(t.z + small, snap ? 0.05f : 0.0f);
        } else if (mode == 1) {
            if (axis == 0) t.rx = snap(t.rx + amount, snap ? 5.0f : 0.0f); else if (axis == 1) t.ry = snap(t.ry + amount, snap ? 5.0f : 0.0f); else t.rz = snap(t.rz + amount, snap ? 5.0f : 0.0f);
        } else {
            float small = amount * 0.01f;
            if (axis == 0) t.sx = clamp(snap(t.sx + small, snap ? 0.05f : 0.0f), 0.05f, 12.0f); else if (axis == 1) t.sy = clamp(snap(t.sy + small, snap ? 0.05f : 0.0f), 0.05f, 12.0f); else t.sz = clamp(snap(t.sz + small, snap ? 0.05f : 0.0f), 0.05f, 12.0f);
        }
    }

    /**
     * Same rules as applyToTransform, but size mode changes the CanvasData's own sx, sy and sz
     * rather than the canvas's scale field.
     */
    private static void applyToCanvas(CanvasData data, int mode, int axis, float amount, boolean snap) {
        if (mode == 0) {
            float small = amount * 0.01f;
            if (axis == 0) data.canvas.x = snap(data.canvas.x + small, snap ? 0.05f : 0.0f); else if (axis == 1) data.canvas.y = snap(data.canvas.y + small, snap ? 0.05f : 0.0f); else data.canvas.z = snap(data.canvas.z + small, snap ? 0.05f : 0.0f);
        } else if (mode == 1) {
            if (axis == 0) data.canvas.rx = snap(data.canvas.rx + amount, snap ? 5.0f : 0.0f); else if (axis == 1) data.canvas.ry = snap(data.canvas.ry + amount, snap ? 5.0f : 0.0f); else data.canvas.rz = snap(data.canvas.rz + amount, snap ? 5.0f : 0.0f);
        } else {
            float small = amount * 0.01f;
            if (axis == 0) data.sx = clamp(snap(data.sx + small, snap ? 0.05f : 0.0f), 0.05f, 12.0f); else if (axis == 1) data.sy = clamp(snap(data.sy + small, snap ? 0.05f : 0.0f), 0.05f, 12.0f); else data.sz = clamp(snap(data.sz + small, snap ? 0.05f : 0.0f), 0.05f, 12.0f);
        }
    }

    /**
     * Maps a panel point to a grid cell and applies the current tool. During a pen or eraser
     * stroke it draws a line from the last painted cell so fast drags leave no gaps; the first
     * cell of a stroke and the other tools go through paintCell. Points outside the 16 by 16 grid
     * are ignored and do not move the stroke's last cell.
     */
    private static void paintAt(Profile profile, UiState state, int mx, int my, int x, int y) {
        normalizeCanvas(profile, state);
        CanvasData data = profile.canvases.get(state.canvasIndex);
        int gx = x + 18, gy = y + 145, cell = 18;
        // Integer division by the 18-pixel cell size; a point 40 pixels right of the grid's left
        // edge lands in column 2.
        int px = (mx - gx) / cell;
        int py = (my - gy) / cell;
        if (px < 0 || px > 15 || py < 0 || py > 15) return;
        if (state.drawing && state.lastPaintX >= 0 && (state.tool == 0 || state.tool == 3)) {
            paintLine(data.canvas.pixels, state.lastPaintX, state.lastPaintY, px, py, state.tool == 3 ? 0 : state.color);
        } else {
            paintCell(data.canvas.pixels, px, py, state.tool, state.color, state);
        }
        state.lastPaintX = px;
        state.lastPaintY = py;
    }

    /**
     * Tool 0 sets the pixel, 1 picks its colour (a transparent pixel picks opaque white), 2
     * flood-fills, and any other value clears the pixel to 0, which the grid draws as transparent.
     */
    private static void paintCell(int[] pixels, int px, int py, int tool, int color, UiState state) {
        int idx = py * 16 + px;
        if (tool == 0) pixels[idx] = color;
        else if (tool == 1) { int c = pixels[idx]; if ((c >>> 24) == 0) c = 0xFFFFFFFF; setUiColor(state, c); }
        else if (tool == 2) flood(pixels, px, py, color);
        else pixels[idx] = 0;
    }

    /**
     * Bresenham line over the grid that skips points off the 16 by 16 area. From (0,0) to (3,1):
     * dx 3, dy -1, err 2, painting (0,0), (1,0), (2,1), (3,1).
     */
    private static void paintLine(int[] pixels, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            if (x0 >= 0 && x0 < 16 && y0 >= 0 && y0 < 16) pixels[y0 * 16 + x0] = color;
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    /**
     * Four-neighbour breadth-first fill of every cell connected to the start that holds the
     * start's exact colour. The early return is needed: if the fill colour equals the target,
     * filled cells would still match and be queued forever. A cell can be queued more than once;
     * the check on removal skips cells already changed.
     */
    private static void flood(int[] pixels, int sx, int sy, int color) {
        int target = pixels[sy * 16 + sx];
        if (target == color) return;
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        queue.add(sy * 16 + sx);
        while (!queue.isEmpty()) {
            int idx = queue.removeFirst();
            if (pixels[idx] != target) continue;
            pixels[idx] = color;
            int x = idx % 16, y = idx / 16;
            if (x > 0) queue.add(idx - 1);
            if (x < 15) queue.add(idx + 1);
            if (y > 0) queue.add(idx - 16);
            if (y < 15) queue.add(idx + 16);
        }
    }

    // ------------------------------------------------------------------
    // Render API
    // ------------------------------------------------------------------
    public static CanvasRenderEntry[] canvasSnapshots(CosmeticEditorData data) {
        // Returns one snapshot entry per canvas for the renderer, or an empty array for null data.
        // Entries are built while holding the profile's monitor, the same lock saveProfile takes.
        if (data == null) return new CanvasRenderEntry[0];
        Profile profile = profile(data.owner, data);
        synchronized (profile) {
            CanvasRenderEntry[] out = new CanvasRenderEntry[profile.canvases.size()];
            for (int i = 0; i < out.length; i++) out[i] = new CanvasRenderEntry(profile.canvases.get(i));
            return out;
        }
    }

    /**
     * Armor render hook. For every armor set up to MAX_ARMOR_SETS, independent of the profile's
     * editor limit, and each of the four parts, it empties the entity's four-entry armor list,
     * puts only the cosmetic stack into that part and calls the game's armor layer under the
     * slot's transform, tint and optional animation lock, so the layer draws one piece per call.
     * Non-armor items in the head part are drawn as items instead. The original list, the
     * rendering flag and the pose depth are restored in finally even when something fails.
     */
    public static void renderArmor(Object layerHolder, Object pose, Object buffers, int light, Object entity,
                                   float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        int poseDepth = poseDepth(pose);
        Object list = null;
        Object[] saved = null;
        try {
            UUID owner = uuid(entity);
            CosmeticEditorData data = CosmeticEditorData.render(owner);
            Profile profile = profile(owner, data);
            Object inv = cosmeticInventory(owner);
            // Early returns skip drawing but still run the finally block; saved is still null
            // there, so the armor list is left untouched.
            if (inv == null) { return; }
            list = findArmorList(entity);
            if (list == null) { return; }
            // Snapshot of the real armor taken before any entry is overwritten; restoreList writes
            // it back afterwards.
            saved = listToArray(list);
            Object empty = emptyStack();
            // The layer holder must expose vanillaArmorLayer and renderMethod fields; without
            // either nothing is drawn.
            Object vanilla = getField(layerHolder, "vanillaArmorLayer");
            Method renderMethod = (Method) getField(layerHolder, "renderMethod");
            if (vanilla == null || renderMethod == null) { return; }
            // The rendering flag on the holder is raised for the whole loop and lowered both after
            // it and again in finally.
            setBoolean(layerHolder, "rendering", true);
            for (int set = 0; set < MAX_ARMOR_SETS; set++) {
                for (int part = 0; part < 4; part++) {
                    int slot = armorIndex(set, part);
                    Object stack = getStack(inv, slot);
                    if (isEmpty(stack)) continue;
                    SlotData slotData = profile.slots[slot];
                    if (!slotData.transform.visible) continue;
                    // All four entries are cleared for every piece, so a stack placed in an
                    // earlier iteration is never drawn twice.
                    for (int i = 0; i < 4; i++) listSet(list, i, empty);
                    // Part 3 takes the head path; anything there whose item class is not an
                    // ArmorItem subclass is drawn as an item on the head.
                    if (part == 3 && !isArmorItem(stack)) {
                        renderHeadItem(pose, buffers, light, entity, stack, slotData, layerHolder);
                    } else {
                        listSet(list, part, stack);
                        // Each piece gets its own push and a recorded depth, so anything the
                        // invoked layer leaves on the stack is popped before the next piece.
                        int depth = poseDepth(pose);
                        push(pose);
                        // A fixed slot calls freezeModel with the part index before drawing and
                        // hands its result to restoreModel afterwards; an unfixed slot uses an
                        // empty list.
                        List<Object[]> frozen = slotData.fixed ? freezeModel(layerHolder, part) : Collections.emptyList();
                        try {
                            applyTransform(pose, slotData.transform, slot);
                            beginTint(slotData.color);
                            Object tinted = tintBuffers(buffers, slotData.color);
                            renderMethod.invoke(vanilla, pose, tinted, light, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
                            flushBuffers(buffers);
                        } finally {
                            endTint();
                            restoreModel(frozen);
                            restoreDepth(pose, depth);
                        }
                    }
                }
            }
            setBoolean(layerHolder, "rendering", false);
            // Painted canvases are drawn once after all armor pieces, with the rendering flag
            // already lowered.
            CosmeRioPaintRenderer240.render(pose, buffers, light, entity, data);
        } catch (Throwable t) {
            if (!warnedRender) { warnedRender = true; System.err.println("[CosmerRio] armor render failed: " + t); t.printStackTrace(); }
        } finally {
            if (saved != null) restoreList(list, saved);
            try { setBoolean(layerHolder, "rendering", false); } catch (Throwable ignored) {}
            restoreDepth(pose, poseDepth);
        }
    }

    /**
     * Hand render hook working like renderArmor: for every hand set up to MAX_HAND_SETS and both
     * sides it clears the main and offhand lists, places the cosmetic stack at the selected main
     * index or at offhand index 0, and calls the game's hand layer under the slot's transform and
     * tint. Freeze indices 4 and 5 stand for main and offhand. Both lists and the pose depth are
     * restored in finally.
     */
    public static void renderHands(Object layerHolder, Object pose, Object buffers, int light, Object entity,
                                   float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        int poseDepth = poseDepth(pose);
        Object mainList = null, offList = null;
        Object[] saveMain = null, saveOff = null;
        try {
            UUID owner = uuid(entity);
            Profile profile = profile(owner, CosmeticEditorData.render(owner));
            Object inv = cosmeticInventory(owner);
            if (inv == null) return;
            Object hand = getField(layerHolder, "vanillaHandLayer");
            Method renderMethod = (Method) getField(layerHolder, "renderMethod");
            if (hand == null || renderMethod == null) return;
            // findHandLists takes the first list field with at least nine entries as the main list
            // and the first with exactly one entry as the offhand list.
            Object[] lists = findHandLists(entity);
            if (lists == null) return;
            mainList = lists[0]; offList = lists[1];
            // The stack goes into the main list at the index findMainIndex reads from the
            // inventory, which falls back to 0.
            int mainSel = findMainIndex(mainList, entity);
            // Both snapshots are taken on one line, so a non-null saveOff in finally means both
            // lists can be restored.
            saveMain = listToArray(mainList); saveOff = listToArray(offList);
            Object empty = emptyStack();
            setBoolean(layerHolder, "rendering", true);
            for (int set = 0; set < MAX_HAND_SETS; set++) {
                for (int side = 0; side < 2; side++) {
                    int slot = handIndex(set, side);
                    Object stack = getStack(inv, slot);
                    if (isEmpty(stack)) continue;
                    SlotData slotData = profile.slots[slot];
                    if (!slotData.transform.visible) continue;
                    clearList(mainList, empty); clearList(offList, empty);
                    listSet(side == 0 ? mainList : offList, side == 0 ? mainSel : 0, stack);
                    int depth = poseDepth(pose);
                    push(pose);
                    List<Object[]> frozen = slotData.fixed ? freezeModel(layerHolder, 4 + side) : Collections.emptyList();
                    try {
                        applyTransform(pose, slotData.transform, slot);
                        beginTint(slotData.color);
                        Object tinted = tintBuffers(buffers, slotData.color);
                        renderMethod.invoke(hand, pose, tinted, light, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
                        flushBuffers(buffers);
                    } finally {
                        endTint();
                        restoreModel(frozen);
                        restoreDepth(pose, depth);
                    }
                }
            }
            setBoolean(layerHolder, "rendering", false);
        } catch (Throwable t) {
            if (!warnedRender) { warnedRender = true; System.err.println("[CosmerRio] hand render failed: " + t); t.printStackTrace(); }
        } finally {
            if (saveOff != null) { restoreList(mainList, saveMain); restoreList(offList, saveOff); }
            try { setBoolean(layerHolder, "rendering", false); } catch (Throwable ignored) {}
            restoreDepth(pose, poseDepth);
        }
    }

    public static void renderFirstPersonHands(Object event) {
    }

    public static boolean slotMayPlace(Object stack, Object slot) {
        return true;
    }

    /**
     * Before a player is drawn, hides every model part when that player's profile asks for
     * transparency and records the old visibility. It always pushes exactly one list, empty when
     * nothing was hidden or anything failed, so the pop in postPlayerRender stays paired.
     */
    public static void prePlayerRender(Object event) {
        try {
            Object entity = invokeNoArg(event, "getEntity");
            List<Object[]> changed = new ArrayList<Object[]>();
            if (entity != null && profile(uuid(entity), CosmeticEditorData.render(uuid(entity))).playerTransparent) {
                Object renderer = invokeNoArg(event, "getRenderer");
                // Uses the renderer's model getter, or otherwise searches its fields up to three
                // levels deep for an object whose class name contains PlayerModel.
                Object model = renderer == null ? null : invokeNoArg(renderer, "getModel", "m_7200_");
                if (model == null && renderer != null) model = findObject(renderer, "PlayerModel", 3);
                hideModelRecursive(model, changed, new IdentityHashMap<Object, Boolean>());
            }
            HIDDEN_MODELS.get().push(changed);
        } catch (Throwable ignored) {
            HIDDEN_MODELS.get().push(new ArrayList<Object[]>());
        }
    }

    /**
     * Pops the list pushed by the matching prePlayerRender on this thread and restores every
     * recorded visibility flag; an empty stack means there is nothing to undo.
     */
    public static void postPlayerRender(Object event) {
        ArrayDeque<List<Object[]>> stack = HIDDEN_MODELS.get();
        if (!stack.isEmpty()) restoreVisibility(stack.pop());
    }

    /**
     * Cancels the arm render event for a player whose profile has transparency on; the player
     * comes from the event, or from a field of the game instance when the event has none. Any
     * failure leaves the event untouched.
     */
    public static void handleRenderArm(Object event) {
        try {
            Object player = invokeNoArg(event, "getPlayer");
            if (player == null) player = getFieldAnyValue(minecraft(), "f_91074_", "player");
            if (player == null || !profile(uuid(player), CosmeticEditorData.render(uuid(player))).playerTransparent) return;
            Method setCanceled = findCompatible(event.getClass(), new String[]{"setCanceled"}, 1);
            if (setCanceled != null) setCanceled.invoke(event, true);
        } catch (Throwable ignored) {}
    }

    // ------------------------------------------------------------------
    // Rendering details
    // ------------------------------------------------------------------
    private static void renderHeadItem(Object pose, Object buffers, int light, Object entity, Object stack, SlotData slot, Object modelHolder) throws Exception {
        // Draws a non-armor head item. With anchor 0 and no animation lock it follows the parent
        // model's head part through its translate-and-rotate method; when locked, or when no head
        // part is found, it moves down 1.5 units instead. The slot transform is applied next with
        // index 3 and the item is drawn with the HEAD display context; all pose and model changes
        // are undone in finally.
        int depth = poseDepth(pose);
        push(pose);
        List<Object[]> frozen = slot.fixed ? freezeModel(modelHolder, 3) : Collections.emptyList();
        try {
            // floorMod keeps negative stored anchors inside 0..9; only anchor 0 gets this head
            // placement, other anchors rely on applyTransform alone.
            if (Math.floorMod(slot.transform.anchor, 10) == 0) {
                Object parent = findParentModel(modelHolder);
                Object head = parent == null ? null : getFieldAny(parent, "head", "f_102808_");
                if (!slot.fixed && head != null) invokeWithPose(head, pose);
                else translate(pose, 0.0d, -1.5d, 0.0d);
            }
            applyTransform(pose, slot.transform, 3);
            beginTint(CosmerRioRenderCompat.headTint(stack, slot.color));
            invokeItem(stack, pose, tintBuffers(buffers, CosmerRioRenderCompat.headTint(stack, slot.color)), entity, light, "HEAD");
            flushBuffers(buffers);
        } finally {
            endTint();
            restoreModel(frozen);
            restoreDepth(pose, depth);
        }
    }

    private static float[] defaultPart(int index) {
        return switch (index) {
            case 0 -> new float[]{-1.9f, 12.0f, 0.0f, 0, 0, 0};
            case 1 -> new float[]{1.9f, 12.0f, 0.0f, 0, 0, 0};
            case 4 -> new float[]{-5.0f, 2.0f, 0.0f, 0, 0, 0};
            case 5 -> new float[]{5.0f, 2.0f, 0.0f, 0, 0, 0};
            default -> new float[]{0, 0, 0, 0, 0, 0};
        };
    }

    // ------------------------------------------------------------------
    // Profile persistence
    // ------------------------------------------------------------------
    private static Profile profile(UUID owner, CosmeticEditorData data) {
        // Returns the cached profile for an owner or loads it once. The data argument matters only
        // on that first load, where it seeds a profile that has no file; later calls ignore it.
        return PROFILES.computeIfAbsent(owner, key -> loadProfile(key, data));
    }

    /**
     * Builds a profile from the owner's properties file when one exists, applying defaults and
     * clamps to missing or bad values; otherwise seeds it from the legacy data when given, or else
     * keeps the constructor defaults.
     */
    private static Profile loadProfile(UUID owner, CosmeticEditorData fallback) {
        Profile profile = new Profile(owner);
        Path file = profileFile(owner);
        if (Files.isRegularFile(file)) {
            Properties p = loadProps(file);
            // Missing or unparsable limits fall back to 4 armor sets and 3 hand sets, the
            // constructor defaults, and are then clamped to 1..8.
            profile.armorSets = clampInt(parseInt(p.getProperty("armorSets"), 4), 1, MAX_ARMOR_SETS);
            profile.handSets = clampInt(parseInt(p.getProperty("handSets"), 3), 1, MAX_HAND_SETS);
            profile.uiScale = clamp(parseFloat(p.getProperty("uiScale"), 1.0f), 0.5f, 1.5f);
            profile.playerTransparent = Boolean.parseBoolean(p.getProperty("playerTransparent", "false"));
            for (int i = 0; i < SLOT_CAPACITY; i++) {
                SlotData slot = profile.slots[i];
                String prefix = "slot." + i + ".";
                // Stored anchors are not range-checked here; the code that uses them reduces them
                // with floorMod or % 10.
                slot.transform.anchor = parseInt(p.getProperty(prefix + "anchor"), 0);
                slot.transform.x = parseFloat(p.getProperty(prefix + "x"), 0.0f);
                slot.transform.y = parseFloat(p.getProperty(prefix + "y"), 0.0f);
                slot.transform.z = parseFloat(p.getProperty(prefix + "z"), 0.0f);
                slot.transform.rx = parseFloat(p.getProperty(prefix + "rx"), 0.0f);
                slot.transform.ry = parseFloat(p.getProperty(prefix + "ry"), 0.0f);
                slot.transform.rz = parseFloat(p.getProperty(prefix + "rz"), 0.0f);
                // nonZero turns a scale within 0.0001 of zero into 1, so a zero in the file gives
                // full size instead of a flattened piece.
                slot.transform.sx = nonZero(parseFloat(p.getProperty(prefix + "sx"), 1.0f));
                slot.transform.sy = nonZero(parseFloat(p.getProperty(prefix + "sy"), 1.0f));
                slot.transform.sz = nonZero(parseFloat(p.getProperty(prefix + "sz"), 1.0f));
                slot.transform.visible = Boolean.parseBoolean(p.getProperty(prefix + "visible", "true"));
                slot.fixed = Boolean.parseBoolean(p.getProperty(prefix + "fixed", "false"));
                // Colours are stored as eight hex digits and parsed as a long, so values of
                // 80000000 and above still fit; FFFF5555 becomes the int 0xFFFF5555.
                slot.color = parseColor(p.getProperty(prefix + "color"), 0xFFFFFFFF);
            }
            // The constructor's default canvas is dropped here; canvasCount returns at least 1, so
            // one canvas is always re-created even when the file holds no canvas entries.
            profile.canvases.clear();
            int count = canvasCount(p);
            for (int i = 0; i < count; i++) {
                CanvasData data = new CanvasData();
                String prefix = "canvas." + i + ".";
                data.canvas.anchor = parseInt(p.getProperty(prefix + "anchor"), 0);
                data.canvas.x = parseFloat(p.getProperty(prefix + "x"), 0.0f);
                data.canvas.y = parseFloat(p.getProperty(prefix + "y"), 0.0f);
                data.canvas.z = parseFloat(p.getProperty(prefix + "z"), 0.0f);
                data.canvas.rx = parseFloat(p.getProperty(prefix + "rx"), 0.0f);
                data.canvas.ry = parseFloat(p.getProperty(prefix + "ry"), 0.0f);
                data.canvas.rz = parseFloat(p.getProperty(prefix + "rz"), 0.0f);
                data.canvas.scale = nonZero(parseFloat(p.getProperty(prefix + "scale"), 1.0f));
                data.canvas.visible = Boolean.parseBoolean(p.getProperty(prefix + "visible", "true"));
                data.sx = nonZero(parseFloat(p.getProperty(prefix + "sx"), 1.0f));
                data.sy = nonZero(parseFloat(p.getProperty(prefix + "sy"), 1.0f));
                data.sz = nonZero(parseFloat(p.getProperty(prefix + "sz"), 1.0f));
                data.fixed = Boolean.parseBoolean(p.getProperty(prefix + "fixed", "false"));
                decodePixels(p.getProperty(prefix + "pixels"), data.canvas.pixels);
                profile.canvases.add(data);
            }
            return profile;
        }
        if (fallback != null) {
            // The legacy data only covers the first 22 slots; slots 22..47 keep their defaults,
            // and colours and locks are not taken from it.
            for (int i = 0; i < Math.min(22, fallback.transforms.length); i++) copyTransform(fallback.transforms[i], profile.slots[i].transform);
            profile.canvases.clear();
            for (CosmeticEditorData.Canvas canvas : fallback.canvases) {
                CanvasData data = new CanvasData();
                copyCanvasFields(canvas, data.canvas);
                profile.canvases.add(data);
            }
            // A legacy record without canvases still leaves one blank canvas.
            if (profile.canvases.isEmpty()) profile.canvases.add(new CanvasData());
        }
        return profile;
    }

    /**
     * Writes every profile value to the owner's file, replacing its contents; holding the
     * profile's monitor keeps canvasSnapshots on another thread from running during the write.
     */
    private static void saveProfile(Profile profile) {
        synchronized (profile) {
            Properties p = new Properties();
            writeProfile(p, profile);
            storeProps(profileFile(profile.owner), p, "CosmerRio v2.4.0 rebuilt profile");
        }
    }

    /**
     * Serialises a profile into flat keys: four top-level values, slot.N.* for all 48 slots,
     * canvas.N.* for each canvas and canvas.count. loadProfile and loadPresetInto read back
     * exactly these keys.
     */
    private static void writeProfile(Properties p, Profile profile) {
        p.setProperty("armorSets", Integer.toString(profile.armorSets));
        p.setProperty("handSets", Integer.toString(profile.handSets));
        p.setProperty("uiScale", Float.toString(profile.uiScale));
        p.setProperty("playerTransparent", Boolean.toString(profile.playerTransparent));
        for (int i = 0; i < SLOT_CAPACITY; i++) {
            SlotData s = profile.slots[i];
            String prefix = "slot." + i + ".";
            p.setProperty(prefix + "anchor", Integer.toString(s.transform.anchor));
            p.setProperty(prefix + "x", Float.toString(s.transform.x));
            p.setProperty(prefix + "y", Float.toString(s.transform.y));
            p.setProperty(prefix + "z", Float.toString(s.transform.z));
            p.setProperty(prefix + "rx", Float.toString(s.transform.rx));
            p.setProperty(prefix + "ry", Float.toString(s.transform.ry));
            p.setProperty(prefix + "rz", Float.toString(s.transform.rz));
            p.setProperty(prefix + "sx", Float.toString(s.transform.sx));
            p.setProperty(prefix + "sy", Float.toString(s.transform.sy));
            p.setProperty(prefix + "sz", Float.toString(s.transform.sz));
            p.setProperty(prefix + "visible", Boolean.toString(s.transform.visible));
            p.setProperty(prefix + "fixed", Boolean.toString(s.fixed));
            p.setProperty(prefix + "color", String.format(Locale.ROOT, "%08X", s.color));
        }
        // canvas.count tells the readers how many canvas.N prefixes to read.
        p.setProperty("canvas.count", Integer.toString(profile.canvases.size()));
        for (int i = 0; i < profile.canvases.size(); i++) {
            CanvasData c = profile.canvases.get(i);
            String prefix = "canvas." + i + ".";
            p.setProperty(prefix + "anchor", Integer.toString(c.canvas.anchor));
            p.setProperty(prefix + "x", Float.toString(c.canvas.x));
            p.setProperty(prefix + "y", Float.toString(c.canvas.y));
            p.setProperty(prefix + "z", Float.toString(c.canvas.z));
            p.setProperty(prefix + "rx", Float.toString(c.canvas.rx));
            p.setProperty(prefix + "ry", Float.toString(c.canvas.ry));
            p.setProperty(prefix + "rz", Float.toString(c.canvas.rz));
            p.setProperty(prefix + "scale", Float.toString(c.canvas.scale));
            p.setProperty(prefix + "visible", Boolean.toString(c.canvas.visible));
            p.setProperty(prefix + "sx", Float.toString(c.sx));
            p.setProperty(prefix + "sy", Float.toString(c.sy));
            p.setProperty(prefix + "sz", Float.toString(c.sz));
            p.setProperty(prefix + "fixed", Boolean.toString(c.fixed));
            p.setProperty(prefix + "pixels", encodePixels(c.canvas.pixels));
        }
    }

    /**
     * Copies the first 22 slot transforms into the legacy data and marks it dirty; colours, locks
     * and slots above 21 exist only in the profile.
     */
    private static void syncLegacyFromProfile(Profile profile, CosmeticEditorData data) {
        for (int i = 0; i < Math.min(22, data.transforms.length); i++) copyTransform(profile.slots[i].transform, data.transforms[i]);
        data.markDirty();
    }

    /**
     * All profile and preset files live under user.dir/config/cosmeticarmorreworked/editor/v220,
     * with the current directory as base when user.dir is unset.
     */
    private static Path root() {
        return Paths.get(System.getProperty("user.dir", "."), "config", "cosmeticarmorreworked", "editor", "v220");
    }

    /**
     * One file per player, named by the UUID's string form.
     */
    private static Path profileFile(UUID owner) {
        return root().resolve(owner + ".properties");
    }

    private static Path presetDir() {
        return root().resolve("presets");
    }

    /**
     * Directory scanned for older .cospreset files, which migrateLegacyPresets converts into
     * presetDir.
     */
    private static Path legacyPresetDir() {
        return Paths.get(System.getProperty("user.dir", "."), "config", "cosmeticarmorreworked", "editor", "presets");
    }

    /**
     * Converts each legacy .cospreset file once: a file whose converted target already exists is
     * skipped, so reruns never overwrite presets saved since. Each file is decoded with
     * CosmeticEditorData.decode, its 22 transforms and canvases fill a fresh profile, and
     * writeProfile stores it. A file that fails to decode is skipped, while a directory error ends
     * the pass silently.
     */
    private static synchronized void migrateLegacyPresets(UUID owner) {
        Path old = legacyPresetDir();
        if (!Files.isDirectory(old)) return;
        try {
            Files.createDirectories(presetDir());
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(old, "*.cospreset")) {
                for (Path file : stream) {
                    String name = file.getFileName().toString();
                    // The glob guarantees the suffix, so this strips exactly .cospreset;
                    // Knight.cospreset becomes Knight.
                    String base = name.substring(0, name.length() - ".cospreset".length());
                    Path target = presetDir().resolve(sanitize(base) + ".properties");
                    if (Files.isRegularFile(target)) continue;
                    try {
                        CosmeticEditorData data = CosmeticEditorData.decode(owner, Files.readString(file, StandardCharsets.UTF_8));
                        Profile p = new Profile(owner);
                        for (int i = 0; i < Math.min(22, data.transforms.length); i++) copyTransform(data.transforms[i], p.slots[i].transform);
                        p.canvases.clear();
                        for (CosmeticEditorData.Canvas cs : data.canvases) {
                            CanvasData c = new CanvasData();
                            copyCanvasFields(cs, c.canvas);
                            p.canvases.add(c);
                        }
                        if (p.canvases.isEmpty()) p.canvases.add(new CanvasData());
                        Properties props = new Properties();
                        writeProfile(props, p);
                        storeProps(target, props, "CosmerRio migrated legacy preset");
                    } catch (Throwable ignored) {}
                }
            }
        } catch (IOException ignored) {}
    }

    /**
     * Stores the whole profile, including limits, UI scale and transparency, as a preset; an
     * existing preset with the same sanitised name is overwritten.
     */
    private static void savePreset(Profile profile, String name) {
        Properties p = new Properties();
        writeProfile(p, profile);
        storeProps(presetDir().resolve(sanitize(name) + ".properties"), p, "CosmerRio preset");
    }

    /**
     * Replaces the profile with a preset's values and saves it. Values are parsed into a scratch
     * profile first, using the target's own top-level settings as fallbacks, and only then copied
     * over. A missing or unreadable preset gives empty properties, which resets every slot to
     * defaults and leaves one blank canvas.
     */
    private static void loadPresetInto(Profile target, String name) {
        Properties p = loadProps(presetDir().resolve(sanitize(name) + ".properties"));
        Profile loaded = new Profile(target.owner);
        loaded.armorSets = clampInt(parseInt(p.getProperty("armorSets"), target.armorSets), 1, MAX_ARMOR_SETS);
        loaded.handSets = clampInt(parseInt(p.getProperty("handSets"), target.handSets), 1, MAX_HAND_SETS);
        loaded.uiScale = clamp(parseFloat(p.getProperty("uiScale"), target.uiScale), 0.5f, 1.5f);
        loaded.playerTransparent = Boolean.parseBoolean(p.getProperty("playerTransparent", Boolean.toString(target.playerTransparent)));
        for (int i = 0; i < SLOT_CAPACITY; i++) {
            SlotData s = loaded.slots[i];
            String prefix = "slot." + i + ".";
            s.transform.anchor = parseInt(p.getProperty(prefix + "anchor"), 0);
            s.transform.x = parseFloat(p.getProperty(prefix + "x"), 0.0f); s.transform.y = parseFloat(p.getProperty(prefix + "y"), 0.0f); s.transform.z = parseFloat(p.getProperty(prefix + "z"), 0.0f);
            s.transform.rx = parseFloat(p.getProperty(prefix + "rx"), 0.0f); s.transform.ry = parseFloat(p.getProperty(prefix + "ry"), 0.0f); s.transform.rz = parseFloat(p.getProperty(prefix + "rz"), 0.0f);
            s.transform.sx = nonZero(parseFloat(p.getProperty(prefix + "sx"), 1.0f)); s.transform.sy = nonZero(parseFloat(p.getProperty(prefix + "sy"), 1.0f)); s.transform.sz = nonZero(parseFloat(p.getProperty(prefix + "sz"), 1.0f));
            s.transform.visible = Boolean.parseBoolean(p.getProperty(prefix + "visible", "true"));
            s.fixed = Boolean.parseBoolean(p.getProperty(prefix + "fixed", "false"));
            s.color = parseColor(p.getProperty(prefix + "color"), 0xFFFFFFFF);
        }
        loaded.canvases.clear();
        int count = canvasCount(p);
        for (int i = 0; i < count; i++) {
            CanvasData c = new CanvasData();
            String prefix = "canvas." + i + ".";
            c.canvas.anchor = parseInt(p.getProperty(prefix + "anchor"), 0);
            c.canvas.x = parseFloat(p.getProperty(prefix + "x"), 0.0f); c.canvas.y = parseFloat(p.getProperty(prefix + "y"), 0.0f); c.canvas.z = parseFloat(p.getProperty(prefix + "z"), 0.0f);
            c.canvas.rx = parseFloat(p.getProperty(prefix + "rx"), 0.0f); c.canvas.ry = parseFloat(p.getProperty(prefix + "ry"), 0.0f); c.canvas.rz = parseFloat(p.getProperty(prefix + "rz"), 0.0f);
            c.canvas.scale = nonZero(parseFloat(p.getProperty(prefix + "scale"), 1.0f)); c.canvas.visible = Boolean.parseBoolean(p.getProperty(prefix + "visible", "true"));
            c.sx = nonZero(parseFloat(p.getProperty(prefix + "sx"), 1.0f)); c.sy = nonZero(parseFloat(p.getProperty(prefix + "sy"), 1.0f)); c.sz = nonZero(parseFloat(p.getProperty(prefix + "sz"), 1.0f));
            c.fixed = Boolean.parseBoolean(p.getProperty(prefix + "fixed", "false"));
            decodePixels(p.getProperty(prefix + "pixels"), c.canvas.pixels);
            loaded.canvases.add(c);
        }
        // Slots and canvases are copied field by field into the target rather than shared with the
        // scratch profile.
        target.armorSets = loaded.armorSets; target.handSets = loaded.handSets; target.uiScale = loaded.uiScale; target.playerTransparent = loaded.playerTransparent;
        for (int i = 0; i < SLOT_CAPACITY; i++) copySlotInto(loaded.slots[i], target.slots[i]);
        target.canvases.clear();
        for (CanvasData c : loaded.canvases) target.canvases.add(copyCanvas(c));
        saveProfile(target);
    }

    /**
     * Lists preset names: creates the directory if needed, strips .properties, sorts
     * case-insensitively, and returns an empty list on any I/O error.
     */
    private static List<String> presetNames() {
        try {
            Files.createDirectories(presetDir());
            List<String> names = new ArrayList<String>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(presetDir(), "*.properties")) {
                for (Path p : stream) names.add(p.getFileName().toString().replaceFirst("\\.properties$", ""));
            }
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            return names;
        } catch (IOException e) {
            return new ArrayList<String>();
        }
    }

    /**
     * Deletes by sanitised name, so a displayed name maps back to its file only when sanitising it
     * gives the same base name; a missing file is not an error.
     */
    private static void deletePreset(String name) {
        try { Files.deleteIfExists(presetDir().resolve(sanitize(name) + ".properties")); } catch (IOException ignored) {}
    }

    // ------------------------------------------------------------------
    // Small state helpers
    // ------------------------------------------------------------------
    private static int selectedIndex(Profile profile, UiState state) {
        // Clamps the stored set to the current limit minus one, so after lowering the armor limit
        // from 4 to 2 a stored set 3 edits set 1; limits are at least 1, so the result is never
        // negative.
        return state.armorSelection ? armorIndex(Math.min(state.armorSet, profile.armorSets - 1), state.armorPart) : handIndex(Math.min(state.handSet, profile.handSets - 1), state.handSide);
    }

    private static SlotData selectedSlotData(Profile profile, UiState state) {
        return profile.slots[selectedIndex(profile, state)];
    }

    // Sets 0-3 use slots 0-15; further sets follow the 22 legacy slots.
    public static int armorIndex(int set, int part) {
        // Part p of set s: set 2 part 3 is slot 11, and set 5 part 0 is 22 + 4 = 26.
        return set < 4 ? set * 4 + part : 22 + (set - 4) * 4 + part;
    }

    // Sets 0-2 use slots 16-21; further sets follow the extra armor slots.
    public static int handIndex(int set, int side) {
        // Set 1 side 1 is 16 + 2 + 1 = 19, and set 4 side 0 is 38 + 2 = 40.
        return set < 3 ? 16 + set * 2 + side : 38 + (set - 3) * 2 + side;
    }

    /**
     * Ensures at least one canvas and clamps canvasIndex into 0..size-1; every canvas lookup by
     * index runs this first.
     */
    private static void normalizeCanvas(Profile profile, UiState state) {
        if (profile.canvases.isEmpty()) profile.canvases.add(new CanvasData());
        state.canvasIndex = Math.max(0, Math.min(profile.canvases.size() - 1, state.canvasIndex));
    }

    private static SlotData copySlot(SlotData input) {
        SlotData out = new SlotData(); copySlotInto(input, out); return out;
    }

    private static void copySlotInto(SlotData input, SlotData output) {
        copyTransform(input.transform, output.transform); output.fixed = input.fixed; output.color = input.color;
    }

    private static CanvasData copyCanvas(CanvasData input) {
        CanvasData out = new CanvasData(); copyCanvasInto(input, out); return out;
    }

    /**
     * Copies position, rotation, scale, visibility and pixels, then the extra scales and the lock;
     * copyCanvasFields copies only as many pixels as both arrays hold.
     */
    private static void copyCanvasInto(CanvasData input, CanvasData output) {
        copyCanvasFields(input.canvas, output.canvas); output.sx = input.sx; output.sy = input.sy; output.sz = input.sz; output.fixed = input.fixed;
    }

    /**
     * Field-by-field copy of every transform value, including the anchor and visibility.
     */
    private static void copyTransform(CosmeticEditorData.Transform input, CosmeticEditorData.Transform output) {
        output.anchor = input.anchor; output.x = input.x; output.y = input.y; output.z = input.z; output.rx = input.rx; output.ry = input.ry; output.rz = input.rz;
        output.sx = input.sx; output.sy = input.sy; output.sz = input.sz; output.visible = input.visible;
    }

    private static void copyCanvasFields(CosmeticEditorData.Canvas input, CosmeticEditorData.Canvas output) {
        output.anchor = input.anchor; output.x = input.x; output.y = input.y; output.z = input.z; output.rx = input.rx; output.ry = input.ry; output.rz = input.rz;
        output.scale = input.scale; output.visible = input.visible; System.arraycopy(input.pixels, 0, output.pixels, 0, Math.min(input.pixels.length, output.pixels.length));
    }

    /**
     * Adds a button step to value index 0..8 in the same order as the transform rows; only the
     * three sizes are clamped, to 0.05..12, and any other index is ignored.
     */
    private static void adjustTransform(CosmeticEditorData.Transform t, int index, float amount) {
        switch (index) {
            case 0 -> t.x += amount; case 1 -> t.y += amount; case 2 -> t.z += amount;
            case 3 -> t.rx += amount; case 4 -> t.ry += amount; case 5 -> t.rz += amount;
            case 6 -> t.sx = clamp(t.sx + amount, 0.05f, 12.0f); case 7 -> t.sy = clamp(t.sy + amount, 0.05f, 12.0f); case 8 -> t.sz = clamp(t.sz + amount, 0.05f, 12.0f);
            default -> {}
        }
    }

    /**
     * Step per button press: 0.05 for positions (0..2) and sizes (6..8), 5 degrees for rotations
     * (3..5).
     */
    private static float step(int index) { return index < 3 ? 0.05f : index < 6 ? 5.0f : 0.05f; }

    /**
     * Ten anchor labels; floorMod maps any int, including negatives, onto one of them, so -1 gives
     * the last label.
     */
    private static String anchorName(int anchor) {
        return new String[]{"元位置", "頭", "胴体", "背中", "右腕", "左腕", "右脚", "左脚", "足元", "前方"}[Math.floorMod(anchor, 10)];
    }

    /**
     * Delegates to CosmeticEditorRuntime.applyTransform through reflection, looking it up once and
     * caching it; the slot index is passed through unchanged.
     */
    private static void applyTransform(Object pose, CosmeticEditorData.Transform t, int index) throws Exception {
        Method m = runtimeApplyTransform;
        if (m == null) {
            m = CosmeticEditorRuntime.class.getDeclaredMethod("applyTransform", Object.class, CosmeticEditorData.Transform.class, int.class);
            m.setAccessible(true);
            runtimeApplyTransform = m;
        }
        m.invoke(null, pose, t, index);
    }

    // ------------------------------------------------------------------
    // Reflection / Minecraft compatibility helpers
    // ------------------------------------------------------------------
    private static Object cosmeticInventory(UUID owner) {
        // Finds a player's cosmetic inventory through the static ModObjects.invMan, trying the
        // Client-suffixed getter name first; any failure returns null, which makes the render
        // hooks skip drawing.
        try {
            Class<?> objects = Class.forName("lain.mods.cos.impl.ModObjects");
            Field invMan = objects.getDeclaredField("invMan");
            invMan.setAccessible(true);
            Object man = invMan.get(null);
            Method m = findCompatible(man.getClass(), new String[]{"getCosArmorInventoryClient", "getCosArmorInventory"}, 1);
            return m == null ? null : m.invoke(man, owner);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Reads one slot through the first matching method name; a failure yields null, which isEmpty
     * treats as empty.
     */
    private static Object getStack(Object inv, int slot) {
        try {
            Method m = findCompatible(inv.getClass(), new String[]{"getStackInSlot", "m_8020_"}, 1);
            return m == null ? null : m.invoke(inv, slot);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Returns the first List field on the player's inventory that currently holds exactly four
     * entries, used as the armor list.
     */
    private static Object findArmorList(Object entity) {
        try {
            Object inv = invokeNoArg(entity, "m_150109_", "getInventory");
            if (inv == null) return null;
            for (Field f : allFields(inv.getClass())) {
                if (List.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object value = f.get(inv);
                    if (value instanceof List<?> l && l.size() == 4) return value;
                }
            }
            return null;
        } catch (Throwable ignored) { return null; }
    }

    private static Object[] findHandLists(Object entity) {
        try {
            Object inv = invokeNoArg(entity, "m_150109_", "getInventory");
            Object main = null, off = null;
            for (Field f : allFields(inv.getClass())) {
                if (List.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object value = f.get(inv);
                    if (!(value instanceof List<?> l)) continue;
                    if (l.size() >= 9 && main == null) main = value;
                    else if (l.size() == 1 && off == null) off = value;
                }
            }
            return main == null || off == null ? null : new Object[]{main, off};
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Reads the inventory's selected field; a non-Integer value or any failure gives 0.
     */
    private static int findMainIndex(Object list, Object entity) {
        try {
            Object selected = getFieldAnyValue(invokeNoArg(entity, "m_150109_", "getInventory"), "f_35977_", "selected");
            return selected instanceof Integer i ? i : 0;
        } catch (Throwable ignored) { return 0; }
    }

    /**
     * Finds a public static ItemStack field whose value reports itself empty; the render hooks use
     * it to blank list entries.
     */
    private static Object emptyStack() {
        try {
            Class<?> stack = Class.forName("net.minecraft.world.item.ItemStack");
            for (Field f : stack.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && stack.isAssignableFrom(f.getType())) {
                    Object value = f.get(null);
                    if (value != null && isEmpty(value)) return value;
                }
            }
            return null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Null counts as empty; a stack with no matching isEmpty method, or whose call fails, counts
     * as not empty.
     */
    private static boolean isEmpty(Object stack) {
        if (stack == null) return true;
        try {
            Method m = findCompatible(stack.getClass(), new String[]{"m_41619_", "isEmpty"}, 0);
            return m != null && Boolean.TRUE.equals(m.invoke(stack));
        } catch (Throwable ignored) { return false; }
    }

    /**
     * True when the item's class or any superclass has a name ending in ArmorItem.
     */
    private static boolean isArmorItem(Object stack) {
        try {
            Object item = invokeNoArg(stack, "m_41720_", "getItem");
            Class<?> c = item.getClass();
            while (c != null) {
                if (c.getName().endsWith("ArmorItem")) return true;
                c = c.getSuperclass();
            }
            return false;
        } catch (Throwable ignored) { return false; }
    }

    private static UUID uuid(Object entity) throws Exception {
        return (UUID) invokeNoArg(entity, "m_20148_", "getUUID");
    }

    private static Object[] listToArray(Object listObject) {
        return ((List<?>) listObject).toArray();
    }

    /**
     * Writes the saved entries back by index, up to the shorter of the list and the snapshot.
     */
    private static void restoreList(Object listObject, Object[] values) {
        List<Object> l = (List<Object>) listObject;
        for (int i = 0; i < Math.min(l.size(), values.length); i++) l.set(i, values[i]);
    }

    private static void listSet(Object listObject, int index, Object value) {
        ((List<Object>) listObject).set(index, value);
    }

    private static void clearList(Object listObject, Object empty) {
        List<Object> l = (List<Object>) listObject;
        for (int i = 0; i < l.size(); i++) l.set(i, empty);
    }

    /**
     * Calls the discovered item render method, filling each parameter by its type name: stack,
     * pose, buffers, the named display context, level, then entity. The Level test comes before
     * the Entity test, so a level parameter never receives the entity. int parameters get light
     * first, 655360 second and 0 after that, so three ints receive light, 655360, 0; booleans get
     * false, floats 0 and anything else null.
     */
    private static void invokeItem(Object stack, Object pose, Object buffers, Object entity, int light, String contextName) throws Exception {
        ensureItemRenderer();
        if (itemRenderMethod == null) return;
        Class<?>[] types = itemRenderMethod.getParameterTypes();
        Object[] args = new Object[types.length];
        int ints = 0;
        Object level = invokeNoArg(entity, "m_9236_", "level", "getCommandSenderWorld");
        for (int i = 0; i < types.length; i++) {
            String n = types[i].getName();
            if (n.endsWith("ItemStack")) args[i] = stack;
            else if (n.endsWith("PoseStack")) args[i] = pose;
            else if (n.contains("MultiBufferSource")) args[i] = buffers;
            else if (n.endsWith("ItemDisplayContext")) args[i] = enumValue(types[i], contextName);
            else if (n.endsWith("Level")) args[i] = level;
            else if (n.endsWith("LivingEntity") || n.endsWith("Entity")) args[i] = entity;
            else if (types[i] == int.class) args[i] = ints++ == 0 ? light : ints == 2 ? 655360 : 0;
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == float.class) args[i] = 0.0f;
            else args[i] = null;
        }
        itemRenderMethod.invoke(itemRenderer, args);
    }

    /**
     * Finds the item renderer once: the first non-null field of the game instance whose type name
     * ends in ItemRenderer, otherwise the getter; then the first public method with ItemStack,
     * PoseStack and MultiBufferSource parameters and 7 to 11 parameters in total. getMethods
     * returns methods in no fixed order, so which qualifying method is chosen is not guaranteed.
     * Both results are cached in the static fields.
     */
    private static void ensureItemRenderer() throws Exception {
        if (itemRenderer != null && itemRenderMethod != null) return;
        Object mc = minecraft();
        for (Field f : allFields(mc.getClass())) {
            if (f.getType().getName().endsWith("ItemRenderer")) {
                f.setAccessible(true);
                itemRenderer = f.get(mc);
                if (itemRenderer != null) break;
            }
        }
        if (itemRenderer == null) itemRenderer = invokeNoArg(mc, "m_91291_", "getItemRenderer");
        if (itemRenderer == null) return;
        for (Method m : itemRenderer.getClass().getMethods()) {
            boolean stack = false, pose = false, buffer = false;
            for (Class<?> t : m.getParameterTypes()) {
                String n = t.getName();
                stack |= n.endsWith("ItemStack"); pose |= n.endsWith("PoseStack"); buffer |= n.contains("MultiBufferSource");
            }
            if (stack && pose && buffer && m.getParameterCount() >= 7 && m.getParameterCount() <= 11) {
                m.setAccessible(true); itemRenderMethod = m; break;
            }
        }
    }

    /**
     * Returns the first non-null result of a static no-argument method on the Minecraft class that
     * returns that class, or null.
     */
    private static Object minecraft() {
        try {
            Class<?> mc = Class.forName("net.minecraft.client.Minecraft");
            for (Method m : mc.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0 && mc.isAssignableFrom(m.getReturnType())) {
                    m.setAccessible(true);
                    Object value = m.invoke(null);
                    if (value != null) return value;
                }
            }
            return null;
        } catch (Throwable ignored) { return null; }
    }

    private static Object findParentModel(Object modelLike) {
        Object direct = invokeNoArg(modelLike, "m_117386_", "getParentModel");
        if (direct != null) return direct;
        return findObject(modelLike, "Model", 2);
    }

    private static void invokeWithPose(Object model, Object pose) {
        try {
            Method m = findCompatible(model.getClass(), new String[]{"m_104299_", "translateAndRotate"}, 1);
            if (m != null) m.invoke(model, pose);
        } catch (Throwable ignored) {}
    }

    /**
     * Depth-limited search of instance fields for an object whose class name contains the needle;
     * depth 0 checks only the root's own fields, and depth 2 also checks two nested levels. Fields
     * that cannot be read are skipped.
     */
    private static Object findObject(Object root, String nameNeedle, int maxDepth) {
        if (root == null || maxDepth < 0) return null;
        for (Field f : allFields(root.getClass())) {
            try {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object v = f.get(root);
                if (v == null) continue;
                String n = v.getClass().getName();
                if (n.contains(nameNeedle)) return v;
                if (maxDepth > 0) {
                    Object found = findObject(v, nameNeedle, maxDepth - 1);
                    if (found != null) return found;
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Hides a model tree: for a ModelPart it records part, field and old value, clears visible,
     * then walks the part's collections and map values for children; for any other object it
     * follows fields whose value is a ModelPart. The identity map stops cycles and records each
     * part only once.
     */
    private static void hideModelRecursive(Object model, List<Object[]> changed, IdentityHashMap<Object, Boolean> seen) {
        if (model == null || seen.put(model, Boolean.TRUE) != null) return;
        String name = model.getClass().getName();
        if (name.endsWith("ModelPart")) {
            Field visible = findFieldAny(model.getClass(), "visible", "f_104207_");
            if (visible != null) {
                try { visible.setAccessible(true); boolean old = visible.getBoolean(model); changed.add(new Object[]{model, visible, old}); visible.setBoolean(model, false); } catch (Throwable ignored) {}
            }
            for (Field f : allFields(model.getClass())) {
                try {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true); Object v = f.get(model);
                    if (v instanceof Iterable<?> it) for (Object item : it) hideModelRecursive(item, changed, seen);
                    else if (v instanceof Map<?, ?> map) for (Object item : map.values()) hideModelRecursive(item, changed, seen);
                } catch (Throwable ignored) {}
            }
        } else {
            for (Field f : allFields(model.getClass())) {
                try {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true); Object v = f.get(model);
                    if (v != null && v.getClass().getName().contains("ModelPart")) hideModelRecursive(v, changed, seen);
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Restores the records newest first, writing back each saved visibility value.
     */
    private static void restoreVisibility(List<Object[]> changed) {
        for (int i = changed.size() - 1; i >= 0; i--) {
            Object[] entry = changed.get(i);
            try { ((Field) entry[1]).setBoolean(entry[0], (Boolean) entry[2]); } catch (Throwable ignored) {}
        }
    }

    private static float[] readPart(Object part) {
        try {
            return new float[]{getFloat(part, "x", "f_104200_"), getFloat(part, "y", "f_104201_"), getFloat(part, "z", "f_104202_"),
                getFloat(part, "xRot", "f_104203_"), getFloat(part, "yRot", "f_104204_"), getFloat(part, "zRot", "f_104205_")};
        } catch (Throwable ignored) { return null; }
    }

    private static void writePart(Object part, float[] values) throws Exception {
        setFloat(part, values[0], "x", "f_104200_"); setFloat(part, values[1], "y", "f_104201_"); setFloat(part, values[2], "z", "f_104202_");
        setFloat(part, values[3], "xRot", "f_104203_"); setFloat(part, values[4], "yRot", "f_104204_"); setFloat(part, values[5], "zRot", "f_104205_");
    }

    private static float getFloat(Object part, String... names) throws Exception {
        Field f = findFieldAny(part.getClass(), names); f.setAccessible(true); return f.getFloat(part);
    }

    private static void setFloat(Object part, float value, String... names) throws Exception {
        Field f = findFieldAny(part.getClass(), names); if (f != null) { f.setAccessible(true); f.setFloat(part, value); }
    }

    private static Object pose(Object graphics) {
        return invokeNoArg(graphics, "m_280168_", "pose");
    }

    private static void push(Object pose) {
        invokeNamed(pose, new String[]{"m_85836_", "pushPose"});
    }

    private static void pop(Object pose) {
        invokeNamed(pose, new String[]{"m_85849_", "popPose"});
    }

    /**
     * Methods are matched by exact parameter types, so translate needs (double, double, double)
     * and scale (float, float, float); the first such method found, subclass first, that runs
     * without throwing is used.
     */
    private static void translate(Object pose, double x, double y, double z) {
        invokeByTypes(pose, new Class<?>[]{double.class, double.class, double.class}, x, y, z);
    }

    private static void scale(Object pose, float x, float y, float z) {
        invokeByTypes(pose, new Class<?>[]{float.class, float.class, float.class}, x, y, z);
    }

    /**
     * Pose-stack depth read from the size of the first Deque field; -1 when none is found, which
     * makes restoreDepth do nothing.
     */
    private static int poseDepth(Object pose) {
        try {
            for (Field f : allFields(pose.getClass())) {
                if (Deque.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object value = f.get(pose);
                    if (value instanceof Collection<?> c) return c.size();
                }
            }
            return -1;
        } catch (Throwable ignored) { return -1; }
    }

    /**
     * Pops until the stack is back at the target depth, at most 128 times, so a pop that never
     * shrinks the stack cannot loop forever.
     */
    private static void restoreDepth(Object pose, int targetDepth) {
        if (targetDepth < 0) return;
        for (int i = 0; i < 128 && poseDepth(pose) > targetDepth; i++) pop(pose);
    }

    /**
     * Draws the local player through the inventory screen's static seven-parameter renderer; yaw
     * and pitch are passed as offsets scaled by 2.2 and 1.8, with 15 added to the vertical one. A
     * missing player or method draws nothing.
     */
    private static void renderPlayerPreview(Object graphics, int centerX, int bottomY, int size, float yaw, float pitch) {
        try {
            Object mc = minecraft();
            Object player = getFieldAnyValue(mc, "f_91074_", "player");
            if (player == null) return;
            Class<?> inventoryScreen = Class.forName("net.minecraft.client.gui.screens.inventory.InventoryScreen");
            for (Method m : inventoryScreen.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (Modifier.isStatic(m.getModifiers()) && p.length == 7 && p[0].getName().endsWith("GuiGraphics")
                        && p[1] == int.class && p[2] == int.class && p[3] == int.class && p[4] == float.class && p[5] == float.class) {
                    m.setAccessible(true);
                    // Offsets from the model (x, y - 50) to the point (centerX - yaw * 2.2, bottomY - 65 - pitch * 1.8).
                    m.invoke(null, graphics, centerX, bottomY, size, yaw * 2.2f, 15.0f + pitch * 1.8f, player);
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

    private static double[] virtual(Object screen, Profile profile, double rawX, double rawY) {
        Layout l = layout(screen, profile, rawX, rawY);
        return new double[]{l.mouseX, l.mouseY, 0, 0, l.scale};
    }

    /**
     * Panel scale is the UI scale (0.5..1.5) but never more than fits the screen with a 4-pixel
     * margin on each side, and never under 0.25; the panel is centred. On a 960 by 540 screen at
     * UI scale 1.0 the fit limits are 1.058 and 1.023, so scale 1.0 and origin (30, 10), and a raw
     * mouse at (100, 50) becomes panel (70, 40).
     */
    private static Layout layout(Object screen, Profile profile, double rawX, double rawY) {
        int sw = screenWidth(screen);
        int sh = screenHeight(screen);
        float scale = Math.max(0.25f, Math.min(clamp(profile.uiScale, 0.5f, 1.5f), Math.min((sw - 8.0f) / BASE_W, (sh - 8.0f) / BASE_H)));
        double ox = (sw - BASE_W * scale) * 0.5d;
        double oy = (sh - BASE_H * scale) * 0.5d;
        return new Layout(scale, ox, oy, (rawX - ox) / scale, (rawY - oy) / scale);
    }

    /**
     * Label for the current mode and axis; floorMod keeps out-of-range values inside the three
     * names and XYZ.
     */
    private static String gizmoName(UiState state) {
        return new String[]{"移動", "回転", "サイズ"}[Math.floorMod(state.gizmoMode, 3)] + " " + "XYZ".charAt(Math.floorMod(state.gizmoAxis, 3));
    }

    private static void ensureColorState(UiState state) {
        if (!state.colorInitialized) { setUiColor(state, state.color); state.colorInitialized = true; }
    }

    /**
     * Sets the UI colour and derives hue, saturation, brightness and alpha from it, so the picker
     * shows the same colour.
     */
    private static void setUiColor(UiState state, int argb) {
        state.color = argb;
        float[] hsv = rgbToHsv((argb >>> 16) & 255, (argb >>> 8) & 255, argb & 255);
        state.hue = hsv[0]; state.saturation = hsv[1]; state.brightness = hsv[2]; state.alpha = ((argb >>> 24) & 255) / 255.0f; state.colorInitialized = true;
    }

    /**
     * Starts a colour drag when the point lies in the SV square (1), hue bar (2) or alpha bar (3)
     * and applies the first pick at once; otherwise returns false without changing state.
     */
    private static boolean beginColorPick(UiState state, int mx, int my, int x, int y) {
        if (inside(mx, my, x + 18, y + 212, 220, 150)) state.colorDrag = 1;
        else if (inside(mx, my, x + 246, y + 212, 20, 150)) state.colorDrag = 2;
        else if (inside(mx, my, x + 282, y + 212, 244, 18)) state.colorDrag = 3;
        else return false;
        updateColorPick(state, mx, my, x, y); return true;
    }

    /**
     * Maps the point inside the active area to 0..1, dividing by the width or height minus one so
     * the last pixel reaches exactly 1; the SV square's right edge at x 18 + 219 gives saturation
     * 1. The colour is then rebuilt from all four values.
     */
    private static void updateColorPick(UiState state, int mx, int my, int x, int y) {
        if (state.colorDrag == 1) { state.saturation = clamp((mx - (x + 18)) / 219.0f, 0, 1); state.brightness = clamp(1.0f - (my - (y + 212)) / 149.0f, 0, 1); }
        else if (state.colorDrag == 2) state.hue = clamp((my - (y + 212)) / 149.0f, 0, 1);
        else if (state.colorDrag == 3) state.alpha = clamp((mx - (x + 282)) / 243.0f, 0, 1);
        state.color = hsvColor(state.hue, state.saturation, state.brightness, state.alpha);
    }

    /**
     * Sector-based HSV to ARGB conversion with hue wrapped into 0..1 and s, v clamped. For h 0.5,
     * s 1, v 1 the sector is 3 with p 0 and q 1, so r 0, g 1, b 1, giving 0xFF00FFFF at alpha 1.
     */
    private static int hsvColor(float h, float s, float v, float a) {
        h = h - (float) Math.floor(h);
        s = clamp(s, 0, 1); v = clamp(v, 0, 1);
        int i = (int) Math.floor(h * 6.0f);
        float f = h * 6.0f - i;
        float p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s);
        float r, g, b;
        switch (Math.floorMod(i, 6)) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return (Math.round(a * 255.0f) << 24) | (Math.round(r * 255.0f) << 16) | (Math.round(g * 255.0f) << 8) | Math.round(b * 255.0f);
    }

    /**
     * Inverse conversion returning hue 0..1, saturation and value. For (0, 0, 255) blue is the
     * maximum, so h = (0 - 0) / 1 + 4 = 4 and 4 / 6 = 0.667; a grey has chroma 0 and keeps hue 0.
     */
    private static float[] rgbToHsv(int r, int g, int b) {
        float rf = r / 255.0f, gf = g / 255.0f, bf = b / 255.0f;
        float max = Math.max(rf, Math.max(gf, bf));
        float c = max - Math.min(rf, Math.min(gf, bf));
        float h = 0.0f;
        if (c > 0.0f) {
            if (max == rf) h = ((gf - bf) / c) % 6.0f;
            else if (max == gf) h = ((bf - rf) / c) + 2.0f;
            else h = ((rf - gf) / c) + 4.0f;
            h /= 6.0f; if (h < 0) h += 1.0f;
        }
        return new float[]{h, max == 0 ? 0 : c / max, max};
    }

    private static boolean isEntityInvisible(Object entity) {
        Object v = invokeNoArg(entity, "m_20145_", "isInvisible");
        return v instanceof Boolean b && b;
    }

    private static boolean setEntityInvisible(Object entity, boolean invisible) {
        if (entity == null) return false;
        for (Method m : allMethods(entity.getClass())) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length == 1 && p[0] == boolean.class && (m.getName().equals("m_6842_") || m.getName().equals("setInvisible"))) {
                try { m.setAccessible(true); m.invoke(entity, invisible); return true; } catch (Throwable ignored) {}
            }
        }
        return false;
    }

    private static void collectHumanoidModels(Object root, List<Object> out, IdentityHashMap<Object, Boolean> seen, int depth) {
        if (root == null || depth < 0 || seen.put(root, Boolean.TRUE) != null) return;
        Class<?> c = root.getClass();
        if (getFieldAny(root, "head", "f_102808_") != null && getFieldAny(root, "body", "f_102810_") != null) out.add(root);
        if (depth == 0) return;
        for (Field f : allFields(c)) {
            try {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true); Object v = f.get(root); if (v == null) continue;
                if (v instanceof Iterable<?> it) for (Object item : it) collectHumanoidModels(item, out, seen, depth - 1);
                else if (!(v instanceof String) && !v.getClass().isPrimitive() && v.getClass().getName().startsWith("net.minecraft")) collectHumanoidModels(v, out, seen, depth - 1);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Sets the screen's dragging field so the screen keeps sending drag events; a missing field is
     * ignored.
     */
    private static void setScreenDragging(Object screen, boolean dragging) {
        try { Field f = findFieldAny(screen.getClass(), "f_96522_", "dragging"); if (f != null) { f.setAccessible(true); f.setBoolean(screen, dragging); } } catch (Throwable ignored) {}
    }

    /**
     * Width and height fall back to 0 when the field is missing, which drives layout to its 0.25
     * minimum scale.
     */
    private static int screenWidth(Object screen) { return intFieldAny(screen, "f_96543_", "width"); }
    private static int screenHeight(Object screen) { return intFieldAny(screen, "f_96544_", "height"); }
    private static CosmeticEditorData screenData(Object screen) { Object v = getFieldAnyValue(screen, "data"); return v instanceof CosmeticEditorData c ? c : null; }

    private static void closeScreen(Object screen) {
        try { Method m = findCompatible(screen.getClass(), new String[]{"m_7379_", "onClose"}, 0); if (m != null) m.invoke(screen); } catch (Throwable ignored) {}
    }

    private static void fill(Object graphics, int x1, int y1, int x2, int y2, int color) {
        rawFill(graphics, x1, y1, x2, y2, color);
    }

    private static void rawFill(Object graphics, int x1, int y1, int x2, int y2, int color) {
        try { Method m = findCompatible(graphics.getClass(), new String[]{"m_280509_", "fill"}, 5); if (m != null) m.invoke(graphics, x1, y1, x2, y2, color); } catch (Throwable ignored) {}
    }

    private static void text(Object screen, Object graphics, String value, int x, int y, int color) {
        try {
            Method m = screenText;
            if (m == null || !m.getDeclaringClass().isInstance(screen)) {
                for (Method c : screen.getClass().getDeclaredMethods()) if (c.getName().equals("text") && c.getParameterCount() == 5) { c.setAccessible(true); m = c; screenText = m; break; }
            }
            if (m == null) return;
            m.invoke(screen, graphics, value, x, y, color);
        } catch (Throwable ignored) {}
    }

    /**
     * Button look: selected beats hover beats normal for the fill, plus a one-pixel top highlight;
     * hover uses the same inside test as the click handlers.
     */
    private static void button(Object screen, Object graphics, int x, int y, int w, int h, String label, int mx, int my, boolean selected) {
        boolean hover = inside(mx, my, x, y, w, h);
        fill(graphics, x, y, x + w, y + h, selected ? 0xFF53799E : hover ? 0xFF425A72 : 0xFF303D4B);
        fill(graphics, x, y, x + w, y + 1, 0xFF71859A);
        text(screen, graphics, label, x + 5, y + 6, 0xFFF0F5FA);
    }

    /**
     * Calls the first no-argument method matching any of the names; returns null for a null
     * target, no match or a failure.
     */
    private static Object invokeNoArg(Object target, String... names) {
        if (target == null) return null;
        try { Method m = findCompatible(target.getClass(), names, 0); return m == null ? null : m.invoke(target); } catch (Throwable ignored) { return null; }
    }

    private static void invokeNamed(Object target, String[] names, Object... args) {
        if (target == null) return;
        try { Method m = findCompatible(target.getClass(), names, args.length); if (m != null) m.invoke(target, args); } catch (Throwable ignored) {}
    }

    private static void invokeByTypes(Object target, Class<?>[] types, Object... args) {
        if (target == null) return;
        for (Method m : allMethods(target.getClass())) {
            if (Arrays.equals(m.getParameterTypes(), types)) { try { m.setAccessible(true); m.invoke(target, args); return; } catch (Throwable ignored) {} }
        }
    }

    /**
     * Tries the names in order and, for each, searches declared methods from the class up through
     * its superclasses; an earlier name wins even if a later name appears in a subclass.
     */
    private static Method findCompatible(Class<?> c, String[] names, int params) {
        for (String n : names) for (Method m : allMethods(c)) {
            if (m.getParameterCount() != params) continue;
            if (m.getName().equals(n)) { m.setAccessible(true); return m; }
        }
        return null;
    }

    private static Method findCompatible(Class<?> c, String[] names, int params, Class<?>... ignored) {
        return findCompatible(c, names, params);
    }

    /**
     * Declared fields of the class and every superclass, subclass first.
     */
    private static Field[] allFields(Class<?> c) {
        List<Field> out = new ArrayList<Field>();
        while (c != null) { out.addAll(Arrays.asList(c.getDeclaredFields())); c = c.getSuperclass(); }
        return out.toArray(new Field[0]);
    }

    private static Method[] allMethods(Class<?> c) {
        List<Method> out = new ArrayList<Method>();
        while (c != null) { out.addAll(Arrays.asList(c.getDeclaredMethods())); c = c.getSuperclass(); }
        return out.toArray(new Method[0]);
    }

    /**
     * The first name found anywhere in the hierarchy wins; null when none match.
     */
    private static Field findFieldAny(Class<?> c, String... names) {
        for (String n : names) {
            Class<?> current = c;
            while (current != null) { try { return current.getDeclaredField(n); } catch (NoSuchFieldException ignored) { current = current.getSuperclass(); } }
        }
        return null;
    }

    private static Object getFieldAnyValue(Object target, String... names) {
        if (target == null) return null;
        try { Field f = findFieldAny(target.getClass(), names); if (f == null) return null; f.setAccessible(true); return f.get(target); } catch (Throwable ignored) { return null; }
    }

    private static Object getField(Object target, String name) { return getFieldAnyValue(target, name); }
    private static void setBoolean(Object target, String name, boolean value) {
        try { Field f = findFieldAny(target.getClass(), name); if (f != null) { f.setAccessible(true); f.setBoolean(target, value); } } catch (Throwable ignored) {}
    }
    private static Object getFieldAny(Object target, String... names) { return getFieldAnyValue(target, names); }

    private static boolean implementsNamed(Class<?> c, String name) {
        for (Class<?> i : c.getInterfaces()) if (i.getName().equals(name) || implementsNamed(i, name)) return true;
        Class<?> s = c.getSuperclass();
        return s != null && implementsNamed(s, name);
    }

    /**
     * Resolves an enum constant by name, falling back to the first constant, or null for a
     * non-enum type or an empty enum.
     */
    private static Object enumValue(Class<?> type, String name) {
        try { return Enum.valueOf((Class) type, name); } catch (Throwable ignored) {}
        Object[] values = type.getEnumConstants();
        return values == null || values.length == 0 ? null : values[0];
    }

    /**
     * A missing or unreadable file yields empty properties, which the readers turn into defaults.
     */
    private static Properties loadProps(Path file) {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) { p.load(in); } catch (IOException ignored) {}
        return p;
    }

    /**
     * Creates the parent directories, then overwrites the file; I/O errors are dropped.
     */
    private static void storeProps(Path file, Properties p, String comment) {
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) { p.store(out, comment); }
        } catch (IOException ignored) {}
    }

    /**
     * Turns a preset name into a file base name: null or blank gives Preset, every character
     * outside ASCII letters, digits, underscore, hyphen and the listed kana and kanji ranges
     * becomes an underscore, and the result is cut to 48 characters, so "my preset!" becomes
     * my_preset_.
     */
    static String sanitize(String name) {
        if (name == null || name.isBlank()) return "Preset";
        String s = name.replaceAll("[^a-zA-Z0-9_\\-ぁ-んァ-ン一-龠]", "_");
        return s.substring(0, Math.min(48, s.length()));
    }

    /**
     * Comma-separated eight-digit hex values in pixel order, one token per pixel.
     */
    private static String encodePixels(int[] pixels) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pixels.length; i++) { if (i > 0) sb.append(','); sb.append(String.format(Locale.ROOT, "%08X", pixels[i])); }
        return sb.toString();
    }

    /**
     * Clears the array first, so missing or short data leaves transparent pixels; each token is
     * parsed as a long and narrowed to int, and a bad token stays 0.
     */
    private static void decodePixels(String value, int[] pixels) {
        Arrays.fill(pixels, 0);
        if (value == null) return;
        String[] parts = value.split(",");
        for (int i = 0; i < Math.min(parts.length, pixels.length); i++) {
            try { pixels[i] = (int) Long.parseLong(parts[i], 16); } catch (Exception ignored) {}
        }
    }

    /**
     * Null or malformed text yields the fallback.
     */
    private static int parseInt(String value, int fallback) { try { return Integer.parseInt(value); } catch (Exception e) { return fallback; } }
    // Every stored canvas contributes its own entries, so the count never exceeds the number of entries.
    private static int canvasCount(Properties p) { return clampInt(parseInt(p.getProperty("canvas.count"), 1), 1, Math.max(1, p.size())); }
    private static float parseFloat(String value, float fallback) { try { return Float.parseFloat(value); } catch (Exception e) { return fallback; } }
    private static int parseColor(String value, int fallback) { try { return (int) Long.parseLong(value, 16); } catch (Exception e) { return fallback; } }
    private static int intFieldAny(Object target, String... names) {
        Object v = getFieldAnyValue(target, names);
        return v instanceof Number n ? n.intValue() : 0;
    }

    private static float nonZero(float v) { return Math.abs(v) < 0.0001f ? 1.0f : v; }
    private static int clampInt(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    private static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }
    /**
     * Moves the value into the range by adding or subtracting the range's width.
     */
    private static float wrap(float v, float min, float max) { float r = max - min; while (v < min) v += r; while (v > max) v -= r; return v; }
    /**
     * Rounds to the nearest multiple of amount, with 0 or less meaning no snapping; 0.07 with
     * amount 0.05 gives 0.05, and 0.08 gives 0.1.
     */
    private static float snap(float value, float amount) { if (amount <= 0) return value; return Math.round(value / amount) * amount; }
    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    private static String format(float v) { return Math.abs(v) >= 100.0f ? String.format(Locale.ROOT, "%.0f", v) : String.format(Locale.ROOT, "%.2f", v); }
    /**
     * Channel index 0..3 is R, G, B, A within an ARGB int.
     */
    private static int channel(int color, int i) { return i == 0 ? (color >>> 16) & 255 : i == 1 ? (color >>> 8) & 255 : i == 2 ? color & 255 : (color >>> 24) & 255; }
    /**
     * Replaces one channel after clamping the value to 0..255; 0xFFFF5555 with green set to 0x5D
     * gives 0xFFFF5D55.
     */
    private static int setChannel(int color, int i, int value) {
        value = clampInt(value, 0, 255);
        if (i == 0) return (color & 0xFF00FFFF) | (value << 16);
        if (i == 1) return (color & 0xFFFF00FF) | (value << 8);
    if (i == 2) return (color & 0xFFFFFF00) | value;
    return (color & 0x00FFFFFF) | (value << 24);
    }

    public static Object tintBuffers(Object buffers, int argb) {
        return TintV253.wrapBuffers(buffers, argb);
    }

    public static void flushBuffers(Object buffers) {
        TintV253.flush(buffers);
    }

    public static void beginTint(int argb) {
        TintV253.begin(argb);
    }

    public static void endTint() {
        TintV253.end();
    }

    private static List<Object[]> freezeModel(Object modelHolder, int partIndex) {
        return FreezeV253.freeze(modelHolder, partIndex);
    }

    private static void restoreModel(List<Object[]> frozen) {
        FreezeV253.restore(frozen);
    }

    // ------------------------------------------------------------------
    // Multiplayer profile transfer (gzip-compressed XML properties, Base64 with "P4:" prefix)
    // ------------------------------------------------------------------
    public static String exportNetwork(UUID owner) {
        // Exports the owner's profile for transfer: the properties are written as XML into a gzip
        // stream, Base64-encoded and prefixed with P4:. Any failure returns an empty string.
        try {
            Profile profile = profile(owner, CosmeticEditorData.local(owner));
            Properties p = new Properties();
            writeProfile(p, profile);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bytes);
            p.storeToXML(gzip, "CosmerRio Multiplayer Profile", "UTF-8");
            // The gzip stream must be closed before the bytes are taken, because its trailer is
            // written on close.
            gzip.close();
            return "P4:".concat(Base64.getEncoder().encodeToString(bytes.toByteArray()));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Imports a string made by exportNetwork: input without the P4: prefix is ignored; otherwise
     * the properties become the owner's profile file, and the cached profile is dropped and
     * reloaded from that file. Failures are swallowed.
     */
    public static void importNetwork(UUID owner, String encoded) {
        try {
            if (encoded != null && encoded.startsWith("P4:")) {
                byte[] raw = Base64.getDecoder().decode(encoded.substring(3));
                ByteArrayInputStream bytes = new ByteArrayInputStream(raw);
                GZIPInputStream gzip = new GZIPInputStream(bytes);
                // Reads at most one byte past the cap, so an oversized payload shows up as
                // 16,777,217 bytes and is rejected before parsing.
                byte[] xml = gzip.readNBytes(MAX_NETWORK_XML + 1);
                if (xml.length > MAX_NETWORK_XML) throw new IOException("Profile too large");
                Properties p = new Properties();
                p.loadFromXML(new ByteArrayInputStream(xml));
                gzip.close();
                storeProps(profileFile(owner), p, "CosmerRio Multiplayer Remote Profile");
                PROFILES.remove(owner);
                // Reloading at once makes loadProfile read the stored file; the render data passed
                // here is used only if that file is missing.
                profile(owner, CosmeticEditorData.render(owner));
            }
        } catch (Throwable ignored) {}
    }

// ------------------------------------------------------------------
// Colour tinting through shader colour and proxied buffer sources / vertex consumers.
// ------------------------------------------------------------------
public static final class Tint {
    /**
     * Shader-colour and vertex-argument tinting: begin and end set and reset the global shader
     * colour, and wrapBuffers returns a proxy buffer source whose vertex consumers scale colour
     * arguments by the tint. Opaque white, 0xFFFFFFFF, means no tint and returns the input
     * unwrapped.
     */
    private Tint() {}

    /**
     * Converts ARGB to four 0..1 floats for RenderSystem.setShaderColor; 0xFFFF5555 gives 1,
     * 0.333, 0.333, 1.
     */
    static void begin(int argb) {
        float r = ((argb >>> 16) & 255) / 255.0f;
        float g = ((argb >>> 8) & 255) / 255.0f;
        float b = (argb & 255) / 255.0f;
        float a = ((argb >>> 24) & 255) / 255.0f;
        try {
            Class<?> rs = Class.forName("com.mojang.blaze3d.systems.RenderSystem");
            rs.getMethod("setShaderColor", float.class, float.class, float.class, float.class).invoke(null, r, g, b, a);
        } catch (Throwable ignored) {}
    }

    /**
     * Resets the shader colour to 1, 1, 1, 1.
     */
    static void end() {
        begin(0xFFFFFFFF);
    }

    /**
     * Wraps a MultiBufferSource in a dynamic proxy that forwards every call; VertexConsumer
     * results are wrapped by wrapVertex, and delegate exceptions are rethrown unwrapped.
     */
    static Object wrapBuffers(Object buffers, int argb) {
        if (buffers == null || argb == 0xFFFFFFFF) return buffers;
        try {
            Class<?> multiBuffer = Class.forName("net.minecraft.client.renderer.MultiBufferSource");
            Class<?> vertexClass = Class.forName("com.mojang.blaze3d.vertex.VertexConsumer");
            if (!multiBuffer.isInstance(buffers)) return buffers;
            Class<?>[] interfaces = publicInterfaces(buffers.getClass(), multiBuffer);
            java.lang.reflect.InvocationHandler handler = (p, m, a) -> {
                if (m.getDeclaringClass() == Object.class) return objectMethod(p, buffers, m, a);
                try {
                    Object ret = m.invoke(buffers, a);
                    if (ret != null && vertexClass.isInstance(ret)) return wrapVertex(ret, argb, vertexClass);
                    // Returning the proxy where the delegate returned itself keeps chained calls
                    // inside the tinting layer.
                    if (ret == buffers && m.getReturnType().isInstance(p)) return p;
                    return ret;
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            };
            return Proxy.newProxyInstance(multiBuffer.getClassLoader(), interfaces, handler);
        } catch (Throwable ignored) {
            return buffers;
        }
    }

    /**
     * Proxy for one vertex consumer: arguments are rewritten by tintArgs before forwarding; a
     * fluent return of the same consumer gives back the proxy, and a different consumer returned
     * is wrapped in turn.
     */
    static Object wrapVertex(Object vertex, int argb, Class<?> vertexType) {
        if (vertex == null || argb == 0xFFFFFFFF) return vertex;
        try {
            Class<?>[] interfaces = publicInterfaces(vertex.getClass(), vertexType);
            java.lang.reflect.InvocationHandler handler = (p, m, a) -> {
                if (m.getDeclaringClass() == Object.class) return objectMethod(p, vertex, m, a);
                Object[] mapped = tintArgs(m, a, argb);
                try {
                    Object ret = m.invoke(vertex, mapped);
                    if (ret == vertex && vertexType.isAssignableFrom(m.getReturnType())) return p;
                    if (ret != null && ret != vertex && vertexType.isInstance(ret)) return wrapVertex(ret, argb, vertexType);
                    return ret;
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            };
            return Proxy.newProxyInstance(vertexType.getClassLoader(), interfaces, handler);
        } catch (Throwable ignored) {
            return vertex;
        }
    }

    /**
     * Collects every interface of the class, its superclasses and superinterfaces, drops
     * non-public ones, which Proxy.newProxyInstance rejects when they come from different
     * packages, and adds the required type so the proxy always implements it.
     */
    static Class<?>[] publicInterfaces(Class<?> cls, Class<?> required) {
        LinkedHashSet<Class<?>> set = new LinkedHashSet<>();
        collectInterfaces(cls, set);
        set.removeIf(i -> !Modifier.isPublic(i.getModifiers()));
        set.add(required);
        return set.toArray(new Class<?>[0]);
    }

    static void collectInterfaces(Class<?> cls, Set<Class<?>> out) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) if (out.add(i)) collectInterfaces(i, out);
        }
    }

    /**
     * Object methods are answered by the proxy itself: toString names the delegate, and hashCode
     * and equals use the proxy's identity.
     */
    static Object objectMethod(Object p, Object delegate, Method m, Object[] a) {
        return switch (m.getName()) {
            case "toString" -> "CosmerRioTint[" + delegate + "]";
            case "hashCode" -> System.identityHashCode(p);
            case "equals" -> p == (a == null ? null : a[0]);
            default -> null;
        };
    }

    /**
     * Rewrites colour arguments of a vertex call, checking shapes in order and applying the first
     * match: four ints or four floats, a single packed int on a method whose name contains color,
     * an object followed by floats (positions 4 to 7), three coordinates then four floats (3 to
     * 6), an object, three floats and a packed int (position 4), three coordinates and a packed
     * int (position 3), a float-array call with RGB at 3 to 5, and finally, for color-named
     * methods, the first run of four floats or ints. The array is cloned before changes.
     */
    static Object[] tintArgs(Method m, Object[] args, int argb) {
        if (args == null || args.length == 0) return args;
        Object[] out = args.clone();
        Class<?>[] p = m.getParameterTypes();
        String n = m.getName().toLowerCase(Locale.ROOT);
        float r = ((argb >>> 16) & 255) / 255.0f;
        float g = ((argb >>> 8) & 255) / 255.0f;
        float b = (argb & 255) / 255.0f;
        float a = ((argb >>> 24) & 255) / 255.0f;

        if (p.length == 4 && all(p, int.class, 0, 4)) { tintInts(out, 0, r, g, b, a); return out; }
        if (p.length == 4 && all(p, float.class, 0, 4)) { tintFloats(out, 0, r, g, b, a); return out; }
        if (n.contains("color") && p.length == 1 && p[0] == int.class) { out[0] = tintPacked(((Number) args[0]).intValue(), r, g, b, a); return out; }
        if (p.length >= 8 && !p[0].isPrimitive() && all(p, float.class, 1, 8)) { tintFloats(out, 4, r, g, b, a); return out; }
        if (p.length >= 7 && isCoord(p[0]) && isCoord(p[1]) && isCoord(p[2]) && all(p, float.class, 3, 7)) { tintFloats(out, 3, r, g, b, a); return out; }
        if (p.length >= 5 && !p[0].isPrimitive() && all(p, float.class, 1, 4) && p[4] == int.class) { out[4] = tintPacked(((Number) args[4]).intValue(), r, g, b, a); return out; }
        if (p.length >= 4 && isCoord(p[0]) && isCoord(p[1]) && isCoord(p[2]) && p[3] == int.class) { out[3] = tintPacked(((Number) args[3]).intValue(), r, g, b, a); return out; }
        // In this shape only red, green and blue are scaled; the alpha factor is not applied.
        if (p.length >= 6 && p[2].isArray() && p[2].getComponentType() == float.class && p[3] == float.class && p[4] == float.class && p[5] == float.class) {
            out[3] = ((Number) args[3]).floatValue() * r; out[4] = ((Number) args[4]).floatValue() * g; out[5] = ((Number) args[5]).floatValue() * b; return out;
        }
        if (n.contains("color")) {
            for (int i = 0; i + 3 < p.length; i++) {
                if (all(p, float.class, i, i + 4)) { tintFloats(out, i, r, g, b, a); return out; }
                if (all(p, int.class, i, i + 4)) { tintInts(out, i, r, g, b, a); return out; }
            }
        }
        return out;
    }

    static boolean isCoord(Class<?> c) { return c == float.class || c == double.class; }
    static void tintFloats(Object[] a, int i, float r, float g, float b, float al) {
        a[i] = ((Number) a[i]).floatValue() * r; a[i + 1] = ((Number) a[i + 1]).floatValue() * g; a[i + 2] = ((Number) a[i + 2]).floatValue() * b; a[i + 3] = ((Number) a[i + 3]).floatValue() * al;
    }
    static void tintInts(Object[] a, int i, float r, float g, float b, float al) {
        a[i] = mulInt(a[i], r); a[i + 1] = mulInt(a[i + 1], g); a[i + 2] = mulInt(a[i + 2], b); a[i + 3] = mulInt(a[i + 3], al);
    }
    /**
     * Scales each byte of a packed ARGB int; 0xFFFFFFFF tinted by 0xFFFF5555 gives 0xFFFF5555,
     * since 255 * 85/255 rounds to 85.
     */
    static int tintPacked(int color, float r, float g, float b, float a) {
        return (mulByte((color >>> 24) & 255, a) << 24) | (mulByte((color >>> 16) & 255, r) << 16) | (mulByte((color >>> 8) & 255, g) << 8) | mulByte(color & 255, b);
    }
    /**
     * True when positions from to to - 1 all have the given type; a span outside the array is
     * false.
     */
    static boolean all(Class<?>[] p, Class<?> type, int from, int to) {
        if (from < 0 || to > p.length) return false; for (int i = from; i < to; i++) if (p[i] != type) return false; return true;
    }
    static int mulInt(Object value, float factor) { return mulByte(((Number) value).intValue(), factor); }
    /**
     * Rounds the product and clamps it into 0..255.
     */
    static int mulByte(int value, float factor) { return Math.max(0, Math.min(255, Math.round(value * factor))); }
    static void flush(Object buffers) {}
}

// ------------------------------------------------------------------
// Profile persistence / model structures
// ------------------------------------------------------------------
    public static final class SlotData {
        /**
         * Per-slot editor data: the transform, reset to defaults on construction, the
         * animation-lock flag and an ARGB tint where opaque white means untinted.
         */
        final CosmeticEditorData.Transform transform = new CosmeticEditorData.Transform();
        boolean fixed;
        int color = 0xFFFFFFFF;
        SlotData() { transform.reset(); }
    }

    public static final class CanvasData {
        /**
         * Canvas placement plus an extra per-axis scale and a lock flag; new canvases start
         * visible.
         */
        final CosmeticEditorData.Canvas canvas = new CosmeticEditorData.Canvas();
        float sx = 1.0f, sy = 1.0f, sz = 1.0f;
        boolean fixed;
        CanvasData() { canvas.visible = true; }
    }

    public static final class Profile {
        /**
         * Editor state per player: 48 slots, a canvas list starting with one blank canvas, editor
         * limits of 4 armor and 3 hand sets, UI scale 1.0 and transparency off.
         */
        final UUID owner;
        final SlotData[] slots = new SlotData[SLOT_CAPACITY];
        final List<CanvasData> canvases = new ArrayList<CanvasData>();
        int armorSets = 4;
        int handSets = 3;
        float uiScale = 1.0f;
        boolean playerTransparent;
        Profile(UUID owner) {
            this.owner = owner;
            for (int i = 0; i < slots.length; i++) slots[i] = new SlotData();
            canvases.add(new CanvasData());
        }
    }

    public static final class UiState {
        /**
         * Per-screen editing state: tab, target, tool and colour, gizmo settings, drag flags with
         * the last mouse positions, preview angles, clipboards and preset paging. None of it is
         * saved; it lives only as long as UIS keeps the screen.
         */
        int tab;
        boolean armorSelection = true;
        int armorSet;
        /**
         * Part 3 is the head, so the transform tab opens on slot armorIndex(0, 3) = 3.
         */
        int armorPart = 3;
        int handSet;
        int handSide;
        int canvasIndex;
        int tool;
        /**
         * Shared UI colour used by the pen, the fill and the colour tab; colorInitialized tells
         * ensureColorState whether hue, saturation and brightness already match it.
         */
        int color = 0xFFFF5555;
        int gizmoMode;
        int gizmoAxis;
        boolean snap = true;
        boolean leftDrag;
        boolean rightDrag;
        boolean drawing;
        /**
         * -1 means no previous cell in the current stroke, so paintAt starts with a single cell.
         */
        int lastPaintX = -1;
        int lastPaintY = -1;
        /**
         * 0 when no colour drag is active, otherwise 1 for the SV square, 2 for the hue bar and 3
         * for the alpha bar.
         */
        int colorDrag;
        boolean colorInitialized;
        float hue;
        float saturation = 1.0f;
        float brightness = 1.0f;
        float alpha = 1.0f;
        double lastX;
        double lastY;
        /**
         * Last processed raw mouse position; dragUpdate measures deltas against it, and
         * renderScreen compares it with the frame's mouse to decide whether a drag still needs an
         * update.
         */
        double lastRawX;
        double lastRawY;
        /**
         * Preview rotation in degrees; dragUpdate wraps yaw within -170..170 and clamps pitch to
         * -45..45.
         */
        float yaw = 20.0f;
        float pitch;
        int copiedSlot = -1;
        SlotData copiedSlotData;
        CanvasData copiedCanvas;
        String presetName = "MyPreset";
        int presetPage;
        String status = "";
        private UiState() {}
    }

    public static final class Layout {
        /**
         * Result of layout: the scale, the panel origin in screen pixels and the mouse in panel
         * coordinates.
         */
        final float scale;
        final double originX;
        final double originY;
        final double mouseX;
        final double mouseY;
        Layout(float scale, double originX, double originY, double mouseX, double mouseY) {
            this.scale = scale;
            this.originX = originX;
            this.originY = originY;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }
    }

    public static final class CanvasRenderEntry {
        /**
         * Immutable render snapshot of one canvas: canvas.copy() taken at construction, the extra
         * scales, and the lock flag exposed as animationLocked.
         */
        public final CosmeticEditorData.Canvas canvas;
        public final float sx;
        public final float sy;
        public final float sz;
        public final boolean animationLocked;
        CanvasRenderEntry(CanvasData data) {
            this.canvas = data.canvas.copy();
            this.sx = data.sx;
            this.sy = data.sy;
            this.sz = data.sz;
            this.animationLocked = data.fixed;
        }
    }
}
