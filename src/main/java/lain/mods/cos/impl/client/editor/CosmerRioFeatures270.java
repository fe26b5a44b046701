/*
 * Adds three features to the cosmetic armor editor: a settings panel for preview drag sensitivity
 * and three command shortcuts, per-preset saving and recall of all 48 cosmetic slots, and sending
 * a preset to another online player through the server. Screen state sits in a weak per-screen Ui
 * map, while sensitivity and commands are static and persisted to a properties file. Most game and
 * editor access goes through reflection, trying one member name and then another, so each lookup
 * can fail at run time and most entry points catch Throwable. Items travel as a gzip+Base64
 * "CRIO1:" payload, and shares wrap properties plus items in a "CRSH1:" payload. The server
 * forwards a share to its target as packet type 5.
 */
package lain.mods.cos.impl.client.editor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class CosmerRioFeatures270 {
    /**
     * These are relative paths, so they resolve against the process working directory.
     */
    private static final Path EDITOR_DIR = Paths.get("config", "cosmeticarmorreworked", "editor");
    /**
     * Each preset here is a pair of files: NAME.properties and NAME.items.
     */
    private static final Path PRESET_DIR = EDITOR_DIR.resolve("v220").resolve("presets");
    /**
     * Only itemFile reads this folder, copying an .items file into PRESET_DIR when PRESET_DIR has
     * none.
     */
    private static final Path LEGACY_PRESET_DIR = EDITOR_DIR.resolve("presets");
    /**
     * Stores the keys dragSensitivity and command1 to command3, written by saveConfig and read by
     * loadConfig.
     */
    private static final Path CONFIG_FILE = EDITOR_DIR.resolve("cosmerrio_features.properties");
    /**
     * Both encoding and applying cover exactly this many slots; decodeInventory reads extra slots
     * up to 256 but drops them.
     */
    private static final int SLOT_COUNT = 48;
    private static final int INV_MAGIC = 0x4352494F; // CRIO
    private static final int SHARE_MAGIC = 0x43525348; // CRSH
    private static final String CREATIVE_ONLY = "装備の呼び出しはクリエイティブモードのみです";
    private static final int MAX_UNZIPPED = 16 * 1024 * 1024; // above the largest share decodeShare reads

    /**
     * Keyed weakly by screen object, so an entry goes away once its screen is unreachable or
     * onClose removes it. Wrapping in synchronizedMap guards the WeakHashMap against concurrent
     * use.
     */
    private static final Map<Object, Ui> UI = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per-class caches of looked-up fields; a name that is not found is not cached, so it is
     * searched again on the next call.
     */
    private static final Map<Class<?>, Map<String, Field>> FIELD_CACHE = new ConcurrentHashMap<>();
    /**
     * Holds only EditorV258 helper methods, keyed as "EditorV258#name/count".
     */
    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * Serialises loadConfig and saveConfig so the file is not read and written at the same time.
     */
    private static final Object CONFIG_LOCK = new Object();
    /**
     * Stays within 0.25 to 4.0 whenever it is set through clamp, and is read without the lock from
     * the render path.
     */
    private static volatile float dragSensitivity = 1.0F;
    /**
     * Shared by all screens and indexed 0 to 2, matching the three shortcut keys, the three
     * settings rows and the keys command1 to command3.
     */
    private static final String[] commands = {"", "", ""};

    static {
        // Runs at class load, so the first scalePreviewDrag or shortcut press already sees saved
        // values.
        loadConfig();
    }

    private CosmerRioFeatures270() {
    }

    /**
     * Multiplies the raw drag by the saved factor; for example 10 pixels at 1.25x becomes 12.5.
     */
    public static float scalePreviewDrag(float dragX) {
        return dragX * dragSensitivity;
    }

    /**
     * Draws the extended settings panel in place of the normal one and returns true only when it
     * drew it. Buttons get lambdas that run later on click, so the lambdas capture ui and the loop
     * index rather than reading them at draw time.
     */
    public static boolean drawSettingsOverride(Object screen, Object graphics, Object profile, Object state) {
        Ui ui = ui(screen);
        if (!ui.advancedSettings) {
            return false;
        }
        try {
            text(screen, graphics, "拡張設定", 18, 66, 0xFFFFFFFF);
            text(screen, graphics, "プレビューのドラッグ感度", 18, 88, 0xFFBFC9DB);
            // Each press steps the factor by 0.25; changeSensitivity clamps the result and saves
            // it.
            button(screen, graphics, state, 18, 104, 70, 22, "－", false, () -> changeSensitivity(-0.25F, state));
            fill(graphics, 94, 104, 244, 126, 0xFF111A2B);
            outline(graphics, 94, 104, 244, 126, 0xFF7282A1);
            text(screen, graphics, String.format(Locale.ROOT, "%.2fx", dragSensitivity), 158, 111, 0xFFFFFFFF);
            button(screen, graphics, state, 250, 104, 70, 22, "＋", false, () -> changeSensitivity(0.25F, state));

            // Top y of the three command boxes, 64 pixels apart; mouseClicked repeats the same
            // values for its hit test.
            int[] rows = {154, 218, 282};
            for (int i = 0; i < rows.length; i++) {
                text(screen, graphics, "コマンドショートカット " + (i + 1), 18, rows[i] - 16, 0xFFBFC9DB);
                // The focused row, the one that receives typed characters, gets the lighter
                // outline.
                int outline = ui.commandFocus == i ? 0xFF9AB8FF : 0xFF586985;
                fill(graphics, 18, rows[i], 302, rows[i] + 26, 0xFF111A2B);
                outline(graphics, 18, rows[i], 302, rows[i] + 26, outline);
                String shown = commands[i].isEmpty() ? "/コマンドを入力" : commands[i];
                int color = commands[i].isEmpty() ? 0xFF7C879C : 0xFFFFFFFF;
                // Limits the visible text to 43 characters; a longer command shows its first 42
                // plus an ellipsis.
                text(screen, graphics, trimForUi(shown, 43), 24, rows[i] + 8, color);
                // A copy that is final per iteration, so each clear button clears its own row.
                final int index = i;
                button(screen, graphics, state, 310, rows[i], 58, 26, "消去", false, () -> {
                    commands[index] = "";
                    ui.commandFocus = index;
                    saveConfig();
                    status(state, "ショートカット " + (index + 1) + " を消去しました");
                });
            }
            text(screen, graphics, "キー設定 → CosmerRio から3個のキーを割り当ててください", 18, 326, 0xFF9BA8BE);
            text(screen, graphics, "先頭の / は付けても付けなくても使用できます", 18, 344, 0xFF7F8DA5);
            // Leaving the panel also drops the text focus, so later key presses are no longer
            // captured.
            button(screen, graphics, state, 18, 372, 350, 24, "設定へ戻る", false, () -> {
                ui.advancedSettings = false;
                ui.commandFocus = -1;
                saveConfig();
            });
            return true;
        } catch (Throwable t) {
            status(state, "拡張設定の描画失敗: " + shortError(t));
            return false;
        }
    }

    /**
     * Adds the button that opens the extended panel, and only while that panel is closed. Draw
     * errors are swallowed so the normal panel still shows.
     */
    public static void drawSettingsExtras(Object screen, Object graphics, Object profile, Object state) {
        Ui ui = ui(screen);
        if (ui.advancedSettings) {
            return;
        }
        try {
            button(screen, graphics, state, 18, 346, 290, 24, "拡張設定: 感度・コマンド", false, () -> {
                ui.advancedSettings = true;
                ui.commandFocus = -1;
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Draws the share screen in place of the preset list while ui.sharing is set, listing up to
     * nine other players per page as selectable buttons.
     */
    public static boolean drawPresetsOverride(Object screen, Object graphics, Object profile, Object state) {
        Ui ui = ui(screen);
        if (!ui.sharing) {
            return false;
        }
        try {
            String selected = selectedPreset(state);
            text(screen, graphics, "プリセット共有", 18, 66, 0xFFFFFFFF);
            text(screen, graphics, "共有するプリセット: " + (selected.isEmpty() ? "未選択" : selected), 18, 88, 0xFFBFC9DB);
            button(screen, graphics, state, 298, 78, 70, 22, "更新", false, () -> refreshPlayers(screen, ui, state));
            if (ui.players.isEmpty()) {
                text(screen, graphics, "共有できる他プレイヤーが見つかりません", 18, 126, 0xFF9BA8BE);
                text(screen, graphics, "同じサーバー内で相手もCosmerRioを導入してください", 18, 146, 0xFF7F8DA5);
            } else {
                text(screen, graphics, "送信先を選択", 18, 116, 0xFF9BA8BE);
                // Clamps the first row index into range: page 0 with 12 players gives rows 0 to 8,
                // and page 2 with 12 players gives min(18, 11) = 11, so the single row 11 is
                // shown.
                int start = Math.max(0, Math.min(ui.playerPage * 9, Math.max(0, ui.players.size() - 1)));
                int end = Math.min(ui.players.size(), start + 9);
                for (int shown = start; shown < end; shown++) {
                    PlayerRef player = ui.players.get(shown);
                    int y = 134 + (shown - start) * 25;
                    // A per-iteration copy, so each button selects its own player.
                    int i = shown;
                    button(screen, graphics, state, 18, y, 350, 22, player.name, shown == ui.selectedPlayer, () -> ui.selectedPlayer = i);
                }
            }
            // The send button is highlighted only when a preset is selected and selectedPlayer is
            // a valid index; shareSelected checks both again when clicked.
            button(screen, graphics, state, 18, 372, 168, 24, "共有を送信", !selected.isEmpty() && ui.selectedPlayer >= 0 && ui.selectedPlayer < ui.players.size(), () -> shareSelected(screen, state, ui));
            button(screen, graphics, state, 200, 372, 168, 24, "プリセットへ戻る", false, () -> ui.sharing = false);
            return true;
        } catch (Throwable t) {
            status(state, "共有画面の描画失敗: " + shortError(t));
            // A drawing failure closes the share screen, so the next frame falls back to the
            // normal preset list.
            ui.sharing = false;
            return false;
        }
    }

    /**
     * Adds the share button to the normal preset list; on click it opens the share screen only if
     * a preset is selected, resets selection and page, and fetches the player list at once.
     */
    public static void drawPresetsExtras(Object screen, Object graphics, Object profile, Object state) {
        Ui ui = ui(screen);
        if (ui.sharing) {
            return;
        }
        try {
            button(screen, graphics, state, 94, 384, 66, 20, "共有", false, () -> {
                if (selectedPreset(state).isEmpty()) {
                    status(state, "共有するプリセットを先に選択してください");
                    return;
                }
                ui.sharing = true;
                ui.selectedPlayer = -1;
                ui.playerPage = 0;
                refreshPlayers(screen, ui, state);
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Handles clicks for the command boxes only. When the state is an EditorV258.State on a tab
     * other than 4, the extended panel is closed and the click is left to the caller.
     */
    public static boolean mouseClicked(Object screen, Object state, double mouseX, double mouseY, int button) {
        if (state instanceof EditorV258.State && ((EditorV258.State) state).tab != 4) {
            Ui ui = ui(screen);
            ui.advancedSettings = false;
            ui.commandFocus = -1;
            return false;
        }
        Ui ui = ui(screen);
        if (!ui.advancedSettings || button != 0) {
            return false;
        }
        // Same box bounds as drawSettingsOverride: x from 18 to 302, and y from each row's top to
        // 26 below it.
        int[] rows = {154, 218, 282};
        for (int i = 0; i < rows.length; i++) {
            if (mouseX >= 18 && mouseX <= 302 && mouseY >= rows[i] && mouseY <= rows[i] + 26) {
                ui.commandFocus = i;
                return true;
            }
        }
        // A click outside all three boxes removes focus but is not consumed.
        ui.commandFocus = -1;
        return false;
    }

    /**
     * Uses UI.get rather than ui() so key presses never create a Ui entry. Key code 259 drops the
     * last character, 261 clears the row, 257 and 335 end editing and save, and 256 ends editing
     * without its own save.
     */
    public static boolean keyPressed(Object screen, int keyCode, int scanCode, int modifiers) {
        Ui ui = UI.get(screen);
        if (ui == null || !ui.advancedSettings || ui.commandFocus < 0) {
            return false;
        }
        int index = ui.commandFocus;
        // Each edit is saved at once, so the file always matches the in-memory commands.
        if (keyCode == 259) {
            if (!commands[index].isEmpty()) {
                commands[index] = commands[index].substring(0, commands[index].length() - 1);
            }
            saveConfig();
            return true;
        }
        if (keyCode == 261) {
            commands[index] = "";
            saveConfig();
            return true;
        }
        if (keyCode == 257 || keyCode == 335) {
            ui.commandFocus = -1;
            saveConfig();
            return true;
        }
        if (keyCode == 256) {
            ui.commandFocus = -1;
            return true;
        }
        return false;
    }

    /**
     * Appends one printable character to the focused command. Characters below 32 and 127 are
     * refused, as is any character once the command holds 220 characters; refused input returns
     * false.
     */
    public static boolean charTyped(Object screen, char typed, int modifiers) {
        Ui ui = UI.get(screen);
        if (ui == null || !ui.advancedSettings || ui.commandFocus < 0) {
            return false;
        }
        if (typed < 32 || typed == 127 || commands[ui.commandFocus].length() >= 220) {
            return false;
        }
        commands[ui.commandFocus] = commands[ui.commandFocus] + typed;
        saveConfig();
        return true;
    }

    /**
     * Drops this screen's Ui state and saves, so settings survive even if no edit triggered a
     * save.
     */
    public static void onClose(Object screen) {
        UI.remove(screen);
        saveConfig();
    }

    /**
     * Writes the current cosmetic inventory to NAME.items, but only when NAME.properties already
     * exists. This ties the items to a preset file that the editor has already saved.
     */
    public static void savePresetItems(Object screen, String preset) {
        try {
            String safe = sanitizePresetName(preset);
            if (safe.isEmpty() || !Files.isRegularFile(presetFile(safe))) {
                return;
            }
            Files.createDirectories(PRESET_DIR);
            // The server flag is passed but the payload comes from the client inventory either
            // way.
            String payload = captureInventoryPayload(false);
            // TRUNCATE_EXISTING replaces any earlier items saved for this preset.
            Files.writeString(itemFile(safe), payload, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            status(editorState(screen), "プリセット「" + safe + "」に全48枠の装備・NBTも保存しました");
        } catch (Throwable t) {
            try {
                status(editorState(screen), "装備保存失敗: " + shortError(t));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Recalls the selected preset's items: the payload is applied to the client inventory first
     * and then sent to the server as type 3. The local creative check is repeated by
     * applyServerInventory on the server.
     */
    public static void loadPresetItems(Object screen) {
        try {
            Object state = editorState(screen);
            String preset = selectedPreset(state);
            if (preset.isEmpty()) {
                return;
            }
            if (!creative(fieldValue(minecraft(), "f_91074_"))) {
                status(state, CREATIVE_ONLY);
                return;
            }
            Path file = itemFile(sanitizePresetName(preset));
            // With no .items file the empty payload is used, so recalling such a preset empties
            // all 48 slots.
            String payload = Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8).trim() : emptyInventoryPayload();
            applyInventoryPayload(payload, false);
            sendPacketToServer(3, "", payload);
            status(state, "プリセット「" + preset + "」を装備・色・位置・回転・サイズごと呼び出しました");
        } catch (Throwable t) {
            try {
                status(editorState(screen), "装備呼び出し失敗: " + shortError(t));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Polls the three shortcut key objects; each key has its own try block, so a failure on one
     * key still lets the others run. Index i maps to commands[i] and is shown to the user as slot
     * i + 1.
     */
    public static void handleShortcutKeys(Object client, Object one, Object two, Object three) {
        Object[] keys = {one, two, three};
        for (int i = 0; i < keys.length; i++) {
            try {
                if (consumeClick(keys[i])) {
                    String command = commands[i] == null ? "" : commands[i].trim();
                    if (command.isEmpty()) {
                        clientMessage("CosmerRio: ショートカット " + (i + 1) + " にコマンドが設定されていません");
                    } else {
                        executeCommand(client, command, i + 1);
                    }
                }
            } catch (Throwable t) {
                clientMessage("CosmerRio: コマンド実行失敗 " + shortError(t));
            }
        }
    }

    /**
     * Runs on the server for packets from a client: type 3 sets the sender's cosmetic inventory,
     * and type 4 forwards a share to the player whose UUID is given. When the context has
     * enqueueWork the work is queued through it; otherwise, or if queuing throws, it runs at once
     * on the calling thread.
     */
    public static void serverPacket(Object ctx, int type, String uuidString, String data) {
        Runnable work = () -> {
            try {
                Object player = invokeNoArgByName(ctx, "getSender");
                if (player == null) {
                    return;
                }
                if (type == 3) {
                    applyServerInventory(player, data);
                } else if (type == 4) {
                    UUID targetId = UUID.fromString(uuidString);
                    Object target = findServerPlayer(player, targetId);
                    if (target == null) {
                        sendServerMessage(player, "CosmerRio: 共有先プレイヤーが見つかりません");
                        return;
                    }
                    // The forwarded type 5 packet carries the sender's name in its uuid slot,
                    // which clientReceiveShare receives as sender.
                    Object packet = newPacket(5, playerName(player), data);
                    Object network = staticField("lain.mods.cos.impl.ModObjects", "network");
                    Method sendTo = findMethod(network.getClass(), "sendTo", 2);
                    if (sendTo == null) {
                        throw new NoSuchMethodException("NetworkManager.sendTo");
                    }
                    sendTo.invoke(network, packet, target);
                    sendServerMessage(player, "CosmerRio: プリセットを " + playerName(target) + " に共有しました");
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        };
        try {
            Method enqueue = findMethod(ctx.getClass(), "enqueueWork", 1);
            if (enqueue != null) {
                enqueue.invoke(ctx, work);
            } else {
                work.run();
            }
        } catch (Throwable ignored) {
            work.run();
        }
    }

    /**
     * Moves the share handling onto the client's executor, because it writes files and sends chat
     * messages.
     */
    public static void clientReceiveShare(String sender, String payload) {
        runOnClient(() -> receiveShareNow(sender, payload));
    }

    /**
     * Decodes the share and stores it as a new preset named "NAME_from_SENDER", sanitised and then
     * made unique. CREATE_NEW makes the write fail rather than overwrite if a file of that name
     * appears between the name check and the write.
     */
    private static void receiveShareNow(String sender, String payload) {
        try {
            SharePackage share = decodeShare(payload);
            Files.createDirectories(PRESET_DIR);
            String name = sanitizePresetName(share.name + "_from_" + sender);
            if (name.isEmpty()) {
                name = "shared_preset";
            }
            // For example, if "a_from_b" is taken, the preset becomes "a_from_b_2".
            name = uniquePresetName(name);
            Files.writeString(presetFile(name), share.properties, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            Files.writeString(itemFile(name), share.items, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            clientMessage("CosmerRio: " + sender + " からプリセット「" + name + "」を受信しました。プリセット画面から呼び出せます");
        } catch (Throwable t) {
            clientMessage("CosmerRio: 共有プリセットの受信に失敗しました: " + shortError(t));
        }
    }

    /**
     * Must be called before the editor deletes a preset; it records which preset is selected so
     * that finishPresetDelete can tidy up afterwards.
     */
    public static void preparePresetDelete(Object screen) {
        try {
            ui(screen).pendingOldPreset = selectedPreset(editorState(screen));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes the .items file of the recorded preset, but only if its .properties file is now
     * gone. If the delete did not happen, the items stay, and the record is cleared in either
     * case.
     */
    public static void finishPresetDelete(Object screen) {
        Ui ui = ui(screen);
        try {
            String old = sanitizePresetName(ui.pendingOldPreset);
            if (!old.isEmpty() && !Files.exists(presetFile(old))) {
                Files.deleteIfExists(itemFile(old));
            }
        } catch (Throwable ignored) {
        }
        ui.pendingOldPreset = "";
    }

    /**
     * Must be called before the editor renames a preset; it records the selected name and the
     * sanitised new name from the state's presetName field.
     */
    public static void preparePresetRename(Object screen) {
        try {
            Ui ui = ui(screen);
            Object state = editorState(screen);
            ui.pendingOldPreset = selectedPreset(state);
            ui.pendingNewPreset = sanitizePresetName(String.valueOf(fieldValue(state, "presetName")));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Moves the .items file to the new name only when the rename clearly happened: the old
     * .properties file is gone, the new one exists and old items exist. An item file already under
     * the new name is replaced.
     */
    public static void finishPresetRename(Object screen) {
        Ui ui = ui(screen);
        try {
            String old = sanitizePresetName(ui.pendingOldPreset);
            String now = sanitizePresetName(ui.pendingNewPreset);
            Path oldProperty = presetFile(old);
            Path newProperty = presetFile(now);
            Path oldItems = itemFile(old);
            Path newItems = itemFile(now);
            if (!old.isEmpty() && !now.isEmpty() && !Files.exists(oldProperty) && Files.exists(newProperty) && Files.exists(oldItems)) {
                Files.move(oldItems, newItems, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {
        }
        ui.pendingOldPreset = "";
        ui.pendingNewPreset = "";
    }

    /**
     * Example: 1.00 plus 0.25 gives 1.25; at 4.00 a further plus stays 4.00 after clamping.
     */
    private static void changeSensitivity(float delta, Object state) {
        dragSensitivity = clamp(dragSensitivity + delta, 0.25F, 4.0F);
        saveConfig();
        status(state, String.format(Locale.ROOT, "ドラッグ感度を %.2fx に変更しました", dragSensitivity));
    }

    /**
     * Builds the share from the selected preset's .properties text and its .items payload, or the
     * empty payload if there are no items. It sends the share to the server as type 4 with the
     * target's UUID.
     */
    private static void shareSelected(Object screen, Object state, Ui ui) {
        try {
            String preset = selectedPreset(state);
            if (preset.isEmpty()) {
                status(state, "プリセットが選択されていません");
                return;
            }
            if (ui.selectedPlayer < 0 || ui.selectedPlayer >= ui.players.size()) {
                status(state, "送信先を選択してください");
                return;
            }
            Path propertyFile = presetFile(sanitizePresetName(preset));
            if (!Files.isRegularFile(propertyFile)) {
                status(state, "プリセットファイルが見つかりません");
                return;
            }
            Path items = itemFile(sanitizePresetName(preset));
            String inventory = Files.isRegularFile(items) ? Files.readString(items, StandardCharsets.UTF_8).trim() : emptyInventoryPayload();
            String share = encodeShare(preset, Files.readString(propertyFile, StandardCharsets.UTF_8), inventory);
            PlayerRef target = ui.players.get(ui.selectedPlayer);
            sendPacketToServer(4, target.id.toString(), share);
            status(state, target.name + " にプリセット共有を送信しました");
        } catch (Throwable t) {
            status(state, "共有送信失敗: " + shortError(t));
        }
    }

    /**
     * Replaces the player list and selects the first entry if any; on failure it leaves an empty
     * list with no selection.
     */
    private static void refreshPlayers(Object screen, Ui ui, Object state) {
        try {
            ui.players = onlinePlayers();
            ui.selectedPlayer = ui.players.isEmpty() ? -1 : 0;
            status(state, ui.players.isEmpty() ? "共有できる他プレイヤーはいません" : "送信先を選択してください");
        } catch (Throwable t) {
            ui.players = new ArrayList<>();
            ui.selectedPlayer = -1;
            status(state, "プレイヤー一覧取得失敗: " + shortError(t));
        }
    }

    /**
     * Lists other players known to the client. It finds a ClientPacketListener-typed field on the
     * local player or, failing that, on the client object, and takes the first no-argument
     * Collection method whose result is non-empty and holds something gameProfile can read.
     */
    private static List<PlayerRef> onlinePlayers() throws Exception {
        Object mc = minecraft();
        Object localPlayer = fieldValue(mc, "f_91074_");
        UUID local = localPlayer == null ? null : playerUuid(localPlayer);
        Object listener = null;
        if (localPlayer != null) {
            for (Field field : allFields(localPlayer.getClass())) {
                if (field.getType().getName().contains("ClientPacketListener")) {
                    field.setAccessible(true);
                    listener = field.get(localPlayer);
                    break;
                }
            }
        }
        if (listener == null) {
            for (Field field : allFields(mc.getClass())) {
                if (field.getType().getName().contains("ClientPacketListener")) {
                    field.setAccessible(true);
                    listener = field.get(mc);
                    break;
                }
            }
        }
        if (listener == null) {
            return new ArrayList<>();
        }
        Collection<?> infos = null;
        // The first matching collection wins; methods that throw are skipped.
        for (Method method : allMethods(listener.getClass())) {
            if (method.getParameterCount() != 0 || !Collection.class.isAssignableFrom(method.getReturnType())) {
                continue;
            }
            try {
                method.setAccessible(true);
                Object value = method.invoke(listener);
                if (value instanceof Collection<?>) {
                    Collection<?> collection = (Collection<?>) value;
                    if (!collection.isEmpty() && containsGameProfile(collection)) {
                        infos = collection;
                        break;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (infos == null) {
            return new ArrayList<>();
        }
        List<PlayerRef> result = new ArrayList<>();
        for (Object info : infos) {
            Object profile = gameProfile(info);
            if (profile == null) {
                continue;
            }
            Method getId = profile.getClass().getMethod("getId");
            Method getName = profile.getClass().getMethod("getName");
            UUID id = (UUID) getId.invoke(profile);
            String name = String.valueOf(getName.invoke(profile));
            // Leaves out the local player and entries without an id; duplicate names are kept.
            if (id != null && !id.equals(local)) {
                result.add(new PlayerRef(id, name));
            }
        }
        // Sorted by lower-cased name, so the order is stable across refreshes.
        result.sort(Comparator.comparing(player -> player.name.toLowerCase(Locale.ROOT)));
        return result;
    }

    private static boolean containsGameProfile(Collection<?> values) {
        for (Object value : values) {
            if (gameProfile(value) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value itself if it is a GameProfile, else the result of the first no-argument
     * method declared to return one, else null.
     */
    private static Object gameProfile(Object value) {
        if (value == null) {
            return null;
        }
        if (value.getClass().getName().equals("com.mojang.authlib.GameProfile")) {
            return value;
        }
        for (Method method : allMethods(value.getClass())) {
            if (method.getParameterCount() != 0 || !method.getReturnType().getName().equals("com.mojang.authlib.GameProfile")) {
                continue;
            }
            try {
                method.setAccessible(true);
                return method.invoke(value);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static String captureInventoryPayload(boolean server) throws Exception {
        return encodeInventory(clientInventory());
    }

    /**
     * Writes the same layout as encodeInventory with every slot set to not-skin and length 0. That
     * is 12 header bytes plus 48 × 5 = 252 bytes before compression.
     */
    private static String emptyInventoryPayload() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(INV_MAGIC);
            out.writeInt(1);
            out.writeInt(SLOT_COUNT);
            for (int i = 0; i < SLOT_COUNT; i++) {
                out.writeBoolean(false);
                out.writeInt(0);
            }
        }
        return "CRIO1:" + gzipBase64(bytes.toByteArray());
    }

    /**
     * Layout after the "CRIO1:" prefix, inside gzip and Base64: magic, version 1, slot count 48,
     * then per slot a skin flag, a byte length and that many item bytes. Length 0 marks an empty
     * slot.
     */
    private static String encodeInventory(Object inventory) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(INV_MAGIC);
            out.writeInt(1);
            out.writeInt(SLOT_COUNT);
            Method getStack = findMethod(inventory.getClass(), "getStackInSlot", 1);
            Method isSkin = findMethod(inventory.getClass(), "isSkinArmor", 1);
            if (getStack == null) {
                throw new NoSuchMethodException("getStackInSlot");
            }
            for (int i = 0; i < SLOT_COUNT; i++) {
                // Without an isSkinArmor method every slot is recorded as not-skin.
                boolean skin = isSkin != null && Boolean.TRUE.equals(isSkin.invoke(inventory, i));
                Object stack = getStack.invoke(inventory, i);
                out.writeBoolean(skin);
                if (stack == null || isItemEmpty(stack)) {
                    out.writeInt(0);
                } else {
                    byte[] item = writeItemStack(stack);
                    out.writeInt(item.length);
                    out.write(item);
                }
            }
        }
        return "CRIO1:" + gzipBase64(bytes.toByteArray());
    }

    /**
     * Checks the prefix, magic and version, accepts counts from 0 to 256 and item lengths up to
     * 8,000,000, and keeps only the first 48 slots. Slots past the stored count stay empty and
     * not-skin.
     */
    private static InventoryData decodeInventory(String payload) throws Exception {
        if (payload == null || !payload.startsWith("CRIO1:")) {
            throw new IOException("Unsupported inventory preset");
        }
        byte[] raw = gunzipBase64(payload.substring(6));
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw))) {
            if (in.readInt() != INV_MAGIC) {
                throw new IOException("Bad inventory magic");
            }
            int version = in.readInt();
            if (version != 1) {
                throw new IOException("Unsupported inventory version " + version);
            }
            int count = in.readInt();
            if (count < 0 || count > 256) {
                throw new IOException("Bad slot count");
            }
            InventoryData data = new InventoryData(SLOT_COUNT);
            for (int i = 0; i < count; i++) {
                boolean skin = in.readBoolean();
                int length = in.readInt();
                if (length < 0 || length > 8_000_000) {
                    throw new IOException("Bad item length");
                }
                // Extra slots beyond 48 are still read, which keeps the stream aligned even though
                // their data is dropped.
                byte[] item = length == 0 ? null : in.readNBytes(length);
                if (i < SLOT_COUNT) {
                    data.skin[i] = skin;
                    data.items[i] = item;
                }
            }
            return data;
        }
    }

    private static void applyInventoryPayload(String payload, boolean server) throws Exception {
        InventoryData data = decodeInventory(payload);
        applyInventory(clientInventory(), data);
    }

    /**
     * The inventory is looked up by the sending player's UUID, so a client can only change its own
     * slots.
     */
    private static void applyServerInventory(Object player, String payload) throws Exception {
        // The stacks are the client's own making, so only a creative player may place them.
        if (!creative(player)) {
            sendServerMessage(player, "CosmerRio: " + CREATIVE_ONLY);
            return;
        }
        InventoryData data = decodeInventory(payload);
        Object invMan = staticField("lain.mods.cos.impl.ModObjects", "invMan");
        Method get = findMethod(invMan.getClass(), "getCosArmorInventory", 1);
        applyInventory(get.invoke(invMan, playerUuid(player)), data);
    }

    /**
     * The first pass empties all 48 slots and clears their skin flags before any stack is decoded,
     * so if readItemStack throws partway, the later slots end up empty rather than keeping old
     * items.
     */
    private static void applyInventory(Object inventory, InventoryData data) throws Exception {
        Method setStack = findMethod(inventory.getClass(), "setStackInSlot", 2);
        Method setSkin = findMethod(inventory.getClass(), "setSkinArmor", 2);
        if (setStack == null) {
            throw new NoSuchMethodException("setStackInSlot");
        }
        Object empty = emptyItemStack();
        for (int i = 0; i < SLOT_COUNT; i++) {
            setStack.invoke(inventory, i, empty);
            if (setSkin != null) {
                setSkin.invoke(inventory, i, false);
            }
        }
        for (int i = 0; i < SLOT_COUNT; i++) {
            Object stack = data.items[i] == null ? empty : readItemStack(data.items[i]);
            setStack.invoke(inventory, i, stack);
            if (setSkin != null) {
                setSkin.invoke(inventory, i, data.skin[i]);
            }
        }
    }

    /**
     * Needs a local player and a getCosArmorInventoryClient method; it throws otherwise, which
     * callers turn into a status message.
     */
    private static Object clientInventory() throws Exception {
        Object mc = minecraft();
        Object player = fieldValue(mc, "f_91074_");
        if (player == null) {
            throw new IllegalStateException("No local player");
        }
        Object invMan = staticField("lain.mods.cos.impl.ModObjects", "invMan");
        Method get = findMethod(invMan.getClass(), "getCosArmorInventoryClient", 1);
        if (get == null) {
            throw new NoSuchMethodException("getCosArmorInventoryClient");
        }
        return get.invoke(invMan, playerUuid(player));
    }

    /**
     * Serialises a stack through FriendlyByteBuf on a fresh Netty buffer, so the bytes match the
     * game's own network item format. readItemStack reverses it.
     */
    private static byte[] writeItemStack(Object stack) throws Exception {
        Class<?> unpooled = Class.forName("io.netty.buffer.Unpooled");
        Object buffer = unpooled.getMethod("buffer").invoke(null);
        Class<?> byteBuf = Class.forName("io.netty.buffer.ByteBuf");
        Class<?> friendly = Class.forName("net.minecraft.network.FriendlyByteBuf");
        Object fb = friendly.getConstructor(byteBuf).newInstance(buffer);
        Method writeItem = findMethod(friendly, "m_130055_", 1);
        if (writeItem == null) {
            writeItem = findMethod(friendly, "writeItem", 1);
        }
        if (writeItem == null) {
            throw new NoSuchMethodException("FriendlyByteBuf.writeItem");
        }
        writeItem.invoke(fb, stack);
        // The bytes are copied with getBytes from index 0, which leaves the reader index
        // unchanged; release follows once the copy is taken.
        int size = ((Number) byteBuf.getMethod("readableBytes").invoke(buffer)).intValue();
        byte[] bytes = new byte[size];
        byteBuf.getMethod("getBytes", int.class, byte[].class).invoke(buffer, 0, bytes);
        try {
            byteBuf.getMethod("release").invoke(buffer);
        } catch (Throwable ignored) {
        }
        return bytes;
    }

    private static Object readItemStack(byte[] bytes) throws Exception {
        Class<?> unpooled = Class.forName("io.netty.buffer.Unpooled");
        Object buffer = unpooled.getMethod("wrappedBuffer", byte[].class).invoke(null, (Object) bytes);
        Class<?> byteBuf = Class.forName("io.netty.buffer.ByteBuf");
        Class<?> friendly = Class.forName("net.minecraft.network.FriendlyByteBuf");
        Object fb = friendly.getConstructor(byteBuf).newInstance(buffer);
        Method readItem = findMethod(friendly, "m_130267_", 0);
        if (readItem == null) {
            readItem = findMethod(friendly, "readItem", 0);
        }
        if (readItem == null) {
            throw new NoSuchMethodException("FriendlyByteBuf.readItem");
        }
        Object stack = readItem.invoke(fb);
        try {
            byteBuf.getMethod("release").invoke(buffer);
        } catch (Throwable ignored) {
        }
        return stack;
    }

    /**
     * Returns false when no empty-check method exists or it fails, in which case the stack is
     * written out like any other.
     */
    private static boolean isItemEmpty(Object stack) {
        try {
            Method empty = findMethod(stack.getClass(), "m_41619_", 0);
            if (empty == null) {
                empty = findMethod(stack.getClass(), "isEmpty", 0);
            }
            return empty != null && Boolean.TRUE.equals(empty.invoke(stack));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Looks for the EMPTY or f_41583_ static field, then for any static field whose type is
     * ItemStack.
     */
    private static Object emptyItemStack() throws Exception {
        Class<?> itemStack = Class.forName("net.minecraft.world.item.ItemStack");
        for (String name : new String[] {"EMPTY", "f_41583_"}) {
            try {
                Field field = itemStack.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(null);
            } catch (Throwable ignored) {
            }
        }
        for (Field field : allFields(itemStack)) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == itemStack) {
                field.setAccessible(true);
                return field.get(null);
            }
        }
        throw new NoSuchFieldException("ItemStack.EMPTY");
    }

    /**
     * Layout after the "CRSH1:" prefix: magic, version 1, then name, properties text and items
     * payload, each as a length-prefixed UTF-8 string.
     */
    private static String encodeShare(String name, String properties, String items) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(SHARE_MAGIC);
            out.writeInt(1);
            writeUtf8(out, name);
            writeUtf8(out, properties);
            writeUtf8(out, items);
        }
        return "CRSH1:" + gzipBase64(bytes.toByteArray());
    }

    private static SharePackage decodeShare(String payload) throws Exception {
        if (payload == null || !payload.startsWith("CRSH1:")) {
            throw new IOException("Unsupported share package");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(gunzipBase64(payload.substring(6))))) {
            if (in.readInt() != SHARE_MAGIC) {
                throw new IOException("Bad share magic");
            }
            if (in.readInt() != 1) {
                throw new IOException("Unsupported share version");
            }
            // Byte limits per string: 512 for the name, 2,000,000 for properties and 12,000,000
            // for items.
            return new SharePackage(readUtf8(in, 512), readUtf8(in, 2_000_000), readUtf8(in, 12_000_000));
        }
    }

    /**
     * Null is written as an empty string; the length is in UTF-8 bytes, not characters.
     */
    private static void writeUtf8(DataOutputStream out, String value) throws IOException {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Rejects negative or over-limit lengths before allocating. If the stream ends early,
     * readNBytes returns fewer bytes and the string is shorter.
     */
    private static String readUtf8(DataInputStream in, int max) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > max) {
            throw new IOException("Text too large");
        }
        return new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }

    private static String gzipBase64(byte[] value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(value);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Reads at most one byte past MAX_UNZIPPED; getting that extra byte proves the data is too
     * large without unpacking all of it.
     */
    private static byte[] gunzipBase64(String value) throws IOException {
        byte[] compressed = Base64.getDecoder().decode(value);
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            byte[] raw = gzip.readNBytes(MAX_UNZIPPED + 1);
            if (raw.length > MAX_UNZIPPED) {
                throw new IOException("Data too large");
            }
            return raw;
        }
    }

    private static void sendPacketToServer(int type, String uuid, String data) throws Exception {
        Object packet = newPacket(type, uuid, data);
        Object network = staticField("lain.mods.cos.impl.ModObjects", "network");
        Method send = findMethod(network.getClass(), "sendToServer", 1);
        if (send == null) {
            throw new NoSuchMethodException("sendToServer");
        }
        send.invoke(network, packet);
    }

    /**
     * Prefers a (type, uuid, data) constructor; if there is none, it sets the same three fields on
     * a no-argument instance. Null strings become "" either way.
     */
    private static Object newPacket(int type, String uuid, String data) throws Exception {
        Class<?> packet = Class.forName("lain.mods.cos.impl.network.packet.PacketEditorData");
        try {
            return packet.getConstructor(int.class, String.class, String.class).newInstance(type, uuid == null ? "" : uuid, data == null ? "" : data);
        } catch (NoSuchMethodException ignored) {
            Object value = packet.getConstructor().newInstance();
            setField(value, "type", type);
            setField(value, "uuid", uuid == null ? "" : uuid);
            setField(value, "data", data == null ? "" : data);
            return value;
        }
    }

    /**
     * Strips every leading slash, so "//time set day" runs as "time set day". It prefers a void
     * (String) send method; otherwise it uses the unsigned variant and treats a Boolean false
     * result as a rejection.
     */
    private static void executeCommand(Object client, String value, int slot) throws Exception {
        String command = value == null ? "" : value.trim();
        while (command.startsWith("/")) {
            command = command.substring(1);
        }
        if (command.isEmpty()) {
            clientMessage("CosmerRio: ショートカット " + slot + " は空です");
            return;
        }
        Object player = fieldValue(client, "f_91074_");
        if (player == null) {
            throw new IllegalStateException("No local player");
        }
        Object listener = null;
        // Takes the first ClientPacketListener-typed field that holds a non-null value.
        for (Field field : allFields(player.getClass())) {
            if (field.getType().getName().contains("ClientPacketListener")) {
                field.setAccessible(true);
                listener = field.get(player);
                if (listener != null) {
                    break;
                }
            }
        }
        if (listener == null) {
            throw new IllegalStateException("No server connection");
        }
        Method send = null;
        for (String candidate : new String[] {"m_246623_", "sendCommand"}) {
            Method method = findMethod(listener.getClass(), candidate, 1);
            if (method != null && method.getParameterTypes()[0] == String.class && method.getReturnType() == void.class) {
                send = method;
                break;
            }
        }
        if (send == null) {
            Method unsigned = null;
            for (String candidate : new String[] {"m_246979_", "sendUnsignedCommand"}) {
                Method method = findMethod(listener.getClass(), candidate, 1);
                if (method != null && method.getParameterTypes()[0] == String.class) {
                    unsigned = method;
                    break;
                }
            }
            if (unsigned == null) {
                throw new NoSuchMethodException("ClientPacketListener.sendCommand");
            }
            Object accepted = unsigned.invoke(listener, command);
            if (accepted instanceof Boolean && !((Boolean) accepted)) {
                throw new IllegalStateException("Command was rejected by client dispatcher");
            }
        } else {
            send.invoke(listener, command);
        }
        clientMessage("CosmerRio: ショートカット " + slot + " を実行しました: /" + command);
    }

    /**
     * Returns true only when the key object reports a pending press, and asking clears that press.
     */
    private static boolean consumeClick(Object mapping) throws Exception {
        if (mapping == null) {
            return false;
        }
        Method method = findMethod(mapping.getClass(), "m_90859_", 0);
        if (method == null) {
            method = findMethod(mapping.getClass(), "consumeClick", 0);
        }
        return method != null && Boolean.TRUE.equals(method.invoke(mapping));
    }

    /**
     * Walks from the sending player to the server, to its player list, to a (UUID) lookup,
     * matching each step by the return type's name. It returns null if any step finds nothing.
     */
    private static Object findServerPlayer(Object source, UUID id) throws Exception {
        Object server = null;
        for (Method method : allMethods(source.getClass())) {
            if (method.getParameterCount() == 0 && method.getReturnType().getName().contains("MinecraftServer")) {
                try {
                    method.setAccessible(true);
                    server = method.invoke(source);
                    if (server != null) {
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        if (server == null) {
            return null;
        }
        Object list = null;
        for (Method method : allMethods(server.getClass())) {
            if (method.getParameterCount() == 0 && method.getReturnType().getName().contains("PlayerList")) {
                try {
                    method.setAccessible(true);
                    list = method.invoke(server);
                    if (list != null) {
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        if (list == null) {
            return null;
        }
        for (Method method : allMethods(list.getClass())) {
            if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != UUID.class || !method.getReturnType().getName().contains("ServerPlayer")) {
                continue;
            }
            try {
                method.setAccessible(true);
                Object player = method.invoke(list, id);
                if (player != null) {
                    return player;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Uses the first method taking (Component, boolean) or (Component), in declaration order
     * walking up the class chain. Failures are dropped silently.
     */
    private static void sendServerMessage(Object player, String message) {
        try {
            Object component = literalComponent(message);
            for (Method method : allMethods(player.getClass())) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length == 2 && params[0].getName().equals("net.minecraft.network.chat.Component") && params[1] == boolean.class) {
                    method.setAccessible(true);
                    method.invoke(player, component, false);
                    return;
                }
                if (params.length == 1 && params[0].getName().equals("net.minecraft.network.chat.Component")) {
                    method.setAccessible(true);
                    method.invoke(player, component);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tries execute, m_91382_ and m_6937_ with a Runnable parameter, then the Executor interface.
     * It runs the task directly if none apply or a step throws.
     */
    private static void runOnClient(Runnable runnable) {
        try {
            Object mc = minecraft();
            for (String name : new String[] {"execute", "m_91382_", "m_6937_"}) {
                Method method = findMethod(mc.getClass(), name, 1);
                if (method != null && method.getParameterTypes()[0] == Runnable.class) {
                    method.invoke(mc, runnable);
                    return;
                }
            }
            if (mc instanceof Executor) {
                ((Executor) mc).execute(runnable);
                return;
            }
        } catch (Throwable ignored) {
        }
        runnable.run();
    }

    /**
     * Prints to standard error only when something throws; if no matching method is found, the
     * message is dropped.
     */
    private static void clientMessage(String message) {
        try {
            Object mc = minecraft();
            Object player = fieldValue(mc, "f_91074_");
            if (player == null) {
                return;
            }
            Object component = literalComponent(message);
            for (Method method : allMethods(player.getClass())) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length == 2 && params[0].getName().equals("net.minecraft.network.chat.Component") && params[1] == boolean.class) {
                    method.setAccessible(true);
                    method.invoke(player, component, false);
                    return;
                }
            }
        } catch (Throwable ignored) {
            System.err.println(message);
        }
    }

    /**
     * Tries literal and m_237113_, then any public static (String) method whose result is a
     * Component.
     */
    private static Object literalComponent(String value) throws Exception {
        Class<?> component = Class.forName("net.minecraft.network.chat.Component");
        for (String name : new String[] {"literal", "m_237113_"}) {
            try {
                return component.getMethod(name, String.class).invoke(null, value);
            } catch (Throwable ignored) {
            }
        }
        for (Method method : component.getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1 && method.getParameterTypes()[0] == String.class && component.isAssignableFrom(method.getReturnType())) {
                return method.invoke(null, value);
            }
        }
        throw new NoSuchMethodException("Component.literal");
    }

    /**
     * Falls back to the profile name and then to "player", so the result is never null.
     */
    private static String playerName(Object player) {
        try {
            for (Method method : allMethods(player.getClass())) {
                if (method.getParameterCount() == 0 && method.getReturnType() == String.class && (method.getName().equals("getScoreboardName") || method.getName().equals("m_7755_"))) {
                    method.setAccessible(true);
                    return String.valueOf(method.invoke(player));
                }
            }
            Object profile = gameProfile(player);
            if (profile != null) {
                return String.valueOf(profile.getClass().getMethod("getName").invoke(profile));
            }
        } catch (Throwable ignored) {
        }
        return "player";
    }

    private static UUID playerUuid(Object player) throws Exception {
        Method method = findMethod(player.getClass(), "m_20148_", 0);
        if (method == null) {
            method = findMethod(player.getClass(), "getUUID", 0);
        }
        if (method == null) {
            throw new NoSuchMethodException("Player UUID");
        }
        return (UUID) method.invoke(player);
    }

    private static Object minecraft() throws Exception {
        Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft");
        Method get = findMethod(minecraft, "m_91087_", 0);
        if (get == null) {
            get = findMethod(minecraft, "getInstance", 0);
        }
        return get.invoke(null);
    }

    /**
     * Calls EditorV258's static state(Object) to get the state object for a screen.
     */
    private static Object editorState(Object screen) throws Exception {
        Class<?> editor = Class.forName("lain.mods.cos.impl.client.editor.EditorV258");
        Method state = editor.getDeclaredMethod("state", Object.class);
        state.setAccessible(true);
        return state.invoke(null, screen);
    }

    /**
     * Maps the state's presetIndex onto the sorted name list from presetNames; an out-of-range
     * index or any error gives "".
     */
    private static String selectedPreset(Object state) {
        try {
            List<String> names = presetNames();
            int index = ((Number) fieldValue(state, "presetIndex")).intValue();
            return index < 0 || index >= names.size() ? "" : names.get(index);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Does not sanitise; callers pass a name that has already gone through sanitizePresetName.
     */
    private static Path presetFile(String name) {
        return PRESET_DIR.resolve(name + ".properties");
    }

    /**
     * Also creates PRESET_DIR, so even read-only callers may create folders or copy a legacy file.
     */
    private static Path itemFile(String name) throws IOException {
        Files.createDirectories(PRESET_DIR);
        Path file = PRESET_DIR.resolve(name + ".items");
        Path legacy = LEGACY_PRESET_DIR.resolve(name + ".items");
        // Carry over items saved in the older preset folder.
        if (!Files.exists(file) && Files.isRegularFile(legacy)) {
            Files.copy(legacy, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * Names come from the .properties files only; a lone .items file is not listed. Sorting
     * ignores case, matching the order that selectedPreset indexes.
     */
    private static List<String> presetNames() throws IOException {
        if (!Files.isDirectory(PRESET_DIR)) {
            return new ArrayList<>();
        }
        List<String> names = new ArrayList<>();
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(PRESET_DIR, "*.properties")) {
            for (Path path : paths) {
                String file = path.getFileName().toString();
                names.add(file.substring(0, file.length() - ".properties".length()));
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Counts up from 2 until neither file exists: base, base_2, base_3 and so on.
     */
    private static String uniquePresetName(String base) throws IOException {
        String candidate = base;
        int index = 2;
        while (Files.exists(PRESET_DIR.resolve(candidate + ".properties")) || Files.exists(PRESET_DIR.resolve(candidate + ".items"))) {
            candidate = base + "_" + index++;
        }
        return candidate;
    }

    /**
     * A preset's items are kept under the name EditorV240 gives its .properties file.
     */
    private static String sanitizePresetName(String value) {
        // Blank input gives "", which callers treat as no preset.
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        return EditorV240.sanitize(value.trim());
    }

    /**
     * A missing file keeps the defaults. A parse error stops at that point, so dragSensitivity
     * keeps its old value and no commands are read.
     */
    private static void loadConfig() {
        synchronized (CONFIG_LOCK) {
            try {
                if (!Files.isRegularFile(CONFIG_FILE)) {
                    return;
                }
                Properties properties = new Properties();
                try (Reader reader = Files.newBufferedReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
                // Out-of-range saved values are clamped, so a stored 10 loads as 4.0.
                dragSensitivity = clamp(Float.parseFloat(properties.getProperty("dragSensitivity", "1.00")), 0.25F, 4.0F);
                for (int i = 0; i < commands.length; i++) {
                    commands[i] = properties.getProperty("command" + (i + 1), "");
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Rewrites the whole file on each save; write errors are dropped, so the file may fall behind
     * memory.
     */
    private static void saveConfig() {
        synchronized (CONFIG_LOCK) {
            try {
                Files.createDirectories(EDITOR_DIR);
                Properties properties = new Properties();
                properties.setProperty("dragSensitivity", Float.toString(dragSensitivity));
                for (int i = 0; i < commands.length; i++) {
                    properties.setProperty("command" + (i + 1), commands[i] == null ? "" : commands[i]);
                }
                try (Writer writer = Files.newBufferedWriter(CONFIG_FILE, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    properties.store(writer, "CosmerRio preview sensitivity and command shortcuts");
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Creates the screen's state on first use; the map's lock makes concurrent first calls share
     * one instance.
     */
    private static Ui ui(Object screen) {
        return UI.computeIfAbsent(screen, ignored -> new Ui());
    }

    private static void button(Object screen, Object graphics, Object state, int x, int y, int width, int height, String label, boolean selected, Runnable action) throws Exception {
        privateEditorMethod("button", 10).invoke(null, screen, graphics, state, x, y, width, height, label, selected, action);
    }

    private static void text(Object screen, Object graphics, String value, int x, int y, int color) throws Exception {
        privateEditorMethod("text", 6).invoke(null, screen, graphics, value, x, y, color);
    }

    private static void fill(Object graphics, int x1, int y1, int x2, int y2, int color) throws Exception {
        privateEditorMethod("fill", 6).invoke(null, graphics, x1, y1, x2, y2, color);
    }

    /**
     * Converts the corners to a size before calling EditorV258.outline: (94,104)-(244,126) becomes
     * width 150 and height 22.
     */
    private static void outline(Object graphics, int x1, int y1, int x2, int y2, int color) throws Exception {
        privateEditorMethod("outline", 6).invoke(null, graphics, x1, y1, x2 - x1, y2 - y1, color);
    }

    /**
     * Finds the first declared method in EditorV258 with this name and parameter count, and caches
     * it for later draws.
     */
    private static Method privateEditorMethod(String name, int parameters) throws Exception {
        String key = "EditorV258#" + name + "/" + parameters;
        Method cached = METHOD_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        for (Method method : Class.forName("lain.mods.cos.impl.client.editor.EditorV258").getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                method.setAccessible(true);
                METHOD_CACHE.put(key, method);
                return method;
            }
        }
        throw new NoSuchMethodException(key);
    }

    /**
     * Writes the state's status field; failures are ignored so reporting never hides the original
     * result.
     */
    private static void status(Object state, String value) {
        try {
            setField(state, "status", value);
        } catch (Throwable ignored) {
        }
    }

    private static Object staticField(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Returns null for a null target but throws when the field does not exist.
     */
    private static Object fieldValue(Object target, String name) throws Exception {
        if (target == null) {
            return null;
        }
        Field field = findField(target.getClass(), name);
        if (field == null) {
            throw new NoSuchFieldException(name);
        }
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = findField(target.getClass(), name);
        if (field == null) {
            throw new NoSuchFieldException(name);
        }
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Searches the class and then its superclasses, returning the first field with that name, or
     * null.
     */
    private static Field findField(Class<?> type, String name) {
        Map<String, Field> cache = FIELD_CACHE.computeIfAbsent(type, ignored -> new ConcurrentHashMap<>());
        if (cache.containsKey(name)) {
            return cache.get(name);
        }
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                cache.put(name, field);
                return field;
            } catch (Throwable ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Matches on name and parameter count only, so among overloads the first one found is used.
     * The setAccessible failure is ignored and the method is still returned.
     */
    private static Method findMethod(Class<?> type, String name, int parameters) {
        for (Method method : allMethods(type)) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                try {
                    method.setAccessible(true);
                } catch (Throwable ignored) {
                }
                return method;
            }
        }
        return null;
    }

    /** isCreative */
    private static boolean creative(Object player) throws Exception {
        // A missing method gives null and so false, which blocks recall.
        return Boolean.TRUE.equals(invokeNoArgByName(player, "m_7500_"));
    }

    /**
     * Returns null when no such method exists, so null means both "missing" and "returned null".
     */
    private static Object invokeNoArgByName(Object target, String name) throws Exception {
        Method method = findMethod(target.getClass(), name, 0);
        return method == null ? null : method.invoke(target);
    }

    /**
     * Collects declared fields from the class and every superclass, subclass first.
     */
    private static List<Field> allFields(Class<?> type) {
        List<Field> result = new ArrayList<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            result.addAll(Arrays.asList(current.getDeclaredFields()));
        }
        return result;
    }

    /**
     * Collects declared methods from the class and every superclass, subclass first, which sets
     * the order the lookup loops see.
     */
    private static List<Method> allMethods(Class<?> type) {
        List<Method> result = new ArrayList<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            result.addAll(Arrays.asList(current.getDeclaredMethods()));
        }
        return result;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns text of at most max characters, using the last one for the ellipsis when it cuts.
     */
    private static String trimForUi(String value, int max) {
        return value.length() <= max ? value : value.substring(0, Math.max(0, max - 1)) + "…";
    }

    /**
     * Unwraps one InvocationTargetException layer so the real cause shows, for example
     * "IOException: Text too large", with the message cut to 80 characters.
     */
    private static String shortError(Throwable error) {
        Throwable cause = error instanceof InvocationTargetException && ((InvocationTargetException) error).getCause() != null ? ((InvocationTargetException) error).getCause() : error;
        String message = cause.getMessage();
        return cause.getClass().getSimpleName() + (message == null || message.isEmpty() ? "" : ": " + trimForUi(message, 80));
    }

    /**
     * Per-screen state; -1 in commandFocus or selectedPlayer means nothing is focused or chosen.
     */
    private static final class Ui {
        boolean advancedSettings;
        boolean sharing;
        int commandFocus = -1;
        int selectedPlayer = -1;
        int playerPage;
        String pendingOldPreset = "";
        String pendingNewPreset = "";
        List<PlayerRef> players = new ArrayList<>();
    }

    private static final class PlayerRef {
        final UUID id;
        final String name;

        PlayerRef(UUID id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Arrays sized to SLOT_COUNT; a null entry in items means an empty slot.
     */
    private static final class InventoryData {
        final byte[][] items;
        final boolean[] skin;

        InventoryData(int size) {
            items = new byte[size][];
            skin = new boolean[size];
        }
    }

    private static final class SharePackage {
        final String name;
        final String properties;
        final String items;

        SharePackage(String name, String properties, String items) {
            this.name = name;
            this.properties = properties;
            this.items = items;
        }
    }
}
