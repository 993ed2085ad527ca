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
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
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

    public static void main(String[] args) throws Exception {
        run(args, System.in, System.out);
        System.exit(0);
    }

    /** Runs the game until the console quits or its input ends. Tests call this in-process. */
    public static synchronized void run(String[] args, InputStream in, PrintStream out) throws Exception {
        if (args.length == 0 || !args[0].equals("fabric") && !args[0].equals("neoforge")) {
            throw new IllegalArgumentException("First argument: fabric or neoforge");
        }
        ClassLoader parent = Launch.class.getClassLoader();
        GameClassLoader loader = new GameClassLoader(classPath(), parent, mixins(args[0], parent));
        MixinServiceStandIn.loader = loader;
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Class.forName("standin.Game", true, loader).getMethod("run", String[].class, InputStream.class, PrintStream.class)
                    .invoke(null, args, in, out);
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
        for (URL url : java.util.Collections.list(parent.getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                JsonElement mixins = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("mixins");
                if (mixins != null) {
                    mixins.getAsJsonArray().forEach(m -> out.add(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString()));
                }
            }
        }
        return out;
    }

    private static List<String> neoForgeMixinConfigs(ClassLoader parent) throws Exception {
        List<String> out = new ArrayList<>();
        Pattern config = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");
        for (URL url : java.util.Collections.list(parent.getResources("META-INF/neoforge.mods.toml"))) {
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
