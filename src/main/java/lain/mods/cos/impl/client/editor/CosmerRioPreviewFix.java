/*
 * Keeps a preview panel's yaw, pitch and scale across panel instances by copying them into static
 * fields in capture and writing them back in apply. The fields are found by name anywhere in the
 * panel's class chain, and any failure is swallowed, so a missing field stops the remaining copies
 * in that call. Stored values are sanitised: yaw is wrapped into -180..180, pitch is clamped to
 * ±80 and scale to 0.15..2.5.
 */
package lain.mods.cos.impl.client.editor;

import java.lang.reflect.Field;

public final class CosmerRioPreviewFix {
   /**
    * These defaults apply until the first capture.
    */
   private static volatile float yaw = 20.0F;
   private static volatile float pitch = 0.0F;
   private static volatile float scale = 0.62F;

   private CosmerRioPreviewFix() {
   }

   public static void apply(Object panel) {
      if (panel != null) {
         try {
            setFloat(panel, "previewYaw", yaw);
            setFloat(panel, "previewPitch", pitch);
            // Only scale is clamped again on write; yaw and pitch were already sanitised when
            // captured.
            setFloat(panel, "previewScale", clamp(scale, 0.15F, 2.5F));
         } catch (Throwable ignored) {
         }
      }
   }

   public static void capture(Object panel) {
      if (panel != null) {
         try {
            // Yaw 200 wraps to -160 and -190 wraps to 170.
            yaw = wrap(getFloat(panel, "previewYaw"), -180.0F, 180.0F);
            pitch = clamp(getFloat(panel, "previewPitch"), -80.0F, 80.0F);
            scale = clamp(getFloat(panel, "previewScale"), 0.15F, 2.5F);
         } catch (Throwable ignored) {
         }
      }
   }

   private static float getFloat(Object target, String name) throws Exception {
      return field(target.getClass(), name).getFloat(target);
   }

   private static void setFloat(Object target, String name, float value) throws Exception {
      field(target.getClass(), name).setFloat(target, value);
   }

   /**
    * Walks from the class up through its superclasses and throws NoSuchFieldException when no
    * class declares the name.
    */
   private static Field field(Class<?> type, String name) throws NoSuchFieldException {
      Class<?> current = type;

      while (current != null) {
         try {
            Field field = current.getDeclaredField(name);
            field.setAccessible(true);
            return field;
         } catch (NoSuchFieldException e) {
            current = current.getSuperclass();
         }
      }

      throw new NoSuchFieldException(name);
   }

   /**
    * Non-finite input returns min, so a NaN pitch becomes -80.
    */
   private static float clamp(float value, float min, float max) {
      if (!Float.isFinite(value)) {
         return min;
      } else {
         return Math.max(min, Math.min(max, value));
      }
   }

   /**
    * Non-finite input returns the default yaw of 20. Otherwise it shifts by the span of 360: 540
    * becomes 180, which is kept because both limits are inclusive.
    */
   private static float wrap(float value, float min, float max) {
      if (!Float.isFinite(value)) {
         return 20.0F;
      } else {
         float span = max - min;

         while (value < min) {
            value += span;
         }

         while (value > max) {
            value -= span;
         }

         return value;
      }
   }
}
