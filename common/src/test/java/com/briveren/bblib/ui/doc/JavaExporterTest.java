/*
 * Checks that the Java source JavaExporter writes for a document compiles and, when run, builds
 * the same widget tree as building the document directly. The exported source is compiled with the
 * system compiler into target/export-test, loaded through a class loader, and its static build
 * method is invoked. Both trees are then laid out in a 400 x 400 slot of a root and compared by a
 * reflective dump of every field. A second test checks the file name the exported class compiles
 * under, and a third checks how document names map to Java identifiers.
 */
package com.briveren.bblib.ui.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briveren.bblib.ui.core.UiRoot;
import com.briveren.bblib.ui.core.Widget;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.tools.ToolProvider;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class JavaExporterTest {
    // Every built-in type and layout, each property kind away from its default, layout data of each key.
    private static final String DOC = """
            {'name':'Export test!','width':400,'height':400,'root':{'type':'window','id':'root','props':{'title':'Say "hi" \\\\ \\n',
            'closable':false,'resizable':true,'gap':3,'mainAlign':'center','crossAlign':'end','fillCross':true,'padding':4,
            'chrome':'panel','header':'$head.key'},'children':[
             {'type':'panel','props':{'layout':'grid','columns':3,'rows':2,'gap':1},'layout':{'weight':2,'margin':'1,2','height':40},
              'children':[{'type':'label','props':{'text':'L','color':'#FF0000','style':'dim','align':'end','shadow':true,'tooltip':'tip'},
               'layout':{'column':1,'columnSpan':2,'fill':true}},{'type':'text','props':{'text':'wrap\\nme','color':'00FF00'}},
               {'type':'section'},{'type':'button','id':'save_button','props':{'label':'Save','icon':'minecraft:x','item':'minecraft:diamond',
               'flat':true,'textAlign':'start','enabled':false}},{'type':'label','props':{'style':'header'}}]},
             {'type':'panel','props':{'layout':'grid','columns':2,'cellWidth':30,'cellHeight':12},'children':[
               {'type':'checkbox','props':{'checked':true,'label':''}},
               {'type':'slider','props':{'min':-1,'max':1,'step':0.25,'value':0.0,'label':'Vol'}}]},
             {'type':'panel','props':{'layout':'table','columns':2,'rows':2,'columnSizes':'auto, *','rowSizes':'20','gap':2},'children':[
               {'type':'cycle','props':{'options':['A','B'],'value':'B'}},{'type':'dropdown','props':{'options':'x, y','value':'y'}},
               {'type':'textfield','id':'name','props':{'maxLength':12,'value':'Steve','hint':'Name','editable':false},'layout':{'rowSpan':2}},
               {'type':'intfield','props':{'min':0,'max':9,'step':2,'value':0}}]},
             {'type':'scroll','props':{'layout':'flow','gap':2},'layout':{'fill':true,'crossAlign':'center'},'children':[
               {'type':'decimalfield','props':{'min':0.5,'step':0.5,'places':2,'value':1.25}},
               {'type':'textarea','props':{'maxLength':99,'value':'a\\nb','placeholder':'$p'},'layout':{'lineBreak':true,'width':50}},
               {'type':'idfield','props':{'registry':'blocks','value':'minecraft:stone','required':true}}]},
             {'type':'panel','props':{'layout':'anchor','h':60},'children':[
               {'type':'separator','props':{'axis':'vertical'},'layout':{'anchor':'bottom_right','offsetX':-2,'offsetY':-3}},
               {'type':'spacer','props':{'w':5}},{'type':'image','props':{'sprite':'bblib:icon','tint':'#80FFFFFF'}},
               {'type':'item','props':{'item':'minecraft:stone','slotBackground':true},'layout':{'anchor':'center','margin':'1,2,3,4'}},
               {'type':'progress','props':{'value':0.25,'vertical':true}}]},
             {'type':'tabs','children':[{'type':'panel','props':{'layout':'horizontal'},'layout':{'tab':'First'}},
               {'type':'label','id':'second'}]},
             {'type':'form','props':{'gap':2,'rowHeight':12,'labelWidth':40},'children':[{'type':'section','props':{'text':'S'}},
               {'type':'textfield','layout':{'label':'Name','height':16}},{'type':'checkbox'}]},
             {'type':'scroll','props':{'layout':'absolute','x':5,'y':6,'w':50,'visible':false},'children':[{'type':'nosuch'}]}]}}""";

    @Test
    void exportedJavaBuildsTheTreeTheDocumentBuilds() throws Exception {
        // The same parsed document feeds both the exporter and the direct build, so any difference
        // comes from the generated code alone.
        UiDocument doc = UiDocument.fromJsonString(DOC);
        String source = JavaExporter.export(doc);
        // The source is saved as Export_test.java because that is the name the class is loaded by
        // below.
        Path dir = compile(source, "Export_test.java");
        // The test's own class loader is the parent, so the generated class links against the same
        // library and game classes as the direct build. try-with-resources closes the loader
        // afterwards.
        try (URLClassLoader loader = new URLClassLoader(new java.net.URL[]{dir.toUri().toURL()}, getClass().getClassLoader())) {
            Method build = loader.loadClass("Export_test").getMethod("build");
            // Java checks access on the declaring class too, so this lets the call through even
            // when the generated class is not public.
            build.setAccessible(true);
            // build is static, so no instance is needed; it returns the root widget of the
            // exported tree.
            Widget exported = (Widget) build.invoke(null);
            // Each dump gets a fresh identity map, so objects marked as seen in one tree do not
            // turn into "@" in the other.
            String expected = dump(laidOut(UiLayouts.build(doc).root()), new IdentityHashMap<>());
            // The generated source is the failure message, so a mismatch shows the code that
            // produced it.
            assertEquals(expected, dump(laidOut(exported), new IdentityHashMap<>()), source);
            // the dump sees what a frame would not show
            assertTrue(expected.contains("maxLength=12") && expected.contains("step=0.25") && expected.contains("'Vol'"), expected);
        }
    }

    /**
     * Java ties only a public top-level class to its file name. The source must therefore compile
     * in made.java even though the document is named Untitled.
     */
    @Test
    void exportedJavaCompilesInTheFileNamedAfterTheLayoutId() throws Exception {
        // the editor writes layout test:made of the document "Untitled" to made.java
        compile(JavaExporter.export(UiDocument.fromJsonString("{'name':'Untitled','root':{'type':'panel'}}")), "made.java");
    }

    @Test
    void identifiers() {
        assertEquals("Untitled", JavaExporter.identifier("Untitled"));
        // The leading digit gets an underscore because a Java identifier cannot start with one.
        // The space becomes an underscore, and the trailing '!' leaves nothing behind.
        assertEquals("_3D_view", JavaExporter.identifier("3D view!"));
        // The leading space is dropped, ü is folded to u, and ": " collapses into a single
        // underscore.
        assertEquals("Menu_a", JavaExporter.identifier(" Menü: a"));
        // Nothing usable is left, so the name falls back to Untitled.
        assertEquals("Untitled", JavaExporter.identifier("***"));
    }

    /** Compiles {@code source} written to {@code file} against the class path, into the directory it returns. */
    private static Path compile(String source, String file) throws Exception {
        // createDirectories accepts an existing directory, and writeString overwrites any file
        // left by an earlier run.
        Path dir = Files.createDirectories(Path.of("target", "export-test"));
        Files.writeString(dir.resolve(file), source);
        // Passing null streams sends compiler messages to the console, and a return of 0 means
        // success. -proc:none skips annotation processing. The test's class path lets the
        // generated code see the library and game classes.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-d", dir.toString(),
                "-cp", System.getProperty("java.class.path"), dir.resolve(file).toString()), source);
        return dir;
    }

    /**
     * Both trees go through this same step, so their bounds are computed under equal conditions.
     */
    private static Widget laidOut(Widget widget) {
        UiRoot root = new UiRoot(427, 240);
        // The widget gets 400 x 400, the document's width and height, inside a 427 x 240 root.
        // layoutNow then fills in every bound before the dump reads them.
        root.add(widget).setSize(400, 400);
        root.layoutNow();
        return widget;
    }

    /** Every field of an object graph (parents left out), texts as strings and suppliers by what they give. */
    private static String dump(Object o, Map<Object, Boolean> seen) throws IllegalAccessException {
        // Values that print unambiguously end the recursion here.
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Enum<?>) return String.valueOf(o);
        // Text components compare by their string, which is how the 'Vol' slider label shows up in
        // the expected dump.
        if (o instanceof Component c) return "'" + c.getString() + "'";
        // Collections dump as arrays in iteration order, so a List and a Set with the same items
        // look alike.
        if (o instanceof Collection<?> c) return dump(c.toArray(), seen);
        // Keys are dumped before values, both in the map's iteration order.
        if (o instanceof Map<?, ?> m) return dump(m.keySet(), seen) + dump(m.values(), seen);
        // Lambdas are synthetic classes with no comparable fields. A Supplier is called and
        // compared by what it returns, for example a text supplier by its text; any other lambda
        // prints only λ.
        if (o.getClass().isSynthetic()) return o instanceof Supplier<?> s ? "λ" + dump(s.get(), seen) : "λ";
        if (o.getClass().isArray()) {
            StringBuilder b = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(o); i++) b.append(dump(Array.get(o, i), seen)).append(',');
            return b.append(']').toString();
        }
        // JDK objects print only their class name, which keeps the dump out of JDK internals.
        if (o.getClass().getName().startsWith("java.")) return o.getClass().getSimpleName();
        // Objects are tracked by identity. A repeated or cyclic reference prints "@", so both
        // trees must share objects at the same places for the dumps to match.
        if (seen.put(o, true) != null) return "@";
        StringBuilder b = new StringBuilder(o.getClass().getSimpleName()).append('{');
        // Walking up to Object includes inherited fields from every superclass.
        for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Skipping parent stops the walk from climbing back up from a child into its
                // container and root.
                if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("parent")) continue;
                // Needed to read private fields.
                f.setAccessible(true);
                b.append(f.getName()).append('=').append(dump(f.get(o), seen)).append(' ');
            }
        }
        return b.append('}').toString();
    }
}
