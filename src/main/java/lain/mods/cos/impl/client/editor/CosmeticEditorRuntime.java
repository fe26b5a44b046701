/*
 * Renders cosmetic hand items in first person and exchanges editor data between client and server,
 * reaching game classes through reflection by name rather than direct calls. For first-person
 * rendering, it locates the item-in-hand renderer and the player's cosmetic inventory. For each of
 * three hand slots it pushes a pose, applies an anchor and a transform, renders, and then returns
 * the pose stack to a depth measured from its internal collection field. On the client,
 * tickNetwork and syncLocal send exported payloads under time-based throttles, and receiveNetwork
 * records and applies payloads from other players. On the server, serverUpdate stores, saves and
 * broadcasts a sender's payload, and serverRequest replays every stored payload to one player;
 * timing and session state live in volatile static fields shared by these calls.
 */
package lain.mods.cos.impl.client.editor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lain.mods.cos.impl.network.packet.PacketEditorData;

public final class CosmeticEditorRuntime {

    /**
     * Holds only static members; the private constructor prevents instances.
     */
    private CosmeticEditorRuntime() {
    }

    public static void renderArmor(Object poseStack, Object buffer, Object renderer, int light, Object entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        EditorV240.renderArmor(poseStack, buffer, renderer, light, entity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
    }

    public static void renderHands(Object poseStack, Object buffer, Object renderer, int light, Object entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        EditorV240.renderHands(poseStack, buffer, renderer, light, entity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
    }


    /**
     * Emptiness-check method per stack class. computeIfAbsent records nothing when the lookup
     * returns null, so a class without such a method is searched again on every call.
     */
    private static final Map<Class<?>, Method> EMPTY_CHECK = new ConcurrentHashMap<>();

    /**
     * Collection field that holds the pose entries, cached per pose-stack class by poseStackField.
     */
    private static final Map<Class<?>, Field> POSE_FIELDS = new ConcurrentHashMap<>();

    /**
     * Classes already searched without finding a collection field, so the field scan is not
     * repeated for them.
     */
    private static final Set<Class<?>> NO_POSE_FIELD = ConcurrentHashMap.newKeySet();

    /**
     * Filled together with itemRenderMethod by ensureItemRenderer; both must be set before that
     * method skips its search.
     */
    private static volatile Object itemRenderer;

    private static volatile Method itemRenderMethod;

    /**
     * Built once by paletteStack under a lock; the volatile write lets other threads see the
     * completed array.
     */
    private static volatile Object[] paletteStacks;

    private static volatile boolean requested;

    /**
     * Time in milliseconds of the last export in syncLocal, limiting it to one export per 100 ms.
     */
    private static volatile long lastSync;

    /**
     * Set by receiveNetwork and cleared on a send failure, a tick gap over 5 s, or a session
     * change. While it is false, tickNetwork repeats its request every second.
     */
    private static volatile boolean networkReady;



    /**
     * Wall-clock milliseconds from System.currentTimeMillis; a value of 0 means "never", so the
     * first comparison always passes.
     */
    private static volatile long lastTick, lastRequest, lastHeartbeat;

    /**
     * String form of the UUID last passed to tickNetwork; a different UUID resets all sync state.
     */
    private static volatile String sessionUuid;

    /**
     * Last payload sent to the server, so syncLocal can skip sending an unchanged export.
     */
    private static volatile String lastSentPayload;


    /**
     * Last payload received per remote player, used to ignore repeats before importing.
     */
    private static final Map<UUID, String> CLIENT_PAYLOADS = new ConcurrentHashMap<>();

    /**
     * Server-side latest payload per sender, also filled from saved files by loadServerFiles.
     */
    private static final Map<UUID, String> SERVER_DATA = new ConcurrentHashMap<>();

    /**
     * Reads the event only through named getters, so a missing getter gives null, or 0 through
     * number(). Any throwable ends rendering silently, and the outer finally returns the stack to
     * the depth seen when it was fetched.
     */
    public static void renderFirstPersonHands(Object event) {

        if (event == null) return;

        Object poseStack = null;

        int poseDepth = -1;

        try {

            Object minecraft = minecraft();

            Object player = clientPlayer(minecraft);

            if (player == null) return;

            Object inventory = cosmeticInventory(player);

            if (inventory == null) return;


            Object hand = invoke(event, new String[]{"getHand"});

            // A null hand or any value other than MAIN_HAND selects the off-hand slots: main hand
            // uses 16, 18 and 20, and off hand uses 17, 19 and 21.
            boolean mainHand = "MAIN_HAND".equals(String.valueOf(hand));



            // Searches the client object's fields up to two levels deep for an instance of exactly
            // this class.
            Object itemInHand = findObjectByClassName(minecraft, "net.minecraft.client.renderer.ItemInHandRenderer", 2);

            if (itemInHand == null) return;

            // Identified by parameter shape rather than by name; see findFirstPersonMethod.
            Method render = findFirstPersonMethod(itemInHand.getClass());

            if (render == null) return;


            CosmeticEditorData data = CosmeticEditorData.render(uuid(player));

            poseStack = invoke(event, new String[]{"getPoseStack"});

            if (poseStack == null) return;

            // Depth is -1 when it cannot be measured; the final restore then does nothing.
            poseDepth = poseDepth(poseStack);

            Object multiBufferSource = invoke(event, new String[]{"getMultiBufferSource"});

            float partialTick = number(invoke(event, new String[]{"getPartialTick"}));

            float pitch = number(invoke(event, new String[]{"getInterpolatedPitch"}));

            float swingProgress = number(invoke(event, new String[]{"getSwingProgress"}));

            float equipProgress = number(invoke(event, new String[]{"getEquipProgress"}));

            int packedLight = invoke(event, new String[]{"getPackedLight"}) instanceof Number n ? n.intValue() : 0;



            // Hand slots start at 16; main and off hand alternate.
            for (int set = 0; set < 3; set++) {

                int slot = 16 + set * 2 + (mainHand ? 0 : 1);

                Object stack = invoke(inventory, new String[]{"getStackInSlot"}, slot);

                // The transforms array is indexed by the raw slot number, so it must reach at
                // least index 21.
                if (isEmpty(stack) || !data.transforms[slot].visible) continue;

                // Recorded before the push so the inner finally returns to exactly this level,
                // even if applyTransform or render throws after pushing.
                int beforeDepth = poseDepth(poseStack);

                push(poseStack);

                try {

                    applyTransform(poseStack, data.transforms[slot], slot);

                    // The arguments follow the matched ten-parameter order: player, partial tick,
                    // pitch, hand, swing, stack, equip progress, pose stack, buffer source and
                    // light.
                    render.invoke(itemInHand, player, partialTick, pitch, hand, swingProgress, stack, equipProgress, poseStack, multiBufferSource, packedLight);


                } finally {

                    restoreAfterPush(poseStack, beforeDepth);

                }

            }

        } catch (Throwable ignored) {

        } finally {

            // Covers failures outside the per-slot finally, such as a throw between fetching the
            // stack and the loop.
            if (poseStack != null) restorePoseDepth(poseStack, poseDepth);

        }

    }

    private static void renderPaint(Object poseStack, Object bufferObj, int light, Object entity, CosmeticEditorData data) {

        CosmeRioPaintRenderer240.render(poseStack, bufferObj, light, entity, data);

    }


    /**
     * The anchor is applied first, so the transform's offsets, rotation and scale act in the
     * anchored frame.
     */
    private static void applyTransform(Object poseStack, CosmeticEditorData.Transform transform, int slot) throws Exception {

        applyAnchor(poseStack, transform.anchor, slot);

        transform(poseStack, transform.x, transform.y, transform.z, transform.rx, transform.ry, transform.rz, transform.sx, transform.sy, transform.sz);

    }

    /**
     * Only anchor mod 10 matters, and floorMod keeps negative values in 0 to 9. For example, 23
     * gives case 3 and -3 gives case 7; 0 applies no offset.
     */
    private static void applyAnchor(Object poseStack, int anchor, int slot) throws Exception {

        switch (Math.floorMod(anchor, 10)) {

            case 1 -> translate(poseStack, 0, -1.35, 0);

            case 2 -> translate(poseStack, 0, -0.72, 0);

            // Moves behind the body and turns 180 degrees about Y so the item faces backwards.
            case 3 -> { translate(poseStack, 0, -0.72, 0.34); rotate(poseStack, 0, 180, 0); }

            case 4 -> translate(poseStack, -0.46, -0.78, 0);

            case 5 -> translate(poseStack, 0.46, -0.78, 0);

            case 6 -> translate(poseStack, -0.20, -0.10, 0);

            case 7 -> translate(poseStack, 0.20, -0.10, 0);

            case 8 -> translate(poseStack, 0, 0.12, 0);

            case 9 -> translate(poseStack, 0, -0.85, -0.55);

        }

    }


    private static void applyCanvasAnchor(Object poseStack, int anchor) throws Exception {

        // The anchor heights are measured from the feet; the layer's pose starts 1.501 above them.
        translate(poseStack, 0, 1.501F, 0);

        // floorMod maps any anchor into 0 to 7. For example, 10 gives case 2, and -1 gives case 7.
        // Cases 4 and 5 turn 90 degrees to face sideways.
        switch (Math.floorMod(anchor, 8)) {

            case 0 -> translate(poseStack, 0, -0.92, -0.36);

            case 1 -> { translate(poseStack, 0, -0.92, 0.36); rotate(poseStack, 0, 180, 0); }

            case 2 -> translate(poseStack, 0, -1.48, -0.40);

            case 3 -> { translate(poseStack, 0, -1.48, 0.40); rotate(poseStack, 0, 180, 0); }

            case 4 -> { translate(poseStack, -0.72, -0.95, 0); rotate(poseStack, 0, 90, 0); }

            case 5 -> { translate(poseStack, 0.72, -0.95, 0); rotate(poseStack, 0, -90, 0); }

            case 6 -> translate(poseStack, 0, -0.95, -0.85);

            case 7 -> { translate(poseStack, 0, -0.95, 0.85); rotate(poseStack, 0, 180, 0); }

        }

    }


    /**
     * Translation comes before rotation and scale, so the offset is not scaled or rotated, while
     * the scale is applied along the rotated axes.
     */
    private static void transform(Object poseStack, float x, float y, float z, float rx, float ry, float rz, float sx, float sy, float sz) throws Exception {

        translate(poseStack, x, y, z);

        rotate(poseStack, rx, ry, rz);

        scale(poseStack, sx, sy, sz);

    }

    /**
     * All-zero angles return early and skip the reflection work. Otherwise the degrees are
     * converted to radians and built into a JOML quaternion through rotationXYZ.
     */
    private static void rotate(Object poseStack, float rx, float ry, float rz) throws Exception {

        if (rx == 0 && ry == 0 && rz == 0) return;

        Class<?> quaternionClass = Class.forName("org.joml.Quaternionf");

        Object quaternion = quaternionClass.getConstructor().newInstance();

        Method rotationXYZ = quaternionClass.getMethod("rotationXYZ", float.class, float.class, float.class);

        final float toRadians = (float) (Math.PI / 180.0);

        rotationXYZ.invoke(quaternion, rx * toRadians, ry * toRadians, rz * toRadians);

        // The lookup requires a one-argument method whose parameter accepts a Quaternionf. If none
        // is found, the rotation is skipped silently.
        Method mulPose = findMethod(poseStack.getClass(), new String[]{"m_252781_", "mulPose"}, 1, quaternionClass);


        if (mulPose != null) mulPose.invoke(poseStack, quaternion);

    }

    /**
     * Tries each name; if neither exists, invoke returns null and nothing happens.
     */
    private static void push(Object poseStack) throws Exception {
        invoke(poseStack, new String[]{"m_85836_", "pushPose"});
    }

    private static void pop(Object poseStack) throws Exception {
        invoke(poseStack, new String[]{"m_85849_", "popPose"});
    }

    /**
     * With a known depth, restores exactly to it. Without one, a single pop balances the single
     * push.
     */
    private static void restoreAfterPush(Object poseStack, int beforeDepth) {
        if (beforeDepth >= 0) {
            restorePoseDepth(poseStack, beforeDepth);
            return;
        }

        try {
            pop(poseStack);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Depth is the size of the pose stack's collection field; -1 means the field or its value
     * could not be read.
     */
    private static int poseDepth(Object poseStack) {
        if (poseStack == null) return -1;
        try {
            Field field = poseStackField(poseStack);
            if (field == null) return -1;
            Object value = field.get(poseStack);
            return value instanceof Collection<?> collection ? collection.size() : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Pops while above the target, then pushes while below it. Each loop stops if the depth fails
     * to move the expected way, and the shared guard limits both loops together to 128 steps.
     * Example: depth 5 with target 3 gives two pops.
     */
    private static void restorePoseDepth(Object poseStack, int targetDepth) {
        if (poseStack == null || targetDepth < 0) return;
        try {
            int current = poseDepth(poseStack);
            int guard = 0;
            while (current > targetDepth && guard++ < 128) {
                pop(poseStack);
                int next = poseDepth(poseStack);
                if (next >= current) break;
                current = next;
            }
            // The current >= 0 check keeps the push loop from running when the depth became
            // unreadable during popping.
            while (current >= 0 && current < targetDepth && guard++ < 128) {
                push(poseStack);
                int next = poseDepth(poseStack);
                if (next <= current) break;
                current = next;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks the class and its superclasses for the first instance field of a collection type whose
     * current value is a collection. The result, or its absence, is cached per class.
     */
    private static Field poseStackField(Object poseStack) {
        Class<?> cls = poseStack.getClass();
        Field cached = POSE_FIELDS.get(cls);
        if (cached != null) return cached;
        if (NO_POSE_FIELD.contains(cls)) return null;

        for (Class<?> type = cls; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field candidate : type.getDeclaredFields()) {
                if (Modifier.isStatic(candidate.getModifiers())) continue;
                if (!Collection.class.isAssignableFrom(candidate.getType()) && !Deque.class.isAssignableFrom(candidate.getType())) continue;
                try {
                    candidate.setAccessible(true);
                    Object value = candidate.get(poseStack);
                    if (value instanceof Collection<?>) {
                        POSE_FIELDS.put(cls, candidate);
                        return candidate;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        NO_POSE_FIELD.add(cls);
        return null;
    }

    /**
     * The method is matched by name and a count of three parameters only; when none is found, the
     * translation is skipped.
     */
    private static void translate(Object poseStack, double x, double y, double z) throws Exception {

        Method m = findMethod(poseStack.getClass(), new String[]{"m_85837_", "translate"}, 3, null);

        if (m != null) m.invoke(poseStack, x, y, z);

    }

    /**
     * Same name-and-count lookup as translate; a missing method leaves the scale unchanged.
     */
    private static void scale(Object poseStack, float x, float y, float z) throws Exception {

        Method m = findMethod(poseStack.getClass(), new String[]{"m_85841_", "scale"}, 3, null);

        if (m != null) m.invoke(poseStack, x, y, z);

    }

    /**
     * Reads the static invMan field of ModObjects and asks it for the client-side cosmetic
     * inventory for the player's UUID. The result is null while the manager is unset.
     */
    private static Object cosmeticInventory(Object player) throws Exception {

        Class<?> mods = Class.forName("lain.mods.cos.impl.ModObjects");

        Object invMan = mods.getField("invMan").get(null);

        if (invMan == null) return null;

        return invoke(invMan, new String[]{"getCosArmorInventoryClient"}, uuid(player));

    }

    private static UUID uuid(Object player) throws Exception {

        return (UUID) invoke(player, new String[]{"m_20148_", "getUUID"});

    }

    /**
     * Scans instance fields up the hierarchy. The first list with at least nine entries becomes
     * main and the first with exactly one becomes off; unless both are found, the result is null.
     */
    private static List<Object>[] findHandLists(Object player) throws Exception {

        List<Object> main = null, off = null;

        for (Class<?> c = player.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {

            for (Field f : c.getDeclaredFields()) {

                if (Modifier.isStatic(f.getModifiers())) continue;

                f.setAccessible(true);

                Object value;

                try { value = f.get(player); } catch (Throwable ignored) { continue; }

                if (value instanceof List<?> list && list.size() >= 9 && main == null) main = (List<Object>) list;

                else if (value instanceof List<?> list && list.size() == 1 && off == null) off = (List<Object>) list;

            }

        }

        return main != null && off != null ? new List[]{main, off} : null;

    }

    /**
     * Returns the first instance list field whose size lies in min to max inclusive, checking the
     * concrete class before its superclasses.
     */
    private static List<Object> findList(Object target, int min, int max) throws Exception {

        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {

            for (Field f : c.getDeclaredFields()) {

                if (Modifier.isStatic(f.getModifiers())) continue;

                f.setAccessible(true);

                Object value;

                try { value = f.get(target); } catch (Throwable ignored) { continue; }

                if (value instanceof List<?> list && list.size() >= min && list.size() <= max) return (List<Object>) list;

            }

        }

        return null;

    }

    /**
     * Returns the first static ItemStack-typed field whose value reports itself empty, or null if
     * there is none.
     */
    private static Object emptyStack() throws Exception {

        Class<?> stackClass = Class.forName("net.minecraft.world.item.ItemStack");

        for (Field f : stackClass.getDeclaredFields()) {

            if (!Modifier.isStatic(f.getModifiers()) || !stackClass.isAssignableFrom(f.getType())) continue;

            f.setAccessible(true);

            Object value = f.get(null);

            if (value != null && isEmpty(value)) return value;

        }

        return null;

    }

    /**
     * A null stack, a missing method or any failure all count as empty, so callers skip rendering
     * instead of failing.
     */
    private static boolean isEmpty(Object stack) {

        if (stack == null) return true;

        try {

            Method m = EMPTY_CHECK.computeIfAbsent(stack.getClass(), cls -> findMethod(cls, new String[]{"m_41619_", "isEmpty"}, 0, null));


            return m == null || (Boolean) m.invoke(stack);

        } catch (Throwable ignored) {

            return true;

        }

    }

    /**
     * Obtains the game client instance from a static no-argument method; a failure propagates to
     * the caller's catch.
     */
    private static Object minecraft() throws Exception {

        Class<?> cls = Class.forName("net.minecraft.client.Minecraft");

        return cls.getMethod("m_91087_").invoke(null);

    }

    /**
     * Returns the first non-null field whose type name mentions LocalPlayer or
     * AbstractClientPlayer. The result is null when no player exists yet, such as before a world
     * is loaded.
     */
    private static Object clientPlayer(Object minecraft) throws Exception {

        for (Class<?> c = minecraft.getClass(); c != null; c = c.getSuperclass()) {

            for (Field f : c.getDeclaredFields()) {

                if (f.getType().getName().contains("LocalPlayer") || f.getType().getName().contains("AbstractClientPlayer")) {

                    f.setAccessible(true);

                    Object player = f.get(minecraft);

                    if (player != null) return player;

                }

            }

        }

        return null;

    }

    /**
     * Depth-limited search through instance fields declared with a net.minecraft.client type only,
     * matching the exact class name. Depth 2 checks the root, its fields, and their fields; null
     * values end a branch.
     */
    private static Object findObjectByClassName(Object root, String className, int depth) {

        if (root == null || depth < 0) return null;

        if (className.equals(root.getClass().getName())) return root;

        if (depth == 0) return null;

        for (Class<?> c = root.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {

            for (Field f : c.getDeclaredFields()) {

                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;

                if (!f.getType().getName().startsWith("net.minecraft.client")) continue;

                try {

                    f.setAccessible(true);

                    Object value = f.get(root);

                    Object found = findObjectByClassName(value, className, depth - 1);

                    if (found != null) return found;

                } catch (Throwable ignored) {

                }

            }

        }

        return null;

    }

    /**
     * Takes the first declared method with ten parameters whose types at positions 0, 3 and 5 fit
     * the player, hand and stack. getDeclaredMethods has no fixed order, so if several match, any
     * one may be chosen.
     */
    private static Method findFirstPersonMethod(Class<?> clazz) {

        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {

            for (Method m : c.getDeclaredMethods()) {

                Class<?>[] p = m.getParameterTypes();

                if (p.length != 10) continue;

                if (!p[0].getName().contains("AbstractClientPlayer")) continue;

                if (!p[3].getName().endsWith("InteractionHand")) continue;

                if (!p[5].getName().endsWith("ItemStack")) continue;

                m.setAccessible(true);

                return m;

            }

        }

        return null;

    }

    /**
     * Takes the first non-null field whose type name ends with ItemRenderer and falls back to a
     * getter. It then picks the first public method with 7 to 11 parameters that include an
     * ItemStack, a PoseStack and a MultiBufferSource. If no method matches, the renderer is stored
     * with a null method and the search repeats on the next call.
     */
    private static void ensureItemRenderer() throws Exception {

        if (itemRenderer != null && itemRenderMethod != null) return;

        Object minecraft = minecraft();

        Object found = null;

        for (Class<?> c = minecraft.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {

            for (Field f : c.getDeclaredFields()) {

                if (!f.getType().getName().endsWith("ItemRenderer")) continue;

                f.setAccessible(true);

                found = f.get(minecraft);

                if (found != null) break;

            }

            if (found != null) break;

        }

        if (found == null) found = invoke(minecraft, new String[]{"m_91291_", "getItemRenderer"});

        if (found == null) return;

        Method candidate = null;

        for (Method m : found.getClass().getMethods()) {

            Class<?>[] p = m.getParameterTypes();

            boolean item = false, stack = false, buffer = false;

            for (Class<?> pc : p) {

                if (pc.getName().endsWith("ItemStack")) item = true;

                if (pc.getName().endsWith("PoseStack")) stack = true;

                if (pc.getName().contains("MultiBufferSource")) buffer = true;

            }

            if (item && stack && buffer && p.length >= 7 && p.length <= 11) {

                candidate = m;

                break;

            }

        }

        itemRenderer = found;

        itemRenderMethod = candidate;

    }

    /**
     * Ids of 0 or below give null, and ids at or above the table length fall back to entry 1. For
     * example, id 3 gives entry 3 and id 16 gives entry 1. Entry 0 is never filled.
     */
    private static Object paletteStack(int id) throws Exception {

        if (id <= 0) return null;

        // Double-checked locking: the second test stops two threads from both building the table.
        if (paletteStacks == null) synchronized (CosmeticEditorRuntime.class) {

            if (paletteStacks == null) {

                String[] names = {"air", "white_concrete", "red_concrete", "lime_concrete", "blue_concrete", "yellow_concrete", "purple_concrete", "cyan_concrete", "black_concrete", "gray_concrete", "brown_concrete", "pink_concrete", "light_blue_concrete", "green_concrete", "orange_concrete", "sandstone"};

                Object[] arr = new Object[names.length];

                Class<?> rl = Class.forName("net.minecraft.resources.ResourceLocation");

                Class<?> stack = Class.forName("net.minecraft.world.item.ItemStack");

                Object registry = Class.forName("net.minecraftforge.registries.ForgeRegistries").getField("ITEMS").get(null);

                Method get = null;

                for (Method x : registry.getClass().getMethods()) if (x.getName().equals("getValue") && x.getParameterCount() == 1) { get = x; break; }

                Constructor<?> ctor = rl.getConstructor(String.class);

                for (int i = 1; i < names.length; i++) {

                    Object loc = ctor.newInstance("minecraft:" + names[i]);

                    Object item = get == null ? null : get.invoke(registry, loc);

                    // Prefers a one-argument public constructor whose parameter accepts the item.
                    // Otherwise it tries every one-argument constructor until one succeeds, and an
                    // entry stays null if none does.
                    if (item != null) for (Constructor<?> c : stack.getConstructors()) if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isAssignableFrom(item.getClass())) { arr[i] = c.newInstance(item); break; }

                    if (item != null && arr[i] == null) for (Constructor<?> c : stack.getConstructors()) if (c.getParameterCount() == 1) { try { arr[i] = c.newInstance(item); break; } catch (Throwable ignored) { } }

                }

                paletteStacks = arr;

            }

        }

        return id < paletteStacks.length ? paletteStacks[id] : paletteStacks[1];

    }

    /**
     * Fills each parameter by matching its type name, in this order: stack, pose, buffer, display
     * context, level, entity, then primitives. Level is tested before Entity, so a Level parameter
     * never receives the entity.
     */
    private static void invokeItemRender(Object item, Object poseStack, Object buffer, Object level, Object entity, int light, int mode) throws Exception {

        if (itemRenderMethod == null) return;

        Class<?>[] p = itemRenderMethod.getParameterTypes();

        Object[] args = new Object[p.length];

        int ints = 0;

        for (int i = 0; i < p.length; i++) {

            Class<?> c = p[i];

            String n = c.getName();

            if (n.endsWith("ItemStack")) args[i] = item;

            else if (n.endsWith("PoseStack")) args[i] = poseStack;

            else if (n.contains("MultiBufferSource")) args[i] = buffer;

            else if (n.endsWith("ItemDisplayContext")) args[i] = enumValue(c, "FIXED");

            else if (n.endsWith("Level")) args[i] = level;

            else if (n.endsWith("LivingEntity") || n.endsWith("Entity")) args[i] = entity;

            // First int is the light value, second is 0, any further ones get the mode.
            else if (c == int.class) args[i] = ints++ == 0 ? light : (ints == 2 ? 0 : mode);

            else if (c == boolean.class) args[i] = false;

            else if (c == float.class) args[i] = 0f;

            else args[i] = null;

        }

        itemRenderMethod.invoke(itemRenderer, args);

    }

    /**
     * Falls back to the enum's first constant when the name is not defined.
     */
    private static Object enumValue(Class<?> c, String name) {

        try { return Enum.valueOf((Class<Enum>) c, name); } catch (Throwable ignored) { return c.getEnumConstants()[0]; }

    }

    /**
     * A gap of more than 5 s since the last tick marks the link not ready, and a changed UUID
     * clears all session state. While not ready, at least once per second it sends a type 1
     * request with empty data followed by a type 0 payload. Once ready, the payload is resent
     * every 30 s.
     */
    public static void tickNetwork(UUID uuid) {

        long now = System.currentTimeMillis();

        String key = uuid.toString();

        if (lastTick != 0 && now - lastTick > 5000) { networkReady = false; lastRequest = 0; resetSyncState(); }

        lastTick = now;

        if (sessionUuid == null || !sessionUuid.equals(key)) { sessionUuid = key; networkReady = false; lastRequest = 0; lastHeartbeat = 0; resetSyncState(); lastSentPayload = null; CLIENT_PAYLOADS.clear(); }

        if (!networkReady) {

            if (now - lastRequest >= 1000L) {

                requested = true;

                lastRequest = now;

                sendPacket(1, "");

                String payload = EditorV240.exportNetwork(uuid);

                lastSentPayload = payload;

                sendPacket(0, payload);

                lastHeartbeat = now;

            }

        } else if (now - lastHeartbeat >= 30000L) {

            String payload = EditorV240.exportNetwork(uuid);

            lastSentPayload = payload;

            sendPacket(0, payload);

            lastHeartbeat = now;

        }

    }

    /**
     * Clears the per-connection send state; sessionUuid and lastRequest are reset by the callers
     * where needed.
     */
    private static void resetSyncState() { requested = false; lastHeartbeat = 0; lastSentPayload = null; CLIENT_PAYLOADS.clear(); }

    /**
     * Sends at most once per 100 ms, and only a non-empty payload that differs from the last one
     * sent. Refreshing lastHeartbeat delays tickNetwork's next resend by 30 s.
     */
    public static void syncLocal(UUID uuid) {

        long now = System.currentTimeMillis();

        if (now - lastSync < 100L) return;

        lastSync = now;

        String payload = EditorV240.exportNetwork(uuid);

        if (payload == null || payload.isEmpty()) return;

        if (lastSentPayload != null && payload.equals(lastSentPayload)) return;

        sendPacket(0, payload);

        lastSentPayload = payload;

        lastHeartbeat = now;

    }

    /**
     * Null data is sent as an empty string. Any failure marks the link not ready, so tickNetwork
     * resumes requesting.
     */
    private static void sendPacket(int type, String data) {

        try {

            lain.mods.cos.impl.ModObjects.network.sendToServer(new PacketEditorData(type, data == null ? "" : data));

        } catch (Throwable ignored) {

            networkReady = false;

        }

    }

    /**
     * Any received packet marks the link ready and restarts the request timer, even if the payload
     * is later ignored. A malformed UUID string throws and is caught.
     */
    public static void receiveNetwork(String uuid, String payload) {

        networkReady = true; requested = true;

        lastRequest = System.currentTimeMillis();

        try {

            UUID id = UUID.fromString(uuid);

            // Data for the local session is not applied again.
            if (sessionUuid != null && sessionUuid.equals(uuid)) return;

            if (payload == null) return;

            String previous = CLIENT_PAYLOADS.put(id, payload);

            // An identical repeat from the same player is dropped before any import work.
            if (payload.equals(previous)) return;

            // Payloads prefixed P4: are imported through EditorV240; any other format goes to
            // CosmeticEditorData.acceptRemote.
            if (payload.startsWith("P4:")) EditorV240.importNetwork(id, payload);

            else CosmeticEditorData.acceptRemote(id, payload);

        } catch (Throwable ignored) { }

    }

    /**
     * Stores in memory, writes to disk, then sends to every player, the sender included.
     */
    public static void serverUpdate(Object sender, String payload) {

        try {

            UUID id = uuid(sender);

            SERVER_DATA.put(id, payload);

            saveServer(id, payload);

            broadcast(id, payload, null);

        } catch (Throwable ignored) { }

    }

    /**
     * Files are loaded with putIfAbsent, so payloads already in memory win over older saved
     * copies. Each stored entry is then sent only to the target.
     */
    public static void serverRequest(Object target) {

        try {

            loadServerFiles();

            for (Map.Entry<UUID, String> e : SERVER_DATA.entrySet()) broadcast(e.getKey(), e.getValue(), target);

        } catch (Throwable ignored) { }

    }

    /**
     * A null target sends to all players; otherwise the target is cast to ServerPlayer.
     */
    private static void broadcast(UUID uuid, String payload, Object target) throws Exception {

        PacketEditorData packet = new PacketEditorData(uuid.toString(), payload);

        if (target == null) lain.mods.cos.impl.ModObjects.network.sendToAll(packet);

        else lain.mods.cos.impl.ModObjects.network.sendTo(packet, (net.minecraft.server.level.ServerPlayer) target);

    }

    /**
     * A relative path, resolved against the server's working directory.
     */
    private static java.nio.file.Path serverDir() { return java.nio.file.Paths.get("config", "cosmeticarmorreworked", "editor", "server"); }

    /**
     * Writes one file per player named by UUID plus .dat, replacing any earlier file; write errors
     * are ignored.
     */
    private static void saveServer(UUID uuid, String payload) {

        try { java.nio.file.Files.createDirectories(serverDir()); java.nio.file.Files.writeString(serverDir().resolve(uuid + ".dat"), payload, java.nio.charset.StandardCharsets.UTF_8); } catch (Throwable ignored) { }

    }

    /**
     * Strips the four-character .dat suffix and parses the rest as a UUID. A badly named or
     * unreadable file is skipped alone without stopping the others.
     */
    private static void loadServerFiles() {

        try { java.nio.file.Files.createDirectories(serverDir()); try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(serverDir())) { files.filter(p -> p.getFileName().toString().endsWith(".dat")).forEach(p -> { try { String name = p.getFileName().toString(); UUID id = UUID.fromString(name.substring(0, name.length() - 4)); SERVER_DATA.putIfAbsent(id, java.nio.file.Files.readString(p, java.nio.charset.StandardCharsets.UTF_8)); } catch (Throwable ignored) { } }); } } catch (Throwable ignored) { }

    }


    /**
     * Null or non-numeric values give 0, so missing event getters yield zero angles and progress.
     */
    private static float number(Object value) {

        return value instanceof Number n ? n.floatValue() : 0f;

    }


    /**
     * Returns the first declared field with that name, searching from the class up through its
     * superclasses, made accessible; null if none exists.
     */
    private static Field field(Class<?> cls, String name) {

        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {

            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; } catch (Throwable ignored) { }

        }

        return null;

    }

    private static Object getField(Object target, String name) throws Exception {

        Field f = field(target.getClass(), name);

        return f == null ? null : f.get(target);

    }

    /**
     * A null target or a missing method both give null, so callers cannot tell those cases from a
     * method that returned null.
     */
    private static Object invoke(Object target, String[] names, Object... args) throws Exception {

        if (target == null) return null;

        Method m = findMethod(target.getClass(), names, args.length, null);

        if (m == null) return null;

        return m.invoke(target, args);

    }

    /**
     * First scans declared methods, including private ones, up the hierarchy. The argType filter
     * applies only to one-parameter lookups. The second pass over public methods checks only name
     * and parameter count.
     */
    private static Method findMethod(Class<?> cls, String[] names, int count, Class<?> argType) {

        Set<String> wanted = new HashSet<>(Arrays.asList(names));

        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {

            for (Method m : c.getDeclaredMethods()) {

                if (!wanted.contains(m.getName()) || m.getParameterCount() != count) continue;

                if (argType != null && count == 1 && !m.getParameterTypes()[0].isAssignableFrom(argType)) continue;

                m.setAccessible(true);

                return m;

            }

        }

        for (Method m : cls.getMethods()) {

            if (wanted.contains(m.getName()) && m.getParameterCount() == count) {

                m.setAccessible(true);

                return m;

            }

        }

        return null;

    }

}
