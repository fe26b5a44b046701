/*
 * Chooses the head-layer tint colour: -1 when the stack's item is a block item, otherwise the
 * colour passed in. The item is obtained by a reflective no-argument call, and any failure counts
 * as "not a block item".
 */
package lain.mods.cos.impl.client.editor;

import java.lang.reflect.Method;

public final class CosmerRioRenderCompat {
   private CosmerRioRenderCompat() {
   }

   public static int headTint(Object stack, int color) {
      // For a block item, colour 0xFF00FF00 comes back as -1.
      return isBlockItem(stack) ? -1 : color;
   }

   private static boolean isBlockItem(Object stack) {
      if (stack == null) {
         return false;
      } else {
         try {
            Object item = invokeNoArg(stack, "m_41720_", "getItem");
            if (item == null) {
               return false;
            } else {
               Class<?> current = item.getClass();

               while (current != null) {
                  // Matches the full BlockItem name or any class with the simple name BlockItem,
                  // at any level of the item's class chain.
                  if ("net.minecraft.world.item.BlockItem".equals(current.getName()) || "BlockItem".equals(current.getSimpleName())) {
                     return true;
                  }

                  current = current.getSuperclass();
               }

               return false;
            }
         } catch (Throwable e) {
            return false;
         }
      }
   }

   /**
    * Tries the names in order, walking the class chain for each; returns null if no class declares
    * either, while exceptions from the call itself reach the caller.
    */
   private static Object invokeNoArg(Object target, String... names) throws Exception {
      Class<?> type = target.getClass();

      for (String name : names) {
         Class<?> current = type;

         while (current != null) {
            try {
               Method method = current.getDeclaredMethod(name);
               method.setAccessible(true);
               return method.invoke(target);
            } catch (NoSuchMethodException e) {
               current = current.getSuperclass();
            }
         }
      }

      return null;
   }
}
