// Stand-in for Forge's mod loading: reads each META-INF/mods.toml on the class path, scans the classes
// beside it, constructs the @Mod class of that mod id and registers the static @SubscribeEvent methods of
// its @Mod.EventBusSubscriber classes on their bus for the running side.
package net.minecraftforge.fml;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final List<Object> MODS = new ArrayList<>();

    private ModLoader() {
    }

    /** Loads every mod once per JVM and returns the constructed @Mod objects. */
    public static synchronized List<Object> loadMods(Dist dist) throws Exception {
        if (!MODS.isEmpty())
            return MODS;
        FMLEnvironment.dist = dist;
        ClassLoader loader = ModLoader.class.getClassLoader();
        Enumeration<URL> descriptors = loader.getResources("META-INF/mods.toml");
        while (descriptors.hasMoreElements()) {
            URL url = descriptors.nextElement();
            String toml;
            try (InputStream in = url.openStream()) {
                toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher m = MOD_ID.matcher(toml);
            // Only the first modId in a descriptor is read, while Forge loads each mod entry
            // listed in a mods.toml.
            if (!m.find())
                continue;
            String modId = m.group(1);
            List<Class<?>> classes = new ArrayList<>();
            for (String name : classNames(url))
                try {
                    classes.add(Class.forName(name, false, loader));
                } catch (LinkageError | ClassNotFoundException ignored) {
                }
            for (Class<?> c : classes) {
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    MODS.add(c.getDeclaredConstructor().newInstance());
                    System.out.println("Loaded mod " + modId + " (" + c.getName() + ")");
                }
            }
            for (Class<?> c : classes) {
                Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                // The annotation's modid is never checked here, unlike Forge, which registers a
                // subscriber only for its own mod.
                if (sub != null && Arrays.asList(sub.value()).contains(dist))
                    (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? FMLJavaModLoadingContext.get().getModEventBus() : MinecraftForge.EVENT_BUS).register(c);
            }
        }
        return MODS;
    }

    private static List<String> classNames(URL descriptor) throws Exception {
        List<String> names = new ArrayList<>();
        if ("jar".equals(descriptor.getProtocol())) {
            try (JarFile jar = ((JarURLConnection) descriptor.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(n -> names.add(toClassName(n)));
            }
        } else {
            Path root = Paths.get(descriptor.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(toClassName(root.relativize(p).toString())));
            }
        }
        return names;
    }

    private static String toClassName(String file) {
        return file.substring(0, file.length() - ".class".length()).replace('\\', '/').replace('/', '.');
    }
}
