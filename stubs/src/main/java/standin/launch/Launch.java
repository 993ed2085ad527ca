// Stand-in host: starts the game under a stand-in loader. It applies the mod's mixin configs (named in
// fabric.mod.json or META-INF/neoforge.mods.toml) with the Mixin library, then runs standin.Game in a
// fresh game class loader. Arguments: fabric|neoforge [--gameDir DIR] [--resourcePack DIR]... [--dev true|false]
package standin.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launch {
    private static final Set<String> CONFIGS = new LinkedHashSet<>();
    private static IMixinTransformer transformer;

    private Launch() {
    }

    /** Runs the game until the console quits or its input ends. */
    public static void main(String[] args) throws Exception {
        inGame(args[0], loader -> Class.forName("standin.Game", true, loader)
                .getMethod("run", String[].class, InputStream.class, PrintStream.class).invoke(null, args, System.in, System.out));
        System.exit(0);
    }

    /**
     * Tests: loads the named Callable in a fresh game class loader (mixins applied as under the loader
     * named by kind, nothing started) and returns what it answers.
     */
    public static synchronized Object callInGame(String kind, String callable) throws Exception {
        Object[] result = new Object[1];
        inGame(kind, loader -> result[0] = ((Callable<?>) Class.forName(callable, true, loader).getConstructor().newInstance()).call());
        return result[0];
    }

    private interface InGame {
        void run(ClassLoader loader) throws Exception;
    }

    private static void inGame(String kind, InGame body) throws Exception {
        if (!kind.equals("fabric") && !kind.equals("neoforge")) {
            throw new IllegalArgumentException("First argument: fabric or neoforge");
        }
        // The event bus logs through Log4j; without its core it would complain on every start.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        ClassLoader parent = Launch.class.getClassLoader();
        GameClassLoader loader = new GameClassLoader(classPath(), parent, mixins(kind, parent));
        MixinServiceStandIn.loader = loader;
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            body.run(loader);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        } finally {
            thread.setContextClassLoader(previous);
            loader.close();
        }
    }

    private static IMixinTransformer mixins(String kind, ClassLoader parent) throws Exception {
        List<String> configs = kind.equals("fabric") ? fabricMixinConfigs(parent) : neoForgeMixinConfigs(parent);
        if (transformer == null) {
            MixinBootstrap.init();
        }
        for (String config : configs) {
            if (CONFIGS.add(config)) {
                Mixins.addConfiguration(config);
            }
        }
        if (transformer == null) {
            // The side is always CLIENT, whichever loader kind is named, so no dedicated server is
            // ever imitated.
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            transformer = MixinServiceStandIn.transformerFactory.createTransformer();
        }
        return transformer;
    }

    private static List<String> fabricMixinConfigs(ClassLoader parent) throws Exception {
        List<String> out = new ArrayList<>();
        for (URL url : Collections.list(parent.getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                JsonElement mixins = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("mixins");
                if (mixins != null) {
                    // Plain strings are config names and object entries give their config key; the
                    // environment key, which Fabric uses to skip configs meant for the other side,
                    // is ignored here, so every listed config applies.
                    mixins.getAsJsonArray().forEach(m -> out.add(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString()));
                }
            }
        }
        return out;
    }

    private static List<String> neoForgeMixinConfigs(ClassLoader parent) throws Exception {
        List<String> out = new ArrayList<>();
        // Any line of the form config = "..." counts, wherever it stands in the file, whereas
        // NeoForge reads only the config keys of [[mixins]] tables; single-quoted values are not
        // matched.
        Pattern config = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");
        for (URL url : Collections.list(parent.getResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = url.openStream()) {
                Matcher m = config.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) {
                    out.add(m.group(1));
                }
            }
        }
        return out;
    }

    private static URL[] classPath() throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                urls.add(Path.of(entry).toUri().toURL());
            }
        }
        return urls.toArray(URL[]::new);
    }
}
