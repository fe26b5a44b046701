/*
 * Draws each visible editor canvas as a 16×16 grid of small white-concrete blocks, each tinted
 * with its pixel's colour, reaching the game's pose stack, block renderer and block state only
 * through reflection. The first render call runs ensureInitialized, which finds and caches every
 * method and object needed in static fields; if any lookup fails, initialized stays false and the
 * next call repeats the search. For each canvas, render pushes the pose, applies the anchor and
 * transform, then pushes, translates, scales, tints and draws once per opaque pixel. Every push is
 * popped in a finally block, so the pose stack stays balanced when a reflective call throws.
 */
package lain.mods.cos.impl.client.editor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

public final class CosmeRioPaintRenderer240 {
   /**
    * Becomes true only after the render method has been found, so a failed lookup is retried on
    * the next frame.
    */
   private static volatile boolean initialized;
   private static volatile boolean unavailable;
   /**
    * Block render dispatcher taken from the Minecraft instance; it is the receiver for
    * renderBlock.
    */
   private static volatile Object blockRenderer;
   /**
    * Default state of white concrete; every pixel draws this same block and gets its colour from
    * the tint.
    */
   private static volatile Object whiteState;
   /**
    * First dispatcher method whose five parameters are a block state, the pose, a buffer source
    * and two ints.
    */
   private static volatile Method renderBlock;
   private static volatile Method push;
   private static volatile Method pop;
   private static volatile Method translate;
   private static volatile Method scale;
   /**
    * Static helpers on CosmeticEditorRuntime: the anchor one takes (pose, int), and transform
    * takes the pose plus nine floats.
    */
   private static volatile Method applyCanvasAnchor;
   private static volatile Method transform;
   /**
    * Keeps the failure report to one per run; later failures only reach the catch silently.
    */
   private static volatile boolean warned;

   private CosmeRioPaintRenderer240() {
   }

   /**
    * Does nothing when the pose, buffers or data are null; any Throwable from lookup or drawing is
    * caught here and never reaches the caller.
    */
   public static void render(Object poseStack, Object bufferSource, int packedLight, Object entity, CosmeticEditorData data) {
      if (poseStack != null && bufferSource != null && data != null) {
         try {
            ensureInitialized(poseStack, bufferSource);
            // These fields are all non-null only after a fully successful initialisation.
            if (!unavailable && blockRenderer != null && whiteState != null && renderBlock != null) {
               // Each entry pairs a canvas with extra per-axis scale factors sx, sy and sz.
               EditorV240.CanvasRenderEntry[] entries = EditorV240.canvasSnapshots(data);

               for (int e = 0; e < entries.length; e++) {
                  EditorV240.CanvasRenderEntry entry = entries[e];
                  CosmeticEditorData.Canvas canvas = entry.canvas;
                  // Canvases with no pixel of non-zero alpha are skipped before any push, so they
                  // cost no pose work.
                  if (canvas != null && canvas.visible && hasPixels(canvas)) {
                     push.invoke(poseStack);

                     try {
                        applyCanvasAnchor.invoke(null, poseStack, canvas.anchor);
                        // Position is negated before use, so a canvas at (1, 2, 3) passes (-1, -2,
                        // -3); scale 2 with entry.sx 0.5 gives an x factor of 1.
                        transform.invoke(
                           null,
                           poseStack,
                           -canvas.x,
                           -canvas.y,
                           -canvas.z,
                           canvas.rx,
                           canvas.ry,
                           canvas.rz,
                           canvas.scale * entry.sx,
                           canvas.scale * entry.sy,
                           canvas.scale * entry.sz
                        );

                        // Pixels are row-major, 256 entries; row 2, column 3 reads index 2 × 16 +
                        // 3 = 35.
                        for (int row = 0; row < 16; row++) {
                           for (int col = 0; col < 16; col++) {
                              int pixel = canvas.pixels[row * 16 + col];
                              // Only the alpha byte decides visibility; the full ARGB value then
                              // goes to the tint calls.
                              if ((pixel >>> 24 & 0xFF) != 0) {
                                 push.invoke(poseStack);

                                 try {
                                    // Centres the grid on the origin. Column 0 gives -7.5 × 0.075
                                    // = -0.5625 and column 15 gives +0.5625. Row 0 maps to
                                    // -0.5625, which is up in the layer's pose, so rows run downward.
                                    translate.invoke(poseStack, (col - 7.5) * 0.07500000298023224, (row - 7.5) * 0.07500000298023224, 0.0);
                                    // Each block is scaled by 0.105 while the grid step is only
                                    // 0.075.
                                    scale.invoke(poseStack, 0.105F, 0.105F, 0.105F);
                                    // The tint begins before the buffers are wrapped and ends in
                                    // the finally below, even when drawing throws.
                                    EditorV240.beginTint(pixel);
                                    Object buffers = EditorV240.tintBuffers(bufferSource, pixel);

                                    try {
                                       // Draws into the tinted buffers, then flushes so the tinted
                                       // geometry is submitted before the tint ends.
                                       renderBlock.invoke(blockRenderer, whiteState, poseStack, buffers, packedLight, 655360);
                                       EditorV240.flushBuffers(bufferSource);
                                    } finally {
                                       EditorV240.endTint();
                                    }
                                 } finally {
                                    // Matches the per-pixel push; the pop further down matches the
                                    // per-canvas push.
                                    pop.invoke(poseStack);
                                 }
                              }
                           }
                        }
                     } finally {
                        pop.invoke(poseStack);
                     }
                  }
               }
            }
         } catch (Throwable error) {
            // Only the first failure prints its message and stack trace.
            if (!warned) {
               warned = true;
               System.err.println("[CosmerRio] Canvas renderer failed: " + error);
               error.printStackTrace();
            }

            resetShaderColor();
         }
      }
   }

