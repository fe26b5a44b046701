/*
 * Wraps a buffer source in a dynamic proxy so every vertex consumer it hands out multiplies the
 * colour arguments of its calls by a tint colour. wrapBuffers builds a SourceHandler proxy; that
 * handler forwards each call and wraps any VertexConsumer result in a ConsumerHandler proxy.
 * ConsumerHandler rewrites colour arguments through tintArguments and forwards the call. If the
 * proxy cannot be built, the original buffers are returned unchanged.
 */
package lain.mods.cos.impl.client.editor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.IdentityHashMap;
import java.util.Map;

public final class CosmerRioTintFix {
   private CosmerRioTintFix() {
   }

   public static void begin(int packedColor) {
   }

   /**
    * -1 is opaque white; a factor of 255 leaves every channel unchanged, so no proxy is built.
    * Objects that are not a MultiBufferSource are returned as-is.
    */
   public static Object wrapBuffers(Object buffers, int packedColor) {
      if (buffers != null && packedColor != -1) {
         // normalize can also produce -1: 0x00FFFFFF becomes 0xFFFFFFFF and is returned unwrapped.
         int tint = normalize(packedColor);
         if (tint == -1) {
            return buffers;
         } else {
            try {
               ClassLoader loader = buffers.getClass().getClassLoader();
               // Resolved through the buffers' own class loader without initialising the class.
               Class<?> multiBufferSource = Class.forName("net.minecraft.client.renderer.MultiBufferSource", false, loader);
               return !multiBufferSource.isInstance(buffers)
                  ? buffers
                  : Proxy.newProxyInstance(loader, new Class[]{multiBufferSource}, new CosmerRioTintFix.SourceHandler(buffers, tint, loader));
            } catch (Throwable e) {
               return buffers;
            }
         }
      } else {
         return buffers;
      }
   }

   public static void flush(Object buffers) {
   }

   public static void end() {
   }

   /**
    * Zero alpha is read as fully opaque, so 0x00FF0000 becomes 0xFFFF0000; any other alpha is
    * kept.
    */
   private static int normalize(int packedColor) {
      int alpha = packedColor >>> 24 & 0xFF;
      if (alpha == 0) {
         alpha = 255;
      }

      return alpha << 24 | packedColor & 16777215;
   }

   /**
    * Proxy handler for a single vertex consumer, holding the consumer it forwards to and the
    * normalised tint.
    */
   private static final class ConsumerHandler implements InvocationHandler {
      private final Object delegate;
      private final int tint;

