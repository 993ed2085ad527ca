/*
 * Checks the Figma import path at three levels: turning share links into a file key and node id,
 * converting one hand-built node tree into a widget document offline, and running whole imports
 * against a local FigmaServer. The node tree is written with single quotes. The converter's JSON
 * output is compared after its double quotes are swapped for single ones, so both sides stay
 * readable inside Java strings. The server test runs its imports through Launch.callInGame and
 * passes the API address in a system property.
 */
package com.briveren.bblib.ui.doc.figma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import standin.figma.FigmaServer;
import standin.launch.Launch;

class FigmaImportTest {
    /** A bounding box, in Figma units. */
    private static String box(int x, int y, int w, int h) {
        // Builds the absoluteBoundingBox member as a single-quoted JSON fragment. The coordinates
        // are absolute, so the converter has to subtract the parent's box: Caption at x 110 inside
        // Main at x 100 ends up at x 5 once halved.
        return "'absoluteBoundingBox':{'x':" + x + ",'y':" + y + ",'width':" + w + ",'height':" + h + "}";
    }

    @Test
    void linksParse() {
        // Surrounding spaces are trimmed and extra query parameters such as t are ignored. A dash
        // in node-id becomes the colon form 1:2.
        assertEquals(new FigmaClient.Link("SampleSettings", "1:2"),
                FigmaClient.parseLink(" https://www.figma.com/design/SampleSettings/Sample?node-id=1-2&t=x "));
        // The percent-encoded %3A in node-id also decodes to a colon.
        assertEquals(new FigmaClient.Link("AbC1", "12:34"), FigmaClient.parseLink("figma.com/file/AbC1/x?node-id=12%3A34"));
        // A bare key gives a Link with a null node id. A link on another host and the bare word
        // short both give null rather than a Link.
        assertEquals(new FigmaClient.Link("SampleSettings", null), FigmaClient.parseLink("SampleSettings"));
        assertNull(FigmaClient.parseLink("https://example.com/design/SampleSettings"));
        assertNull(FigmaClient.parseLink("short"));
    }

