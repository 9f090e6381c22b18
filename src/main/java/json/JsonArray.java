/*
 * A list that turns itself into JSON text: serializeList writes elements in iteration order
 * between brackets, separated by commas, and hands each non-null element to
 * JsonEncoder.encodeValue.
 */
package json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JsonArray extends ArrayList implements List, JsonSerializable, JsonValue {
    public static String serializeList(List list) {
        // A null list becomes the literal null and a null element becomes null, so [1, "a", null]
        // yields [1,"a",null].
        if (list == null) return "null";
        boolean firstItem = true;
        StringBuffer sb = new StringBuffer();
        Iterator iter = list.iterator();
        sb.append('[');
        while(iter.hasNext()) {
            if(firstItem)
                firstItem = false;
            else
                sb.append(',');

            Object value = iter.next();
            if(value == null) {
                sb.append("null");
                continue;
            } else {
                sb.append(JsonEncoder.encodeValue(value));
            }
        }
        sb.append(']');

        return sb.toString();
    }

    /**
     * Printing the list gives its JSON form.
     */
    @Override
    public String toString() {
        return toJsonString();
    }

    @Override
    public String toJsonString() {
        return serializeList(this);
    }
}
