/*
 * Holds one player's cosmetic editor state, with 22 slot transforms, three 16x16 pixel canvases
 * and the current slot, canvas, colour and tool, and persists it as Base64 text wrapping a
 * Properties listing. The player's own data is loaded once from a per-player file into a static
 * cache, and every edit through paint, clearCanvas or loadPreset writes that file again at once.
 * Other players' data arrives as encoded strings through acceptRemote and is kept in a separate
 * map that render consults. Presets reuse the same encode/decode format as named files in a shared
 * directory.
 */
package lain.mods.cos.impl.client.editor;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class CosmeticEditorData {
    public static final int SLOT_COUNT = 22;
    public static final int CANVAS_COUNT = 3;
    public static final int CANVAS_SIZE = 16;
    /**
     * Entries for local players, filled lazily from disk by computeIfAbsent so each id is read at
     * most once.
     */
    private static final Map<UUID, CosmeticEditorData> CACHE = new ConcurrentHashMap<>();
    /**
     * Decoded data for players not registered as local; replaced whole on each acceptRemote call.
     */
    private static final Map<UUID, CosmeticEditorData> REMOTE = new ConcurrentHashMap<>();
    /**
     * Ids passed to local(); membership makes render use the disk-backed entry and makes
     * acceptRemote drop incoming data for that id.
     */
    private static final Set<UUID> LOCAL_IDS = ConcurrentHashMap.newKeySet();
    public final UUID owner;

    public static final class Transform {
        public int anchor;
        /**
         * Scale components start at 1 so a fresh transform leaves the model at its normal size.
         */
        public float x, y, z, rx, ry, rz, sx = 1, sy = 1, sz = 1;
        public boolean visible = true;

        /**
         * Field-by-field copy, so edits to the result do not reach this instance.
         */
        public Transform copy() {
            Transform t = new Transform();
            t.anchor = anchor;
            t.x = x;
            t.y = y;
            t.z = z;
            t.rx = rx;
            t.ry = ry;
            t.rz = rz;
            t.sx = sx;
            t.sy = sy;
            t.sz = sz;
            t.visible = visible;
            return t;
        }

        /**
         * Restores the same values a newly constructed Transform has.
         */
        public void reset() {
            anchor = 0;
            x = y = z = 0;
            rx = ry = rz = 0;
            sx = sy = sz = 1;
            visible = true;
        }
    }

    public static final class Canvas {
        public int anchor;
        public float x, y, z, rx, ry, rz, scale = 1;
        public boolean visible = true;
        /**
         * Row-major 16x16 grid: pixel (x, y) sits at index y * 16 + x, and 0 means empty.
         */
        public final int[] pixels = new int[CANVAS_SIZE * CANVAS_SIZE];

        public Canvas copy() {
            Canvas c = new Canvas();
            c.anchor = anchor;
            c.x = x;
            c.y = y;
            c.z = z;
            c.rx = rx;
            c.ry = ry;
            c.rz = rz;
            c.scale = scale;
            c.visible = visible;
            // The pixel array is final, so its contents are copied into the new canvas's own array
            // rather than sharing the reference.
            System.arraycopy(pixels, 0, c.pixels, 0, pixels.length);
            return c;
        }
    }

    public final Transform[] transforms = new Transform[SLOT_COUNT];
    public final Canvas[] canvases = new Canvas[CANVAS_COUNT];
    public int selectedSlot, selectedCanvas;
    public int selectedColor = 1;
    public int selectedTool;
    /**
     * Set before each save and cleared only after the write succeeds, so it stays true after a
     * failed write.
     */
    private volatile boolean dirty;

    /**
     * Every slot and canvas is filled here, so the arrays never hold null after construction.
     */
    private CosmeticEditorData(UUID owner) {
        this.owner = owner;
        for (int i = 0; i < transforms.length; i++)
            transforms[i] = new Transform();
        for (int i = 0; i < canvases.length; i++)
            canvases[i] = new Canvas();
    }

    /**
     * Registering first means a remote update arriving later cannot overwrite this player's data.
     */
    public static CosmeticEditorData local(UUID id) {
        LOCAL_IDS.add(id);
        return CACHE.computeIfAbsent(id, CosmeticEditorData::loadLocal);
    }

    /**
     * An unknown id gets a fresh default instance that is not stored, so each such call returns a
     * new object.
     */
    public static CosmeticEditorData render(UUID id) {
        if (LOCAL_IDS.contains(id))
            return CACHE.computeIfAbsent(id, CosmeticEditorData::loadLocal);
        CosmeticEditorData data = REMOTE.get(id);
        return data != null ? data : new CosmeticEditorData(id);
    }

    public static void acceptRemote(UUID id, String data) {
        if (LOCAL_IDS.contains(id)) return;
        try {
            REMOTE.put(id, decode(id, data));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Deep copy under a different owner id; the dirty flag is not carried over.
     */
    public CosmeticEditorData copy(UUID id) {
        CosmeticEditorData r = new CosmeticEditorData(id);
        for (int i = 0; i < transforms.length; i++)
            r.transforms[i] = transforms[i].copy();
        for (int i = 0; i < canvases.length; i++)
            r.canvases[i] = canvases[i].copy();
        r.selectedSlot = selectedSlot;
        r.selectedCanvas = selectedCanvas;
        r.selectedColor = selectedColor;
        r.selectedTool = selectedTool;
        return r;
    }

    /**
     * Saves synchronously on every edit, so each paint stroke rewrites the player file.
     */
    public void markDirty() {
        dirty = true;
        saveLocal();
    }

    public void saveLocal() {
        try {
            Path p = playerFile(owner);
            Files.createDirectories(p.getParent());
            // TRUNCATE_EXISTING matters because a shorter encoding would otherwise leave old bytes
            // at the end of the file.
            Files.writeString(p, encode(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            dirty = false;
        } catch (IOException ignored) {
        }
    }

    /**
     * The Properties text is Base64-encoded so the result is one line without separators; an
     * IOException yields "", which decode turns into default data.
     */
    public String encode() {
        Properties p = toProperties();
        try (StringWriter w = new StringWriter()) {
            p.store(w, "CosmeticArmorReworked Editor");
            return Base64.getEncoder().encodeToString(w.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Malformed input never throws: a bad Base64 string or listing leaves the defaults, and fields
     * parsed before a failure keep their values.
     */
    public static CosmeticEditorData decode(UUID owner, String data) {
        CosmeticEditorData d = new CosmeticEditorData(owner);
        if (data == null || data.isEmpty()) return d;
        try {
            byte[] raw = Base64.getDecoder().decode(data);
            Properties p = new Properties();
            p.load(new StringReader(new String(raw, StandardCharsets.UTF_8)));
            d.readProperties(p);
        } catch (Exception ignored) {
        }
        return d;
    }

    private Properties toProperties() {
        Properties p = new Properties();
        // The version key is written but readProperties does not read it.
        p.setProperty("version", "2");
        p.setProperty("selectedSlot", Integer.toString(selectedSlot));
        p.setProperty("selectedCanvas", Integer.toString(selectedCanvas));
        p.setProperty("selectedColor", Integer.toString(selectedColor));
        p.setProperty("selectedTool", Integer.toString(selectedTool));
        for (int i = 0; i < transforms.length; i++) {
            Transform t = transforms[i];
            // Eleven comma-separated values in a fixed order, with visibility stored as 1 or 0;
            // readProperties reads them back by position.
            p.setProperty("t." + i, join(t.anchor, t.x, t.y, t.z, t.rx, t.ry, t.rz, t.sx, t.sy, t.sz, t.visible ? 1 : 0));
        }
        for (int i = 0; i < canvases.length; i++) {
            Canvas c = canvases[i];
            p.setProperty("c." + i, join(c.anchor, c.x, c.y, c.z, c.rx, c.ry, c.rz, c.scale, c.visible ? 1 : 0));
            StringBuilder sb = new StringBuilder(c.pixels.length * 9);
            for (int x = 0; x < c.pixels.length; x++) {
                if (x > 0) sb.append(',');
                // toHexString writes the unsigned form, so an opaque white pixel (-1) is stored as
                // ffffffff.
                sb.append(Integer.toHexString(c.pixels[x]));
            }
            p.setProperty("p." + i, sb.toString());
        }
        return p;
    }

    private void readProperties(Properties p) {
        // Each selection is clamped into range, so a stored selectedSlot of 40 becomes 21 and a
        // negative one becomes 0.
        selectedSlot = clamp(parseInt(p.getProperty("selectedSlot"), 0), 0, SLOT_COUNT - 1);
        selectedCanvas = clamp(parseInt(p.getProperty("selectedCanvas"), 0), 0, CANVAS_COUNT - 1);
        selectedColor = clamp(parseInt(p.getProperty("selectedColor"), 1), 0, PALETTE.length - 1);
        selectedTool = clamp(parseInt(p.getProperty("selectedTool"), 0), 0, 3);
        for (int i = 0; i < transforms.length; i++) {
            String[] a = split(p.getProperty("t." + i));
            // A line with fewer than 11 values, or a missing line, leaves that slot at its
            // defaults.
            if (a.length < 11) continue;
            Transform t = transforms[i];
            t.anchor = parseInt(a[0], 0);
            t.x = parseFloat(a[1], 0);
            t.y = parseFloat(a[2], 0);
            t.z = parseFloat(a[3], 0);
            t.rx = parseFloat(a[4], 0);
            t.ry = parseFloat(a[5], 0);
            t.rz = parseFloat(a[6], 0);
            // Scales go through nonZero so a stored 0 cannot collapse the part; 0 becomes 0.01.
            t.sx = nonZero(parseFloat(a[7], 1));
            t.sy = nonZero(parseFloat(a[8], 1));
            t.sz = nonZero(parseFloat(a[9], 1));
            t.visible = parseInt(a[10], 1) != 0;
        }
        for (int i = 0; i < canvases.length; i++) {
            String[] a = split(p.getProperty("c." + i));
            if (a.length >= 9) {
                Canvas c = canvases[i];
                c.anchor = parseInt(a[0], 0);
                c.x = parseFloat(a[1], 0);
                c.y = parseFloat(a[2], 0);
                c.z = parseFloat(a[3], 0);
                c.rx = parseFloat(a[4], 0);
                c.ry = parseFloat(a[5], 0);
                c.rz = parseFloat(a[6], 0);
                c.scale = nonZero(parseFloat(a[7], 1));
                c.visible = parseInt(a[8], 1) != 0;
            }
            // A limit of -1 keeps trailing empty entries; these, like an absent key (which splits
            // to one empty string), fail to parse and become 0.
            String[] px = p.getProperty("p." + i, "").split(",", -1);
            for (int x = 0; x < Math.min(px.length, canvases[i].pixels.length); x++) {
                try {
                    // Parsing as long and then narrowing turns ffffffff back into -1, where
                    // Integer.parseInt would reject it as out of range.
                    canvases[i].pixels[x] = (int) Long.parseLong(px[x], 16);
                } catch (RuntimeException ignored) {
                    canvases[i].pixels[x] = 0;
                }
            }
        }
    }

    // tool 1 picks the color under the cursor, 2 flood-fills, 3 erases, anything else draws
    public void paint(int canvas, int x, int y, int color, int tool) {
        // Out-of-range coordinates or canvas indexes are ignored without saving.
        if (canvas < 0 || canvas >= canvases.length || x < 0 || y < 0 || x >= CANVAS_SIZE || y >= CANVAS_SIZE)
            return;
        int idx = y * CANVAS_SIZE + x;
        Canvas c = canvases[canvas];
        if (tool == 1) {
            // Picking only changes the selected colour and returns before markDirty, so nothing is
            // written to disk.
            selectedColor = paletteIndex(c.pixels[idx]);
            return;
        }
        // Only the non-pick tools reach markDirty, so any change to pixels is saved immediately.
        if (tool == 2) flood(c.pixels, x, y, color);
        else if (tool == 3) c.pixels[idx] = 0;
        else c.pixels[idx] = color;
        markDirty();
    }

    public void clearCanvas(int c) {
        if (c >= 0 && c < canvases.length) {
            Arrays.fill(canvases[c].pixels, 0);
            markDirty();
        }
    }

    /**
     * Breadth-first fill over 4-connected neighbours that hold exactly the starting pixel's value.
     */
    private static void flood(int[] px, int x, int y, int color) {
        int target = px[y * CANVAS_SIZE + x];
        // This exit prevents an endless loop: if target equals color, filled pixels still match
        // target and would keep re-queueing their neighbours.
        if (target == color) return;
        ArrayDeque<Integer> q = new ArrayDeque<>();
        q.add(y * CANVAS_SIZE + x);
        while (!q.isEmpty()) {
            int i = q.removeFirst();
            // Neighbours can be queued more than once; after the first visit they no longer equal
            // target and are skipped here.
            if (px[i] != target) continue;
            px[i] = color;
            int xx = i % CANVAS_SIZE, yy = i / CANVAS_SIZE;
            if (xx > 0) q.add(i - 1);
            if (xx + 1 < CANVAS_SIZE) q.add(i + 1);
            if (yy > 0) q.add(i - CANVAS_SIZE);
            if (yy + 1 < CANVAS_SIZE) q.add(i + CANVAS_SIZE);
        }
    }

    public List<String> presetNames() {
        try {
            Path d = presetDir();
            Files.createDirectories(d);
            try (Stream<Path> s = Files.list(d)) {
                // Keeps regular files ending in .cospreset and strips that 10-character suffix, so
                // "tree.cospreset" lists as "tree"; names sort ignoring case.
                return s.filter(Files::isRegularFile).map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".cospreset")).map(n -> n.substring(0, n.length() - 10)).sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList());
            }
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    public boolean savePreset(String name) {
        // The name passes through sanitize, so "a/b" is saved as "a_b.cospreset"; a blank name
        // returns false.
        String n = sanitize(name);
        if (n.isEmpty()) return false;
        try {
            Files.createDirectories(presetDir());
            Files.writeString(presetDir().resolve(n + ".cospreset"), encode(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean loadPreset(String name) {
        String n = sanitize(name);
        try {
            String data = Files.readString(presetDir().resolve(n + ".cospreset"), StandardCharsets.UTF_8);
            // decode swallows malformed content, so only a failed read returns false; bad preset
            // data loads as defaults.
            CosmeticEditorData loaded = decode(owner, data);
            // Values are copied into this instance, which keeps its owner and its place in the
            // cache.
            for (int i = 0; i < transforms.length; i++)
                transforms[i] = loaded.transforms[i].copy();
            for (int i = 0; i < canvases.length; i++)
                canvases[i] = loaded.canvases[i].copy();
            selectedSlot = loaded.selectedSlot;
            selectedCanvas = loaded.selectedCanvas;
            selectedColor = loaded.selectedColor;
            selectedTool = loaded.selectedTool;
            // Saves the loaded preset into the player's own file.
            markDirty();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean deletePreset(String n) {
        try {
            return Files.deleteIfExists(presetDir().resolve(sanitize(n) + ".cospreset"));
        } catch (IOException e) {
            return false;
        }
    }

    public boolean renamePreset(String oldName, String newName) {
        String from = sanitize(oldName), to = sanitize(newName);
        if (from.isEmpty() || to.isEmpty()) return false;
        try {
            // REPLACE_EXISTING means renaming onto an existing preset name overwrites that preset.
            Files.move(presetDir().resolve(from + ".cospreset"), presetDir().resolve(to + ".cospreset"), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A missing or unreadable file yields default data instead of an error.
     */
    private static CosmeticEditorData loadLocal(UUID id) {
        Path p = playerFile(id);
        if (Files.isRegularFile(p)) {
            try {
                return decode(id, Files.readString(p, StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }
        return new CosmeticEditorData(id);
    }

    private static Path root() {
        // Relative path, so it resolves against the process's working directory.
        return Paths.get("config", "cosmeticarmorreworked", "editor");
    }

    private static Path playerFile(UUID id) {
        return root().resolve("players").resolve(id + ".cosedit");
    }

    private static Path presetDir() {
        return root().resolve("presets");
    }

    public static String sanitize(String s) {
        if (s == null) return "";
        // Trims, then turns each of the characters \ / : * ? " < > | into an underscore, then cuts
        // the result to 32 characters.
        s = s.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        return s.length() > 32 ? s.substring(0, 32) : s;
    }

    public static final int[] PALETTE = {0x00000000, 0xFFFFFFFF, 0xFFDD3333, 0xFF33BB55, 0xFF3388DD, 0xFFFFCC33, 0xFFAA55DD, 0xFF33CCCC, 0xFF222222, 0xFF777777, 0xFFB06030, 0xFFFF88AA, 0xFF77DDFF, 0xFF99DD55, 0xFFFF9933, 0xFFE8D8B0};

    /**
     * Exact match only; a colour not in PALETTE returns 1 rather than an error, while an erased
     * pixel (0) matches index 0.
     */
    public static int paletteIndex(int color) {
        for (int i = 0; i < PALETTE.length; i++)
            if (PALETTE[i] == color) return i;
        return 1;
    }

    /**
     * Joins with commas using each value's toString, so floats appear as 1.0 and Float.parseFloat
     * reads them back.
     */
    private static String join(Object... v) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < v.length; i++) {
            if (i > 0) b.append(',');
            b.append(v[i]);
        }
        return b.toString();
    }

    private static String[] split(String s) {
        // null or empty yields a zero-length array, which the length checks in readProperties
        // treat as missing data.
        return s == null || s.isEmpty() ? new String[0] : s.split(",");
    }

    /**
     * Catches Exception, so null input also returns the default d.
     */
    private static int parseInt(String s, int d) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return d;
        }
    }

    private static float parseFloat(String s, float d) {
        try {
            return Float.parseFloat(s);
        } catch (Exception e) {
            return d;
        }
    }

    private static float nonZero(float v) {
        // Compares the magnitude, so -0.005 becomes +0.01 while -0.5 keeps its sign.
        return Math.abs(v) < 0.01F ? 0.01F : v;
    }

    /**
     * Assumes a <= b; for example clamp(25, 0, 21) gives 21.
     */
    private static int clamp(int v, int a, int b) {
        return Math.max(a, Math.min(b, v));
    }
}