      private ConsumerHandler(Object delegate, int tint) {
         this.delegate = delegate;
         this.tint = tint;
      }

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         // Object methods act on the proxy's identity, so two proxies are equal only if they are
         // the same object.
         if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
               case "equals":
                  return proxy == (args == null ? null : args[0]);
               case "hashCode":
                  return System.identityHashCode(proxy);
               case "toString":
                  return "CosmerRioTintConsumer(" + this.delegate + ")";
               default:
                  return CosmerRioTintFix.invokeDelegate(method, this.delegate, args);
            }
         }

         Object[] tinted = CosmerRioTintFix.tintArguments(method, args, this.tint);
         Object result = CosmerRioTintFix.invokeDelegate(method, this.delegate, tinted);
         // A fluent call that returns its delegate returns the proxy instead, so chained calls
         // stay tinted.
         return result == this.delegate ? proxy : result;
      }
   }

   /**
    * Proxy handler for the buffer source. It caches one consumer proxy per delegate consumer,
    * compared by identity, so repeated requests for the same consumer get the same proxy.
    */
   private static final class SourceHandler implements InvocationHandler {
      private final Object delegate;
      private final int tint;
      private final ClassLoader loader;
      private final Map<Object, Object> consumers = new IdentityHashMap<>();
      private Class<?> vertexConsumer;

      private SourceHandler(Object delegate, int tint, ClassLoader loader) {
         this.delegate = delegate;
         this.tint = tint;
         this.loader = loader;
      }

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         if (method.getDeclaringClass() == Object.class) {
            return this.invokeObject(proxy, method, args);
         } else {
            Object result = CosmerRioTintFix.invokeDelegate(method, this.delegate, args);
            // Any call returning a VertexConsumer is wrapped, not only buffer lookups.
            if (result != null && this.vertexConsumerClass().isInstance(result)) {
               Object wrapped = this.consumers.get(result);
               if (wrapped == null) {
                  wrapped = Proxy.newProxyInstance(
                     this.loader, new Class[]{this.vertexConsumerClass()}, new CosmerRioTintFix.ConsumerHandler(result, this.tint)
                  );
                  this.consumers.put(result, wrapped);
               }

               return wrapped;
            } else {
               return result;
            }
         }
      }

      /**
       * Loaded lazily, at most once per handler.
       */
      private Class<?> vertexConsumerClass() throws ClassNotFoundException {
         if (this.vertexConsumer == null) {
            this.vertexConsumer = Class.forName("com.mojang.blaze3d.vertex.VertexConsumer", false, this.loader);
         }

         return this.vertexConsumer;
      }

      private Object invokeObject(Object proxy, Method method, Object[] args) throws Throwable {
         switch (method.getName()) {
            case "equals":
               return proxy == (args == null ? null : args[0]);
            case "hashCode":
               return System.identityHashCode(proxy);
            case "toString":
               return "CosmerRioTint(" + this.delegate + ")";
            default:
               return CosmerRioTintFix.invokeDelegate(method, this.delegate, args);
         }
      }
   }

   // Multiplies the colour arguments of a vertex-consumer call by the tint colour.
   private static Object[] tintArguments(Method method, Object[] args, int tint) {
      // Handles three call shapes: four ints, four floats, or a BakedQuad followed by a float
      // triple. For an int red of 200 under tint red 128, the result is (200 × 128 + 127) / 255 =
      // 100; for a float, 1.0 becomes about 0.502.
      if (args != null && args.length != 0) {
         Class<?>[] params = method.getParameterTypes();
         if (params.length == 4 && all(params, int.class)) {
            Object[] tinted = args.clone();
            tinted[0] = mulInt((Integer) args[0], red(tint));
            tinted[1] = mulInt((Integer) args[1], green(tint));
            tinted[2] = mulInt((Integer) args[2], blue(tint));
            tinted[3] = mulInt((Integer) args[3], alpha(tint));
            return tinted;
         }

         if (params.length == 4 && all(params, float.class)) {
            Object[] tinted = args.clone();
            tinted[0] = (Float) args[0] * red(tint) / 255.0F;
            tinted[1] = (Float) args[1] * green(tint) / 255.0F;
            tinted[2] = (Float) args[2] * blue(tint) / 255.0F;
            tinted[3] = (Float) args[3] * alpha(tint) / 255.0F;
            return tinted;
         }

         // Only the first BakedQuad parameter and the first float triple after it are tinted; a
         // fourth float is treated as alpha. Calls matching no shape pass through unchanged.
         int quadIndex = -1;

         for (int index = 0; index < params.length; index++) {
            if (params[index].getName().endsWith("BakedQuad")) {
               quadIndex = index;
               break;
            }
         }

         if (quadIndex >= 0) {
            for (int index = quadIndex + 1; index + 2 < params.length; index++) {
               if (params[index] == float.class && params[index + 1] == float.class && params[index + 2] == float.class) {
                  Object[] tinted = args.clone();
                  tinted[index] = (Float) args[index] * red(tint) / 255.0F;
                  tinted[index + 1] = (Float) args[index + 1] * green(tint) / 255.0F;
                  tinted[index + 2] = (Float) args[index + 2] * blue(tint) / 255.0F;
                  if (index + 3 < params.length && params[index + 3] == float.class) {
                     tinted[index + 3] = (Float) args[index + 3] * alpha(tint) / 255.0F;
                  }

                  return tinted;
               }
            }
         }

         return args;
      } else {
         return args;
      }
   }

   /**
    * Unwraps InvocationTargetException, so callers of the proxy see the delegate's own exception.
    */
   private static Object invokeDelegate(Method method, Object target, Object[] args) throws Throwable {
      try {
         if (!method.canAccess(target)) {
            method.setAccessible(true);
         }

         return method.invoke(target, args);
      } catch (InvocationTargetException e) {
         throw e.getCause();
      }
   }

   private static boolean all(Class<?>[] types, Class<?> expected) {
      for (Class<?> type : types) {
         if (type != expected) {
            return false;
         }
      }

      return true;
   }

   /**
    * Clamps the value to 0..255 and rounds to the nearest integer with +127; 255 × 255 gives
    * (65025 + 127) / 255 = 255.
    */
   private static int mulInt(int value, int factor) {
      return (Math.max(0, Math.min(255, value)) * factor + 127) / 255;
   }

   private static int alpha(int color) {
      return color >>> 24 & 0xFF;
   }

   private static int red(int color) {
      return color >>> 16 & 0xFF;
   }

   private static int green(int color) {
      return color >>> 8 & 0xFF;
   }

   private static int blue(int color) {
      return color & 0xFF;
   }
}
