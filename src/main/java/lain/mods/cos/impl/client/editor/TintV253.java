/*
 * Tints rendering in nested per-thread scopes. begin saves the current global shader colour and
 * applies the ARGB tint. wrapBuffers swaps the caller's buffer source for a reusable immediate
 * source chosen by stack depth; flush and end draw its pending batch, and end puts the saved
 * colour back. Calls must pair begin with end on the same thread. Shader colour methods are looked
 * up once and cached, while endBatch and the source factory are searched on each use.
 */
package lain.mods.cos.impl.client.editor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ARGB tint scopes driven through cached reflection on RenderSystem shader colour
 * and BufferSource.endBatch().
 *
 * <p>Nested tint scopes use a reusable immediate BufferSource per depth.  A call to
 * {@link #wrapBuffers(Object, int)} redirects BufferSource callers in that scope to
 * the reusable source, and {@link #end()} flushes it with {@code endBatch()}.</p>
 */
public final class TintV253 {

    /** Per-thread stack of open tint scopes. */
    private static final ThreadLocal<ArrayDeque<Context>> STACK =
            ThreadLocal.withInitial(ArrayDeque::new);

    /** One reusable immediate MultiBufferSource per guarded render depth. */
    private static final ThreadLocal<List<ImmediateHolder>> IMMEDIATE_POOL =
            ThreadLocal.withInitial(ArrayList::new);

    /**
     * Filled by lookupShaderMethods; null means no matching method was found.
     */
    private static volatile Method setShaderColorMethod;
    private static volatile Method getShaderColorMethod;
    private static volatile boolean shaderLookedUp;
    /**
     * One flag for all operations, so only the first failure of any kind is printed.
     */
    private static volatile boolean loggedFailure;

    private TintV253() {}

    /** Saves the previous global shader colour for this scope and applies the tint. */
    public static void begin(int argb) {
        // The colour is read before the push and before the tint, so end restores the value in
        // effect outside this scope.
        Context context = new Context(argb);
        context.previous = readShaderColor();
        STACK.get().push(context);

        // -1 is 0xFFFFFFFF, every channel 255. The scope is still pushed so end's pop stays
        // paired, but shaderApplied stays false and end leaves the colour alone.
        if (argb == -1) {
            return;
        }
        // Red is bits 16-23, green 8-15, blue 0-7 and alpha 24-31; 0x80FF0000 becomes 1.0, 0, 0,
        // about 0.502.
        setShaderColor(channel(argb, 16), channel(argb, 8), channel(argb, 0), channel(argb, 24));
        context.shaderApplied = true;
    }

    /**
     * Redirects BufferSource-driven rendering in this depth to a reusable immediate source.
     * Null inputs, disabled tints and calls outside a scope return the input unchanged.
     */
    public static Object wrapBuffers(Object bufferSource, int argb) {
        if (bufferSource == null || argb == -1) {
            return bufferSource;
        }
        Context context = current();
        if (context == null) {
            return bufferSource;
        }

        try {
            // The outermost scope uses pool slot 0 and one nested scope uses slot 1; repeated
            // calls in the same scope reuse the same source.
            int depth = Math.max(0, STACK.get().size() - 1);
            ImmediateHolder holder = holderForDepth(depth);
            if (holder == null || holder.source == null) {
                return bufferSource;
            }
            // Recording the source lets end flush it; clearing flushed means a batch written after
            // an earlier flush is still drawn.
            context.immediate = holder.source;
            context.flushed = false;
            return holder.source;
        } catch (Throwable ex) {
            logOnce("reusable immediate buffer", ex);
            return bufferSource;
        }
    }

    /** Flushes the current reusable immediate source after a direct buffer write. */
    public static void flush(Object bufferSource) {
        // Acts on the current scope's recorded source. Nothing happens outside a scope, before
        // wrapBuffers, or when already flushed since the last wrapBuffers.
        Context context = current();
        if (context == null || context.immediate == null || context.flushed) {
            return;
        }
        try {
            endBatch(context.immediate);
            // Set only on success, so a failed flush is tried again by end.
            context.flushed = true;
        } catch (Throwable ex) {
            logOnce("immediate flush", ex);
        }
    }

    /** Flushes any last immediate batch, restores shader colour, and closes this scope. */
    public static void end() {
        ArrayDeque<Context> stack = STACK.get();
        Context context = stack.isEmpty() ? null : stack.pop();
        if (context != null) {
            if (context.immediate != null && !context.flushed) {
                try {
                    endBatch(context.immediate);
                } catch (Throwable ex) {
                    logOnce("immediate end flush", ex);
                }
            }
            if (context.shaderApplied) {
                float[] previous = context.previous;
                if (previous == null || previous.length < 4) {
                    previous = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
                }
                setShaderColor(previous[0], previous[1], previous[2], previous[3]);
            }
        }
        // Removing the ThreadLocal drops this thread's empty deque, and the next STACK.get makes a
        // new one; the source pool is kept.
        if (stack.isEmpty()) {
            STACK.remove();
        }
    }

    private static Context current() {
        ArrayDeque<Context> stack = STACK.get();
        return stack.isEmpty() ? null : stack.peek();
    }

    /* ===================== Reusable immediate buffers ===================== */

    /** Returns the reusable BufferSource for a guarded depth. */
    private static ImmediateHolder holderForDepth(int depth) throws Exception {
        // Grows lazily: a first call at depth 2 creates slots 0, 1 and 2. Creation failures throw
        // to wrapBuffers, and slots created before the failure stay.
        List<ImmediateHolder> holders = IMMEDIATE_POOL.get();
        while (holders.size() <= depth) {
            Object source = createImmediateSource();
            if (source == null) {
                return null;
            }
            holders.add(new ImmediateHolder(source));
        }
        return holders.get(depth);
    }

    /**
     * Creates a BufferBuilder of size 512 and passes it to the first static one-argument
     * MultiBufferSource factory that accepts it and returns a MultiBufferSource.
     */
    private static Object createImmediateSource() throws Exception {
        Class<?> builderType = Class.forName("com.mojang.blaze3d.vertex.BufferBuilder");
        Object builder = createBufferBuilder(builderType);
        if (builder == null) {
            throw new NoSuchMethodException("BufferBuilder constructor");
        }

        Class<?> multiBufferType = Class.forName("net.minecraft.client.renderer.MultiBufferSource");
        // Any static one-argument method qualifies if its parameter type is related to
        // BufferBuilder in either direction and it returns a MultiBufferSource type; the first in
        // reflection order that gives a non-null result wins.
        for (Method method : multiBufferType.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
                continue;
            }
            Class<?> parameter = method.getParameterTypes()[0];
            if ((parameter.isAssignableFrom(builderType) || builderType.isAssignableFrom(parameter))
                    && multiBufferType.isAssignableFrom(method.getReturnType())) {
                method.setAccessible(true);
                Object source = method.invoke(null, builder);
                if (source != null) {
                    return source;
                }
            }
        }
        throw new NoSuchMethodException("MultiBufferSource.immediate(BufferBuilder)");
    }

    private static Object createBufferBuilder(Class<?> builderType) throws Exception {
        // Needs a constructor taking one int and passes 512 to it; without one, null is returned
        // and the caller throws NoSuchMethodException.
        for (Constructor<?> constructor : builderType.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 1 && parameters[0] == int.class) {
                constructor.setAccessible(true);
                return constructor.newInstance(512);
            }
        }
        return null;
    }

    /** Calls endBatch()/m_109911_() through the concrete BufferSource implementation. */
    private static void endBatch(Object bufferSource) throws Exception {
        // Walks the runtime class and its superclasses, invoking the first zero-argument void
        // method with either accepted name.
        for (Class<?> type = bufferSource.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getParameterCount() != 0 || method.getReturnType() != void.class) {
                    continue;
                }
                String name = method.getName();
                if ("endBatch".equals(name) || "m_109911_".equals(name)) {
                    method.setAccessible(true);
                    try {
                        method.invoke(bufferSource);
                    } catch (InvocationTargetException ex) {
                        // Unwraps the reflective wrapper so callers and the log see the real
                        // cause; any other Throwable rethrows the wrapper.
                        Throwable cause = ex.getCause();
                        if (cause instanceof Exception exception) {
                            throw exception;
                        }
                        if (cause instanceof Error error) {
                            throw error;
                        }
                        throw ex;
                    }
                    return;
                }
            }
        }
        throw new NoSuchMethodException("BufferSource.endBatch");
    }

    /* =========================== Shader colours =========================== */

    /** Looks up RenderSystem's shader-colour getter and setter once. */
    private static void lookupShaderMethods() {
        // Double-checked on a volatile flag so the scan runs once.
        if (shaderLookedUp) {
            return;
        }
        synchronized (TintV253.class) {
            if (shaderLookedUp) {
                return;
            }
            try {
                Class<?> renderSystemType = Class.forName("com.mojang.blaze3d.systems.RenderSystem");
                for (Method method : renderSystemType.getDeclaredMethods()) {
                    // Matching is by a lowercased name containing "shadercolor" plus signature:
                    // four floats returning void is the setter, no arguments returning float[] is
                    // the getter. A later match replaces an earlier one.
                    String lowerName = method.getName().toLowerCase(Locale.ROOT);
                    Class<?>[] parameters = method.getParameterTypes();
                    if (Modifier.isStatic(method.getModifiers())
                            && parameters.length == 4
                            && all(parameters, float.class)
                            && method.getReturnType() == void.class
                            && lowerName.contains("shadercolor")) {
                        method.setAccessible(true);
                        setShaderColorMethod = method;
                    } else if (Modifier.isStatic(method.getModifiers())
                            && parameters.length == 0
                            && method.getReturnType() == float[].class
                            && lowerName.contains("shadercolor")) {
                        method.setAccessible(true);
                        getShaderColorMethod = method;
                    }
                }
            } catch (Throwable ex) {
                logOnce("shader lookup", ex);
            } finally {
                // Marked done even on failure, so the scan is never retried; the null methods then
                // send callers to their fallbacks.
                shaderLookedUp = true;
            }
        }
    }

    /** Returns a defensive copy of the current shader RGBA tuple. */
    private static float[] readShaderColor() {
        lookupShaderMethods();
        Method getter = getShaderColorMethod;
        // Without a getter, opaque white is assumed.
        if (getter == null) {
            return new float[] {1.0f, 1.0f, 1.0f, 1.0f};
        }
        try {
            float[] value = (float[]) getter.invoke(null);
            // The clone stops later changes to the returned array from altering the saved previous
            // colour.
            return value == null ? new float[] {1.0f, 1.0f, 1.0f, 1.0f} : value.clone();
        } catch (Throwable ex) {
            logOnce("read shader colour", ex);
            return new float[] {1.0f, 1.0f, 1.0f, 1.0f};
        }
    }

    /** Writes one normalized RGBA tuple to the global shader colour. */
    private static void setShaderColor(float red, float green, float blue, float alpha) {
        lookupShaderMethods();
        Method setter = setShaderColorMethod;
        // Without a setter, tinting is silently skipped.
        if (setter == null) {
            return;
        }
        try {
            setter.invoke(null, red, green, blue, alpha);
        } catch (Throwable ex) {
            logOnce("set shader colour", ex);
        }
    }

    /* ============================ Helpers ============================= */

    private static boolean all(Class<?>[] values, Class<?> expected) {
        for (Class<?> value : values) {
            if (value != expected) {
                return false;
            }
        }
        return true;
    }

    /** Extracts one normalized 0..1 channel from an ARGB integer. */
    private static float channel(int argb, int shift) {
        // The unsigned shift and mask keep the value in 0..255 even for negative ints;
        // channel(0x80FF0000, 24) is 128/255.
        return ((argb >>> shift) & 0xff) / 255.0f;
    }

    private static void logOnce(String operation, Throwable ex) {
        if (loggedFailure) {
            return;
        }
        loggedFailure = true;
        System.err.println("[CosmeRio] TintV253 " + operation + " failed: " + ex);
        ex.printStackTrace(System.err);
    }

    /** Per-scope state carried on the STACK ThreadLocal. */
    static final class Context {
        final int argb;
        /**
         * previous is the colour to restore. immediate is the source handed out by wrapBuffers,
         * and flushed is true once its batch has been drawn since then. shaderApplied is true only
         * when begin set a tint.
         */
        float[] previous;
        Object immediate;
        boolean flushed;
        boolean shaderApplied;

        Context(int argb) {
            this.argb = argb;
        }
    }

    /** Reusable BufferSource bound to one nested tint depth. */
    private static final class ImmediateHolder {
        /**
         * Created once per thread and depth, then reused by every later scope at that depth.
         */
        final Object source;

        ImmediateHolder(Object source) {
            this.source = source;
        }
    }
}
