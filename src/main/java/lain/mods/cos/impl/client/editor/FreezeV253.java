/*
 * Puts the humanoid limbs tied to an editor section into a fixed neutral pose and hands back
 * snapshots that restore writes back. freeze builds a cache per model object that maps each of six
 * sections to part objects. The parts come from humanoid roots found through EditorV240's
 * collector and parent lookup, called by reflection, or through a depth-limited field walk. freeze
 * then reads six float pose fields from each part and overwrites them with defaults. Pose-field
 * handles are shared per part class in ACCESSORS, and clearCaches empties both maps. restore
 * expects the list freeze returned.
 */
package lain.mods.cos.impl.client.editor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Pose freezer for the editor.
 *
 * <p>Resets the humanoid parts belonging to an editor section to a neutral pose
 * and hands back snapshots so the previous pose can be restored.  Humanoid models
 * are gathered through the editor's collector, invoked reflectively, with a
 * field-walking fallback when that yields nothing.
 */
public final class FreezeV253 {

    /** HumanoidModel part field names plus their obfuscated aliases. */
    private static final String[][] PART_NAMES = {
            {"rightLeg", "f_102813_"},
            {"leftLeg", "f_102814_"},
            {"body", "f_102810_"},
            {"head", "f_102808_"},
            {"rightArm", "f_102811_"},
            {"leftArm", "f_102812_"},
    };

    /** ModelPart pose field names plus their obfuscated aliases. */
    private static final String[][] POSE_NAMES = {
            {"x", "f_104200_"},
            {"y", "f_104201_"},
            {"z", "f_104202_"},
            {"xRot", "f_104203_"},
            {"yRot", "f_104204_"},
            {"zRot", "f_104205_"},
    };

    /** Weak model-root keys keep cache lifetime tied to editor target lifetime. */
    private static final Map<Object, Cache> CACHES = Collections.synchronizedMap(new WeakHashMap<>());

    /** Reflection metadata is keyed by concrete ModelPart class. */
    private static final Map<Class<?>, Accessor> ACCESSORS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Each handle is resolved lazily with double-checked locking; volatile lets the unlocked read
     * see a fully published Method.
     */
    private static volatile Method COLLECT_MODELS;
    private static volatile Method FIND_PARENT_MODEL;

    private FreezeV253() {}

    /** Resets the parts of the selected section to their default pose and returns the saved poses. */
    public static List<Object[]> freeze(Object model, int section) {
        // A null model yields an empty list, so passing the result to restore does nothing.
        if (model == null) {
            return Collections.emptyList();
        }

        try {
            Cache cache = CACHES.get(model);
            if (cache == null) {
                cache = buildCache(model);
                CACHES.put(model, cache);
            }

            // Out-of-range sections are clamped rather than rejected: -3 uses section 0 and 9 uses
            // section 5.
            PartRef[] refs = cache.refs[normalizeSection(section)];
            if (refs.length == 0) {
                return Collections.emptyList();
            }

            // Each pose is read and saved before the write, so a part whose write throws still has
            // its snapshot for restore.
            ArrayList<Object[]> saved = new ArrayList<>(refs.length);
            for (PartRef ref : refs) {
                try {
                    Accessor accessor = accessor(ref.part.getClass());
                    float[] pose = accessor.read(ref.part);
                    saved.add(new Object[]{ref.part, pose});
                    // defaultPart builds a fresh array on each call, so the written array is never
                    // the saved snapshot.
                    accessor.write(ref.part, defaultPart(ref.component));
                } catch (Throwable ignored) {
                    // Defensive per-part skip: keep freezing the remaining components.
                }
            }
            return saved;
        } catch (Throwable ignored) {
            // The per-part loop catches its own failures, so this path is reached only from the
            // cache stage, before any pose is written.
            return Collections.emptyList();
        }
    }

    /** Restores snapshots newest-first. */
    public static void restore(List<Object[]> saved) {
        // A null or empty list is a no-op.
        if (saved == null || saved.isEmpty()) {
            return;
        }
        // Newest-first means the oldest snapshot of a part is written last and wins. For example,
        // if a first freeze saved pose P and a later one saved the default D, D is written and
        // then P, leaving P.
        for (int index = saved.size() - 1; index >= 0; index--) {
            try {
                Object[] entry = saved.get(index);
                // Malformed entries are skipped: fewer than two elements, a null part, or a second
                // element that is not a float array.
                if (entry == null || entry.length < 2 || entry[0] == null
                        || !(entry[1] instanceof float[] pose)) {
                    continue;
                }
                // The accessor is looked up by the part's runtime class, so it is rebuilt if
                // clearCaches emptied ACCESSORS since the freeze.
                accessor(entry[0].getClass()).write(entry[0], pose);
            } catch (Throwable ignored) {
                // One bad entry must not leave the remaining pose state flipped.
            }
        }
    }

