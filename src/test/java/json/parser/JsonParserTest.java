/*
 * Tests JsonParser on KITT job configs. In a well-formed config, strings must be unescaped,
 * integers must become Long, exponent numbers Double and true Boolean, and null must remain a
 * present key with a null value. A malformed value must raise a ParseException that names the bad
 * character and its line.
 */
package json.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import json.JsonArray;
import json.JsonObject;
import org.junit.Test;

public class JsonParserTest {

    @Test
    public void parsesKittJobConfig() throws Exception {
        String config = "{\"name\": \"update\",\n"
                + " \"stages\": [\n"
                + "  {\"name\": \"apk\", \"type\": \"software_update\", \"exec\": \"sh \\\"install.sh\\\"\\n\",\n"
                + "   \"version\": {\"app\": \"2.1.0\"}, \"max_failures\": 3, \"timeout\": -1, \"reboot_after\": true,\n"
                + "   \"components\": [{\"name\": \"Core\", \"key\": \"core\", \"min\": \"1.0\"}], \"ratio\": 2.5e1},\n"
                + "  {\"name\": \"script\", \"type\": \"script\", \"exec\": \"echo \\u0041\", \"alt_stage\": null}\n"
                + " ]}";

        JsonObject job = (JsonObject) new JsonParser().parse(new StringReader(config), null);

        assertEquals("update", job.get("name"));
        JsonArray stages = (JsonArray) job.get("stages");
        assertEquals(2, stages.size());
        JsonObject first = (JsonObject) stages.get(0);
        assertEquals("sh \"install.sh\"\n", first.get("exec"));
        assertEquals(Long.valueOf(3), first.get("max_failures"));
        assertEquals(Long.valueOf(-1), first.get("timeout"));
        assertEquals(Boolean.TRUE, first.get("reboot_after"));
        assertEquals(Double.valueOf(25), first.get("ratio"));
        assertEquals("2.1.0", ((JsonObject) first.get("version")).get("app"));
        assertEquals("core", ((JsonObject) ((JsonArray) first.get("components")).get(0)).get("key"));
        JsonObject second = (JsonObject) stages.get(1);
        assertEquals("echo A", second.get("exec"));
        assertTrue(second.containsKey("alt_stage"));
        assertNull(second.get("alt_stage"));
    }

    @Test
    public void malformedConfigThrowsParseException() throws Exception {
        try {
            new JsonParser().parse(new StringReader("{\"name\": \"update\",\n \"stages\": [{\"timeout\": 10s}]}"), null);
            fail("expected ParseException");
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("(s) at line 2"));
        }
    }
}