   /**
    * True when any pixel has a non-zero top byte; an empty array gives false.
    */
   private static boolean hasPixels(CosmeticEditorData.Canvas canvas) {
      for (int px : canvas.pixels) {
         if (px >>> 24 != 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Synchronized, so two threads arriving first cannot interleave the lookups. Each missing piece
    * throws IllegalStateException, or NoSuchMethodException for the editor helpers, leaving
    * initialized false.
    */
   private static synchronized void ensureInitialized(Object poseStack, Object bufferSource) throws Exception {
      if (!initialized && !unavailable) {
         Class<?> poseClass = poseStack.getClass();
         // findMethod returns the first void, no-argument method in the class chain that has
         // either name, or null.
         push = findMethod(poseClass, new String[]{"m_85836_", "pushPose"}, 0, void.class);
         pop = findMethod(poseClass, new String[]{"m_85849_", "popPose"}, 0, void.class);
         // Tries the names first, then falls back to any void method taking exactly three doubles.
         translate = findByParameters(poseClass, new Class[]{double.class, double.class, double.class}, void.class, "m_85837_", "translate");
         scale = findByParameters(poseClass, new Class[]{float.class, float.class, float.class}, void.class, "m_85841_", "scale");
         Class<?> editorClass = CosmeticEditorRuntime.class;
         applyCanvasAnchor = editorClass.getDeclaredMethod("applyCanvasAnchor", Object.class, int.class);
         applyCanvasAnchor.setAccessible(true);
         transform = editorClass.getDeclaredMethod(
            "transform", Object.class, float.class, float.class, float.class, float.class, float.class, float.class, float.class, float.class, float.class
         );
         transform.setAccessible(true);
         Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
         Object minecraft = null;

         // Takes the first static, no-argument method of the Minecraft class that returns a
         // Minecraft type and gives a non-null value.
         for (Method method : minecraftClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers())
               && method.getParameterCount() == 0
               && minecraftClass.isAssignableFrom(method.getReturnType())) {
               method.setAccessible(true);
               minecraft = method.invoke(null);
               if (minecraft != null) {
                  break;
               }
            }
         }

         if (minecraft == null) {
            throw new IllegalStateException("Minecraft instance not found");
         }

         // First looks for a no-argument getter whose return type name ends with
         // BlockRenderDispatcher, then falls back to fields of that type.
         for (Method method : allMethods(minecraft.getClass())) {
            if (method.getParameterCount() == 0 && method.getReturnType().getName().endsWith("BlockRenderDispatcher")) {
               method.setAccessible(true);
               blockRenderer = method.invoke(minecraft);
               if (blockRenderer != null) {
                  break;
               }
            }
         }

         if (blockRenderer == null) {
            for (Field field : allFields(minecraft.getClass())) {
               if (field.getType().getName().endsWith("BlockRenderDispatcher")) {
                  field.setAccessible(true);
                  blockRenderer = field.get(minecraft);
                  if (blockRenderer != null) {
                     break;
                  }
               }
            }
         }

         if (blockRenderer == null) {
            throw new IllegalStateException("BlockRenderDispatcher not found");
         }

         whiteState = findWhiteConcreteState();
         if (whiteState == null) {
            throw new IllegalStateException("white concrete block state not found");
         }

         // Matched by shape, not name; the third parameter may accept the given buffer source or
         // merely be named MultiBufferSource. The first match in subclass-first order wins.
         for (Method method : allMethods(blockRenderer.getClass())) {
            Class<?>[] p = method.getParameterTypes();
            if (p.length == 5
               && p[0].getName().endsWith("BlockState")
               && p[1].isAssignableFrom(poseClass)
               && (p[2].isAssignableFrom(bufferSource.getClass()) || p[2].getName().contains("MultiBufferSource"))
               && p[3] == int.class
               && p[4] == int.class) {
               method.setAccessible(true);
               renderBlock = method;
               break;
            }
         }

         if (renderBlock == null) {
            throw new IllegalStateException("renderSingleBlock method not found");
         } else {
            initialized = true;
         }
      }
   }

   /**
    * Scans the public static fields of Blocks, picks the one whose description id is white
    * concrete, and returns the first non-null value of its no-argument BlockState-returning
    * methods; null if nothing matches.
    */
   private static Object findWhiteConcreteState() throws Exception {
      Class<?> blocks = Class.forName("net.minecraft.world.level.block.Blocks");

      for (Field field : blocks.getFields()) {
         if (Modifier.isStatic(field.getModifiers())) {
            Object block = null;

            try {
               // A field that cannot be read is skipped rather than ending the scan.
               block = field.get(null);
            } catch (Throwable ignored) {
               continue;
            }

            if (block != null && "block.minecraft.white_concrete".equals(descriptionId(block))) {
               for (Method method : allMethods(block.getClass())) {
                  if (method.getParameterCount() == 0 && method.getReturnType().getName().endsWith("BlockState")) {
                     method.setAccessible(true);
                     Object state = method.invoke(block);
                     if (state != null) {
                        return state;
                     }
                  }
               }
            }
         }
      }

      return null;
   }

   /**
    * Returns the first no-argument String result beginning with "block.minecraft."; methods that
    * throw are ignored. getDeclaredMethods has no fixed order, so if several methods match, which
    * one wins is not fixed.
    */
   private static String descriptionId(Object target) {
      for (Method method : allMethods(target.getClass())) {
         if (method.getParameterCount() == 0 && method.getReturnType() == String.class) {
            try {
               method.setAccessible(true);
               Object value = method.invoke(target);
               if (value instanceof String s && s.startsWith("block.minecraft.")) {
                  return s;
               }
            } catch (Throwable ignored) {
            }
         }
      }

      return null;
   }

   private static Method findMethod(Class<?> type, String[] names, int paramCount, Class<?> returnType) {
      for (Method method : allMethods(type)) {
         if (method.getParameterCount() == paramCount && method.getReturnType() == returnType) {
            for (String name : names) {
               if (name.equals(method.getName())) {
                  method.setAccessible(true);
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * With names "m_85837_" and "translate", the first name is searched through the whole hierarchy
    * before the second, and the shape-only search runs last.
    */
   private static Method findByParameters(Class<?> type, Class<?>[] params, Class<?> returnType, String... names) {
      for (String name : names) {
         for (Method method : allMethods(type)) {
            if (method.getName().equals(name) && method.getReturnType() == returnType && Arrays.equals(method.getParameterTypes(), params)) {
               method.setAccessible(true);
               return method;
            }
         }
      }

      for (Method method : allMethods(type)) {
         if (method.getReturnType() == returnType && Arrays.equals(method.getParameterTypes(), params)) {
            method.setAccessible(true);
            return method;
         }
      }

      return null;
   }

   /**
    * Collects declared methods of the class and each superclass up to Object, subclass first;
    * methods declared only in interfaces are not included.
    */
   private static Method[] allMethods(Class<?> type) {
      ArrayList<Method> out = new ArrayList<>();
      Class<?> current = type;

      while (current != null) {
         out.addAll(Arrays.asList(current.getDeclaredMethods()));
         current = current.getSuperclass();
      }

      return out.toArray(i -> new Method[i]);
   }

   private static Field[] allFields(Class<?> type) {
      ArrayList<Field> out = new ArrayList<>();
      Class<?> current = type;

      while (current != null) {
         out.addAll(Arrays.asList(current.getDeclaredFields()));
         current = current.getSuperclass();
      }

      return out.toArray(i -> new Field[i]);
   }

   private static void resetShaderColor() {
   }
}
