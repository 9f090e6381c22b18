/*
 * Lets an object supply its own JSON text to JsonEncoder.
 */
package json;

public interface JsonSerializable {
    String toJsonString();
}
