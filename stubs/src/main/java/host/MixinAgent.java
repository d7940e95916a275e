// Stand-in for NeoForge/FML: the game launcher's mixin hook (a Java agent running the served mixin library on classes as they load), a plain replacement.
package host;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Started with -javaagent: boots the mixin library on the host's service, adds the mixin configs
 * that the mods' neoforge.mods.toml files name, and applies the mixins to each class as it loads.
 */
public final class MixinAgent {
    /** Packages never transformed: the JDK, the mixin library and the libraries it runs on, the host itself, test runners. */
    private static final String[] SKIP = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/",
            "com/google/", "org/apache/", "org/junit/", "org/opentest4j/", "org/apiguardian/", "com/electronwill/", "host/"};
    private static final ThreadLocal<Boolean> BUSY = ThreadLocal.withInitial(() -> false);
    /** Target class to the mixins applied to it, in load order. */
    private static final Map<String, List<String>> APPLIED = new LinkedHashMap<>();
    private static final List<String> FAILURES = new ArrayList<>();
    private static final List<String> CONFIGS = new ArrayList<>();
    private static final String MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    private static IMixinTransformer transformer;

    private MixinAgent() {}

    public static void premain(String args, Instrumentation inst) throws ReflectiveOperationException {
        // A stand-in target lacking an injection point is an error, not a silently skipped injector.
        if (System.getProperty("mixin.debug.countInjections") == null) System.setProperty("mixin.debug.countInjections", "true");
        // The host's service, named directly: the library's own services (for other launchers) are not tried.
        System.setProperty("mixin.service", HostMixinService.class.getName());
        MixinBootstrap.init();
        CONFIGS.addAll(configsOfMods());
        for (String config : CONFIGS) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = HostMixinService.transformerFactory.createTransformer();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                return loader == MixinAgent.class.getClassLoader() && className != null && redefined == null ? apply(className, bytes) : null;
            }
        });
    }

    /** The mixin configs named by [[mixins]] in every META-INF/neoforge.mods.toml on the class path. */
    private static Set<String> configsOfMods() {
        Set<String> configs = new LinkedHashSet<>();
        try {
            for (Enumeration<URL> e = MixinAgent.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"); e.hasMoreElements(); ) {
                try (Reader in = new InputStreamReader(e.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    List<UnmodifiableConfig> mixins = new TomlParser().parse(in).getOrElse("mixins", List.of());
                    for (UnmodifiableConfig m : mixins) configs.add(m.get("config"));
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read the mods' neoforge.mods.toml", e);
        }
        return configs;
    }

    private static byte[] apply(String className, byte[] bytes) {
        for (String p : SKIP) if (className.startsWith(p)) return null;
        if (BUSY.get()) return null;
        String name = className.replace('/', '.');
        BUSY.set(true);
        try {
            byte[] out = transformer.transformClassBytes(name, name, bytes);
            if (out == bytes) return null;
            List<String> mixins = mergedMixins(out);
            if (!mixins.isEmpty()) synchronized (APPLIED) { APPLIED.put(name, mixins); }
            return out;
        } catch (Throwable t) {
            synchronized (FAILURES) { FAILURES.add(name + ": " + t); }
            System.err.println("[mixin] could not transform " + name + ": " + t);
            t.printStackTrace();
            return null;
        } finally {
            BUSY.set(false);
        }
    }

    /** The mixins whose members were merged into the class: the library marks each merged member with @MixinMerged(mixin = ...). */
    private static List<String> mergedMixins(byte[] bytes) {
        Set<String> mixins = new LinkedHashSet<>();
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        List<List<AnnotationNode>> annotations = new ArrayList<>();
        for (MethodNode m : node.methods) annotations.add(m.visibleAnnotations);
        for (FieldNode f : node.fields) annotations.add(f.visibleAnnotations);
        for (List<AnnotationNode> list : annotations) {
            if (list == null) continue;
            for (AnnotationNode a : list) {
                if (!MERGED.equals(a.desc) || a.values == null) continue;
                for (int i = 0; i + 1 < a.values.size(); i += 2) if ("mixin".equals(a.values.get(i))) mixins.add((String) a.values.get(i + 1));
            }
        }
        return new ArrayList<>(mixins);
    }

    /** Whether the agent is running (the JVM was started with it). */
    public static boolean active() { return transformer != null; }

    /** Loads every mixin target not loaded yet, so that each of their mixins is applied. */
    public static void loadAllTargets() {
        if (active()) MixinEnvironment.getCurrentEnvironment().audit();
    }

    /** Mixin class name to its target class, for every mixin applied so far. */
    public static Map<String, String> applied() {
        Map<String, String> out = new LinkedHashMap<>();
        synchronized (APPLIED) { APPLIED.forEach((target, mixins) -> mixins.forEach(m -> out.put(m, target))); }
        return out;
    }

    /** Classes the mixins could not be applied to, with the reason. */
    public static List<String> failures() {
        synchronized (FAILURES) { return new ArrayList<>(FAILURES); }
    }

    /** Prints the mixin configs and each mixin applied, after loading every target. */
    public static void report(PrintStream out) {
        if (!active()) {
            out.println("Mixins: none applied (the JVM was started without the host's mixin agent)");
            return;
        }
        loadAllTargets();
        Map<String, String> applied = applied();
        out.println("Mixins applied: " + applied.size() + " (configs: " + String.join(", ", CONFIGS) + ", side " + MixinEnvironment.getCurrentEnvironment().getSide() + ")");
        applied.forEach((mixin, target) -> out.println("  " + mixin.substring(mixin.lastIndexOf('.') + 1) + " -> " + target));
        for (String f : failures()) out.println("  FAILED " + f);
    }
}