    /** Clears the cached models and reflection metadata. */
    public static void clearCaches() {
        CACHES.clear();
        ACCESSORS.clear();
    }

    /**
     * Gathers humanoid roots, reads the six limb fields of each root, groups distinct part objects
     * by component, then merges the groups into per-section arrays.
     */
    private static Cache buildCache(Object model) {
        ArrayList<Object> roots = new ArrayList<>();
        // seen is shared with the collector, so the parent added below is skipped when the
        // collector already returned it.
        IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
        try {
            // Static method, so the receiver is null; the depth limit of 4 matches the fallback's.
            collectMethod().invoke(null, model, roots, seen, 4);
        } catch (Throwable ignored) {
            // Keep a degraded cache instead of aborting the reflective editor action.
        }

        // The fallback runs only when the collector gave nothing, including when it threw; seen is
        // cleared first because nodes it marked would otherwise block the walk.
        if (roots.isEmpty()) {
            seen.clear();
            collectFallback(model, roots, seen, 4);
        }

        try {
            // The parent is appended last, and only if that object was not already collected.
            Object parent = parentMethod().invoke(null, model);
            if (parent != null && seen.put(parent, Boolean.TRUE) == null) {
                roots.add(parent);
            }
        } catch (Throwable ignored) {
            // An inaccessible parent model should not prevent component extraction.
        }

        @SuppressWarnings("unchecked")
        ArrayList<PartRef>[] byComponent = new ArrayList[6];
        for (int component = 0; component < byComponent.length; component++) {
            byComponent[component] = new ArrayList<>();
        }
        // Identity-based and shared across roots: a part object reached from two roots, or under
        // two names, is kept once, under the first component that found it.
        IdentityHashMap<Object, Boolean> visited = new IdentityHashMap<>();
        for (Object root : roots) {
            if (root == null) {
                continue;
            }
            for (int component = 0; component < PART_NAMES.length; component++) {
                Object part = getFieldAny(root, PART_NAMES[component]);
                if (part == null || visited.put(part, Boolean.TRUE) != null) {
                    continue;
                }
                try {
                    // This call only checks that the part has all six float pose fields; parts
                    // that fail are left out of the cache, so freeze never meets them.
                    accessor(part.getClass());
                    byComponent[component].add(new PartRef(part, component));
                } catch (Throwable ignored) {
                    // Skip unexpected part shapes rather than corrupting cache metadata.
                }
            }
        }

        // Component indexes follow PART_NAMES order. Sections 0 and 1 both cover both legs, 2
        // covers the body and both arms, 3 the head, 4 the right arm and 5 the left arm.
        PartRef[][] refs = new PartRef[6][];
        refs[0] = merge(byComponent, 0, 1);
        refs[1] = merge(byComponent, 0, 1);
        refs[2] = merge(byComponent, 2, 4, 5);
        refs[3] = merge(byComponent, 3);
        refs[4] = merge(byComponent, 4);
        refs[5] = merge(byComponent, 5);
        return new Cache(refs);
    }

    /**
     * Concatenates the listed component groups in argument order, dropping repeated part objects
     * by identity.
     */
    private static PartRef[] merge(ArrayList<PartRef>[] source, int... components) {
        ArrayList<PartRef> out = new ArrayList<>();
        IdentityHashMap<Object, Boolean> visited = new IdentityHashMap<>();
        for (int component : components) {
            for (PartRef ref : source[component]) {
                if (visited.put(ref.part, Boolean.TRUE) == null) {
                    out.add(ref);
                }
            }
        }
        return out.toArray(new PartRef[0]);
    }

    private static Method collectMethod() throws Exception {
        Method method = COLLECT_MODELS;
        if (method != null) {
            return method;
        }
        synchronized (FreezeV253.class) {
            if (COLLECT_MODELS == null) {
                // The lookup needs this exact private name and parameter list on EditorV240, or
                // every buildCache falls back to field walking.
                // Published only once accessible, so the unlocked fast path never sees it before.
                Method found = EditorV240.class.getDeclaredMethod(
                        "collectHumanoidModels", Object.class, List.class,
                        IdentityHashMap.class, int.class);
                found.setAccessible(true);
                COLLECT_MODELS = found;
            }
            return COLLECT_MODELS;
        }
    }

    /**
     * Same lazy pattern as collectMethod; a failed lookup throws, and buildCache catches it.
     */
    private static Method parentMethod() throws Exception {
        Method method = FIND_PARENT_MODEL;
        if (method != null) {
            return method;
        }
        synchronized (FreezeV253.class) {
            if (FIND_PARENT_MODEL == null) {
                Method found = EditorV240.class.getDeclaredMethod("findParentModel", Object.class);
                found.setAccessible(true);
                FIND_PARENT_MODEL = found;
            }
            return FIND_PARENT_MODEL;
        }
    }