    @Test
    void eachNodeKindImports() {
        // Each child checks one mapping: a hidden node and a SLICE drop out, a LINE and a 2-wide
        // rectangle become separators, a 10x10 ellipse becomes a spacer, and a filled rectangle
        // becomes a plain panel. A helper-tagged GROUP is flattened into its parent, GRID layout
        // gives a window, Tabs and Form rows give tabs and form, and stored bblib node JSON seeds
        // type, id and props.
        String frame = "{'type':'FRAME','name':'Main','sharedPluginData':{'bblib':{'document':'{\"name\":\"Stored\"}'}}," + box(100, 100, 400, 300)
                + ",'children':[{'type':'TEXT','name':'Caption','characters':'Hi','fills':[{'type':'SOLID','color':{'r':1,'g':0,'b':0}}]," + box(110, 120, 40, 20) + "},"
                + "{'type':'TEXT','name':'Gone','visible':false,'characters':'no'},{'type':'SLICE','name':'Slice'},"
                + "{'type':'TEXT','name':'Para','characters':'a\\nb'," + box(100, 140, 80, 40) + "},"
                + "{'type':'LINE','name':'Line'," + box(100, 190, 200, 0) + "},"
                + "{'type':'RECTANGLE','name':'Bar'," + box(100, 200, 2, 40) + "},"
                + "{'type':'ELLIPSE','name':'Dot'," + box(104, 200, 10, 10) + "},"
                + "{'type':'RECTANGLE','name':'Box','fills':[{'type':'SOLID','color':{'r':0.2,'g':0.2,'b':0.2}}]," + box(120, 200, 40, 40) + "},"
                + "{'type':'GROUP','name':'helper','sharedPluginData':{'bblib':{'helper':'1'}},'children':[{'type':'INSTANCE','name':'Toggle #t',"
                + box(300, 100, 40, 12) + ",'children':[{'type':'TEXT','name':'Label','characters':'On'}]}]},"
                + "{'type':'FRAME','name':'Window','layoutMode':'GRID','gridColumnCount':3,'itemSpacing':4," + box(200, 300, 100, 60) + ","
                + "'children':[{'type':'TEXT','name':'title','characters':'Tools'},{'type':'INSTANCE','name':'Int field'," + box(200, 312, 40, 28) + ",'children':[{'type':'TEXT','characters':'2.5'}]}]},"
                + "{'type':'FRAME','name':'Tabs'," + box(300, 300, 100, 60) + ",'children':[{'type':'FRAME','name':'General #tab_a'}]},"
                + "{'type':'FRAME','name':'Form rows'," + box(400, 300, 100, 60) + ",'children':[{'type':'INSTANCE','name':'Input'," + box(0, 0, 80, 28) + "}]},"
                + "{'type':'FRAME','name':'Flow','layoutMode':'HORIZONTAL','layoutWrap':'WRAP','itemSpacing':8,'paddingLeft':8,'paddingTop':8,"
                + "'counterAxisAlignItems':'CENTER'," + box(100, 360, 200, 40) + ",'children':[{'type':'INSTANCE','name':'Button #ok','layoutGrow':1,"
                + "'layoutSizingVertical':'FIXED'," + box(108, 368, 60, 28) + ",'children':[{'type':'TEXT','characters':'OK'}]}]},"
                + "{'type':'FRAME','name':'Anchored','sharedPluginData':{'bblib':{'node':'{\"type\":\"panel\",\"id\":\"a\",\"props\":{\"layout\":\"anchor\"}}',"
                + "'mode':'NONE'}}," + box(100, 100, 400, 300) + ",'children':[{'type':'INSTANCE','name':'Field','sharedPluginData':{'bblib':{'node':"
                + "'{\"type\":\"textfield\",\"props\":{\"maxLength\":8,\"hint\":\"h\"},\"layout\":{\"anchor\":\"bottom_right\"}}'}}," + box(400, 360, 80, 28)
                + ",'children':[{'type':'TEXT','name':'maxLength','characters':'12'},{'type':'TEXT','name':'hint','characters':''}]}]}]}";
        // Lengths are halved by the argument 2 and placed relative to the parent, so the 400x300
        // root gives 200x150. Line's zero height becomes h 1, and Int field's text 2.5 becomes
        // value 3. Stored replaces Main as the name, and names ending in #t or #tab_a give ids.
        // Field's text maxLength 12 overrides the stored 8, and its empty hint disappears. Field's
        // right edge 480 and bottom 388 against its parent's 500 and 400 give offsetX -10 and
        // offsetY -6.
        assertEquals("{'format':1,'name':'Stored','width':200,'height':150,'root':{'type':'panel','props':{'layout':'absolute','chrome':'window'},"
                + "'children':[{'type':'label','props':{'text':'Hi','color':'#FF0000','x':5,'y':10,'w':20,'h':10}},"
                + "{'type':'text','props':{'text':'a\\nb','x':0,'y':20,'w':40,'h':20}},{'type':'separator','props':{'x':0,'y':45,'w':100,'h':1}},"
                + "{'type':'separator','props':{'x':0,'y':50,'w':1,'h':20}},{'type':'spacer','props':{'x':2,'y':50,'w':5,'h':5}},"
                + "{'type':'panel','props':{'layout':'absolute','chrome':'panel','x':10,'y':50,'w':20,'h':20}},"
                + "{'type':'checkbox','id':'t','props':{'label':'On','x':100,'y':0,'w':20,'h':6}},"
                + "{'type':'window','props':{'layout':'grid','columns':3,'rows':1,'gap':2,'title':'Tools','x':50,'y':100,'w':50,'h':30},"
                + "'children':[{'type':'intfield','props':{'value':3,'x':0,'y':6,'w':20,'h':14}}]},"
                + "{'type':'tabs','props':{'x':100,'y':100,'w':50,'h':30},'children':[{'type':'panel','id':'tab_a','props':{'layout':'absolute'},"
                + "'layout':{'tab':'General'}}]},{'type':'form','props':{'x':150,'y':100,'w':50,'h':30},'children':[{'type':'textfield','layout':{'height':14}}]},"
                + "{'type':'panel','props':{'layout':'flow','gap':4,'crossAlign':'center','padding':2,'x':0,'y':130,'w':100,'h':20},"
                + "'children':[{'type':'button','id':'ok','props':{'label':'OK'},'layout':{'weight':1.0,'height':14}}]},"
                + "{'type':'panel','id':'a','props':{'layout':'anchor','x':0,'y':0,'w':200,'h':150},'children':[{'type':'textfield',"
                + "'props':{'maxLength':12,'w':40},'layout':{'anchor':'bottom_right','offsetX':-10,'offsetY':-6}}]}]}}",
                FigmaImporter.convert(JsonParser.parseString(frame).getAsJsonObject(), 2).toJson().toString().replace('"', '\''));
    }

