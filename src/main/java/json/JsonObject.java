/*
 * A map that turns itself into JSON text: serializeMap writes each entry as a quoted, escaped key,
 * a colon and the value from JsonEncoder.encodeValue. Entries follow the map's iteration order,
 * which a HashMap does not fix.
 */
package json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonObject extends HashMap implements Map, JsonSerializable, JsonValue {
    public static String serializeMap(Map map) {
        if (map == null) return "null";

        String key;
        Object value;
        StringBuffer sb = new StringBuffer();
        boolean firstItem = true;
        Iterator iter = map.entrySet().iterator();
        sb.append('{');
        while(iter.hasNext()) {
            if(firstItem)
                firstItem = false;
            else
                sb.append(',');

            Map.Entry entry = (Map.Entry)iter.next();
            // Keys go through String.valueOf, so a key of 5 is written "5" and a null key "null".
            key = String.valueOf(entry.getKey());
            value = entry.getValue();

            sb.append('\"');
            JsonEncoder.escapeString(key, sb);
            sb.append('\"');
            sb.append(':');

            sb.append(JsonEncoder.encodeValue(value));
        }
        sb.append('}');

        return sb.toString();
    }

    @Override
    public String toString() {
        return serializeMap(this);
    }

    @Override
    public String toJsonString() {
        return serializeMap(this);
    }
}