    /**
     * Depth-first walk through instance reference fields; depth 4 allows the start node plus four
     * levels below it. The identity map stops cycles.
     */
    private static void collectFallback(Object node, List<Object> out,
                                        IdentityHashMap<Object, Boolean> visited, int depth) {
        if (node == null || depth < 0 || visited.put(node, Boolean.TRUE) != null) {
            return;
        }
        Class<?> type = node.getClass();
        if (looksHumanoid(type)) {
            out.add(node);
        }
        if (depth == 0) {
            return;
        }
        // Superclasses are walked so that inherited fields are read too.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Skips statics, primitives, enums and any field typed in java.lang. That includes
                // String, boxed numbers and fields declared as plain Object, whose values are
                // never followed.
                if (Modifier.isStatic(field.getModifiers())
                        || field.getType().isPrimitive()
                        || field.getType().isEnum()
                        || field.getType().getName().startsWith("java.lang.")) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(node);
                    if (value != null) {
                        collectFallback(value, out, visited, depth - 1);
                    }
                } catch (Throwable ignored) {
                    // Inspect the rest of the graph even if one field cannot be read.
                }
            }
        }
    }

    /**
     * A class qualifies when at least 4 of the 6 limb fields resolve under either name. For
     * example, head, body and both legs with no arms is enough.
     */
    private static boolean looksHumanoid(Class<?> type) {
        int found = 0;
        for (String[] names : PART_NAMES) {
            if (findField(type, names) != null) {
                found++;
            }
        }
        return found >= 4;
    }

    /**
     * Returns null for a null target, a missing field or a failed read.
     */
    private static Object getFieldAny(Object target, String... names) {
        if (target == null) {
            return null;
        }
        Field field = findField(target.getClass(), names);
        if (field == null) {
            return null;
        }
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Searches the class, then each superclass; within one class the names are tried in order, so
     * the first name is preferred.
     */
    private static Field findField(Class<?> type, String... names) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (String name : names) {
                try {
                    Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (Throwable ignored) {
                    // Try the next declared name in this exact class.
                }
            }
        }
        return null;
    }

    /**
     * Builds the handles once per class. It throws NoSuchFieldException when any pose field is
     * missing or not a primitive float, which callers treat as rejecting the part.
     */
    private static Accessor accessor(Class<?> type) throws Exception {
        Accessor accessor = ACCESSORS.get(type);
        if (accessor != null) {
            return accessor;
        }
        // Field order follows POSE_NAMES (x, y, z, xRot, yRot, zRot); read and write arrays use
        // the same order.
        Field[] fields = new Field[6];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = findField(type, POSE_NAMES[i]);
            if (fields[i] == null || fields[i].getType() != float.class) {
                throw new NoSuchFieldException(type.getName() + " pose field " + i);
            }
            fields[i].setAccessible(true);
        }
        accessor = new Accessor(fields);
        ACCESSORS.put(type, accessor);
        return accessor;
    }

    private static int normalizeSection(int section) {
        return Math.max(0, Math.min(5, section));
    }

    /**
     * Values are in x, y, z, xRot, yRot, zRot order, and all rotations are zero. Components 2
     * (body) and 3 (head) take the all-zero default.
     */
    private static float[] defaultPart(int component) {
        switch (component) {
            case 0: return new float[]{-1.9f, 12f, 0f, 0f, 0f, 0f};   // right leg
            case 1: return new float[]{1.9f, 12f, 0f, 0f, 0f, 0f};    // left leg
            case 4: return new float[]{-5f, 2f, 0f, 0f, 0f, 0f};      // right arm
            case 5: return new float[]{5f, 2f, 0f, 0f, 0f, 0f};       // left arm
            default: return new float[]{0f, 0f, 0f, 0f, 0f, 0f};      // body/head
        }
    }

    /**
     * component is the PART_NAMES index the part was found under, which selects its default pose.
     */
    private record PartRef(Object part, int component) {}
    /**
     * refs is indexed by section 0..5, each entry holding that section's distinct parts.
     */
    private record Cache(PartRef[][] refs) {}

    private static final class Accessor {
        private final Field[] fields;

        private Accessor(Field[] fields) {
            this.fields = fields;
        }

        /**
         * Returns a new array on each call, so snapshots never share storage.
         */
        float[] read(Object target) throws IllegalAccessException {
            float[] out = new float[6];
            for (int i = 0; i < out.length; i++) {
                out[i] = fields[i].getFloat(target);
            }
            return out;
        }

        /**
         * pose must have at least six elements; a shorter one throws after the earlier fields are
         * already set.
         */
        void write(Object target, float[] pose) throws IllegalAccessException {
            for (int i = 0; i < 6; i++) {
                fields[i].setFloat(target, pose[i]);
            }
        }
    }
}