    /** In a fresh game class loader, so that FigmaClient reads the stand-in server's address. */
    public static class Import implements Callable<List<String>> {
        /**
         * Returns one line per run. A success gives the document name, its size and its root's
         * direct child types, with #id where an id was set. A failure gives the describe text.
         * Because handle turns a failed future into a string, get() yields a value for every run
         * instead of throwing.
         */
        public List<String> call() throws Exception {
            List<String> out = new ArrayList<>();
            // The six runs are a link with a node id, a bare file key, a blank token, a wrong
            // token, an unknown file, and a node id the file lacks, in the same order as the
            // expected strings in the test below.
            for (String[] run : new String[][]{{"https://www.figma.com/design/SampleSettings/Sample?node-id=1-2", "figd-standin"},
                    {"SampleSettings", "figd-standin"}, {"SampleSettings", " "}, {"SampleSettings", "wrong"},
                    {"https://www.figma.com/design/NoSuchFile1/x", "figd-standin"}, {"figma.com/design/SampleSettings/x?node-id=9-9", "figd-standin"}}) {
                out.add(FigmaClient.importFrame(FigmaClient.parseLink(run[0]), run[1], 1).handle((doc, error) -> {
                    if (error != null) return FigmaClient.describe(error);
                    StringBuilder b = new StringBuilder(doc.name() + " " + doc.width() + "x" + doc.height());
                    doc.root().children().forEach(c -> b.append(' ').append(c.type()).append(c.id() != null ? "#" + c.id() : ""));
                    return b.toString();
                }).get());
            }
            return out;
        }
    }

    @Test
    void importsThroughTheStandInServer() throws Exception {
        // Starts a local FigmaServer over the files in ../stubs/figma that accepts the token
        // figd-standin. The port it ends up on is read back through server.port() to build the API
        // base URL.
        FigmaServer server = FigmaServer.start(Path.of("../stubs/figma"), "figd-standin", 0);
        // The property has to be set before callInGame, because the imports read the API address
        // inside that call. It is cleared in finally so later tests see no override even if the
        // assertion fails.
        System.setProperty("bblib.figma.api", "http://127.0.0.1:" + server.port() + "/v1");
        try {
            // The link with node 1-2 and the bare key import the same Settings frame, so one
            // expected string covers the first two runs.
            String settings = "Settings 240x200 label text textfield#name dropdown#level checkbox slider#volume separator spacer panel";
            assertEquals(List.of(settings, settings, "Set a Figma personal access token first", "Figma refused the token (HTTP 403)",
                    "Figma could not find that file or node", "Figma has no node 9:9 in that file"),
                    Launch.callInGame("neoforge", Import.class.getName()));
        } finally {
            System.clearProperty("bblib.figma.api");
            server.stop();
        }
    }
}
