package json.parser;

import java.util.List;
import java.util.Map;

/**
 * Supplies parser containers; a null return falls back to JsonObject or JsonArray.
 */
public interface ContainerFactory {
    /**
     * @return A Map instance to store JSON object, or null if you want to use json.JsonObject.
     */
    public Map getObjectContainer();
    
    /**
     * @return A List instance to store JSON array, or null if you want to use json.JsonArray.
     */
    public List getArrayContainer();
}
