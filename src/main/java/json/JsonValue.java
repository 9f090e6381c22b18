package json;

/**
 * Marks the JSON container types, JsonObject and JsonArray.
 */
public interface JsonValue {
}
