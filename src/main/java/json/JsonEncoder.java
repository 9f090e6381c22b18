/*
 * Turns Java values into JSON text. encodeValue picks a form by runtime type and recurses through
 * JsonObject.serializeMap and JsonArray.serializeList for nested maps and lists. escapeString
 * writes the escaped body of a string and is shared with JsonObject for keys.
 */
package json;

import java.util.List;
import java.util.Map;

public class JsonEncoder {
    public static String encodeValue(Object value) {
        // The order of the type checks matters: JsonSerializable comes before Map and List, so
        // JsonObject and JsonArray, which are both, use their own toJsonString. Any other unknown
        // type falls through to toString without quotes.
        if (value == null) return "null";

        // Object Types
        if(value instanceof String) {
            StringBuffer sb = new StringBuffer().append("\"");
            StringBuffer escaped = new StringBuffer();
            escapeString((String) value, escaped);
            return sb.append(escaped.toString()).append("\"").toString();
        }
        else if(value instanceof Double) {
            // Doubles and Floats are checked before the general Number case because NaN and
            // infinities have no JSON form; they become null.
            Double d = (Double) value;
            if (d.isInfinite() || d.isNaN())
                return "null";
            else
                return value.toString();
        }
        else if(value instanceof Float) {
            Float f = (Float) value;
            if (f.isInfinite() || f.isNaN())
                return "null";
            else
                return value.toString();
        }
        else if(value instanceof Number)
            return value.toString();
        else if(value instanceof Boolean)
            return value.toString();
        else if(value instanceof JsonSerializable)
            return ((JsonSerializable)value).toJsonString();
        else if(value instanceof Map)
            return JsonObject.serializeMap((Map)value);
        else if(value instanceof List)
            return JsonArray.serializeList((List)value);
        return value.toString();
    }

    static void escapeString(String string, StringBuffer sb) {
        String toSubstitute;
        char c;
        char ss[] = string.toCharArray();
        for(int x=0;x<ss.length;x++) {
            c = ss[x];
            switch(c) {
            // Each case sets the replacement and breaks to the shared append at the end; ordinary
            // characters take the default path, append themselves and continue past it. '/' is
            // escaped too, as \/.
            case '\"':
                toSubstitute = "\\\"";
                break;
            case '\\':
                toSubstitute = "\\\\";
                break;
            case '\b':
                toSubstitute = "\\b";
                break;
            case '\f':
                toSubstitute = "\\f";
                break;
            case '\n':
                toSubstitute = "\\n";
                break;
            case '\r':
                toSubstitute = "\\r";
                break;
            case '\t':
                toSubstitute = "\\t";
                break;
            case '/':
                toSubstitute = "\\/";
                break;
            default:
                if((c >= 0x0000 && c <= 0x001F) || (c >= 0x007F && c <= 0x009F) || (c >= 0x2000 && c <= 0x20FF)) {
                    toSubstitute = Integer.toHexString(c);
                    sb.append("\\u"); //$NON-NLS-1$
                    for(int y=0;y<4-toSubstitute.length();y++)
                        sb.append('0');
                    toSubstitute = toSubstitute.toUpperCase();
                    break;
                }
                sb.append(c);
                continue;
            }

            sb.append(toSubstitute);
        }
    }
}
