/*
 * Parses JSON from a Reader into nested maps and lists with a state machine fed by tokens from the
 * lexer. statusStack holds the state to resume for each open container or pending key, and
 * valueStack holds the matching containers and keys, innermost on top. Each new container is added
 * to its parent when it opens and then filled in place, so closing one only pops the stacks and
 * resumes the parent's state. The lexer and state live in fields, so one instance runs one parse
 * at a time.
 */
package json.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import json.JsonArray;
import json.JsonObject;

public class JsonParser {
    /**
     * Created once with no input and pointed at each new Reader by reset at the start of parse.
     */
    private Lexer lexer = new Lexer(null);
    private Token currentToken = null;
    private int state = 0;
    
    /*
     * Token types: -1 end of input, 0 value, 1 '{', 2 '}', 3 '[', 4 ']', 5 ',', 6 ':'
     */
    public Object parse(Reader in, ContainerFactory containerFactory)
        throws IOException, ParseException {
        
        lexer.reset(in);
        currentToken = null;
        state = 0;
        LinkedList statusStack = new LinkedList();
        LinkedList valueStack = new LinkedList();
        
        try {
            do {
                currentToken = lexer.nextToken();
                // A null token means the input is exhausted and becomes the end token, type -1,
                // which also ends the loop.
                if(currentToken == null)
                    currentToken = new Token(-1, null);
                switch(state) {
                case S_IN_ERROR:
                    throw new ParseException(getLine(), 1, currentToken);

                case S_IN_FINISHED_VALUE:
                    // Only the end token may follow a complete value, which is then the one item
                    // left on valueStack; anything else is an error.
                    if(currentToken.type == -1)
                        return valueStack.removeFirst();
                    else
                        throw new ParseException(getLine(), 1, currentToken);

                case S_IN_OBJECT:
                    switch(currentToken.type) {
                    // Commas between pairs are consumed without changing state.
                    case 5: // ','
                        break;
                    case 0: // value
                        // Only a string can be a key; it is pushed on valueStack with
                        // S_PASSED_PAIR_KEY on statusStack until its value arrives.
                        if(currentToken.value instanceof String) {
                            String key = (String)currentToken.value;
                            valueStack.addFirst(key);
                            state = S_PASSED_PAIR_KEY;
                            statusStack.addFirst(new Integer(state));
                        }
                        else
                            state = S_IN_ERROR;
                        break;
                    case 2: // '}'
                        // More than one item on valueStack means this object is nested, so it is
                        // popped and the parent's state resumed; otherwise it is the top-level
                        // object, left on the stack for the return.
                        if(valueStack.size() > 1) {
                            statusStack.removeFirst();
                            valueStack.removeFirst();
                            state = peekState(statusStack);
                        }
                        else
                            state = S_IN_FINISHED_VALUE;
                        break;
                    default:
                        state = S_IN_ERROR;
                        break;
                    }
                    break;

                case S_PASSED_PAIR_KEY:
                    switch(currentToken.type) {
                    case 6: // ':'
                        break;
                    case 0: // value
                        // Pops the pending key and its state, stores the value in the object now
                        // on top, then resumes that object's S_IN_OBJECT state.
                        statusStack.removeFirst();
                        String key = (String)valueStack.removeFirst();
                        Map parent = (Map)valueStack.getFirst();
                        parent.put(key,currentToken.value);
                        state = peekState(statusStack);
                        break;
                    case 3: // '['
                        // The new array is stored under the key before it is filled and then
                        // pushed, so later elements go into it directly; '{' below does the same
                        // with a new object.
                        statusStack.removeFirst();
                        key = (String)valueStack.removeFirst();
                        parent = (Map)valueStack.getFirst();

                        List newArray = createArrayContainer(containerFactory);
                        parent.put(key,newArray);
                        state = S_IN_ARRAY;
                        statusStack.addFirst(new Integer(state));
                        valueStack.addFirst(newArray);
                        break;
                    case 1: // '{'
                        statusStack.removeFirst();
                        key = (String)valueStack.removeFirst();
                        parent = (Map)valueStack.getFirst();
                        
                        Map newObject = createObjectContainer(containerFactory);
                        parent.put(key, newObject);
                        state = S_IN_OBJECT;
                        statusStack.addFirst(new Integer(state));
                        valueStack.addFirst(newObject);
                        break;
                    default:
                        state = S_IN_ERROR;
                    }
                    break;
                    
                case S_IN_ARRAY:
                    List val = (List)valueStack.getFirst();
                    switch(currentToken.type) {
                    case 0: // value
                        val.add(currentToken.value);
                        break;
                    case 4: // ']'
                        // Closes the array as '}' closes an object: a nested array is popped, a
                        // top-level one finishes parsing.
                        if(valueStack.size() > 1) {
                            statusStack.removeFirst();
                            valueStack.removeFirst();
                            state = peekState(statusStack);
                        }
                        else
                            state = S_IN_FINISHED_VALUE;
                        break;
                    case 5: // ','
                        break;
                    case 3: // '['
                        // Nested containers are appended before being pushed, so tokens up to the
                        // matching close fill them in place.
                        List newArray = createArrayContainer(containerFactory);
                        val.add(newArray);
                        state = S_IN_ARRAY;
                        statusStack.addFirst(new Integer(state));
                        valueStack.addFirst(newArray);
                        break;
                    case 1: // '{'
                        Map newObject = createObjectContainer(containerFactory);
                        val.add(newObject);
                        state = S_IN_OBJECT;
                        statusStack.addFirst(new Integer(state));
                        valueStack.addFirst(newObject);
                        break;
                    default:
                        state = S_IN_ERROR;
                    }
                    break;
                case S_INIT:
                    switch (currentToken.type) {
                    // A bare value is complete at once; '[' or '{' opens the top-level container.
                    // Trace {"a":[1]}: '{' pushes the object, "a" pushes the key, '[' stores a new
                    // list under it and pushes it, 1 is added, ']' pops back to the object, '}'
                    // with one item left finishes, and the end token returns the object.
                    case 0: // value
                        state = S_IN_FINISHED_VALUE;
                        statusStack.addFirst(new Integer(state));
                        valueStack.addFirst(currentToken.value);
                        break;
                    case 3: // '['
                        state = S_IN_ARRAY;
                        statusStack.addFirst(new Integer(state));
                        List newArray = createArrayContainer(containerFactory);
                        valueStack.addFirst(newArray);
                        break;
                    case 1: // '{'
                        state = S_IN_OBJECT;
                        statusStack.addFirst(new Integer(state));
                        Map newObject = createObjectContainer(containerFactory);
                        valueStack.addFirst(newObject);
                        break;
                    default:
                        state = S_IN_ERROR;
                    }
                    break;
                }

                // An error state set by this token throws at once instead of waiting for another
                // token.
                if(state == S_IN_ERROR)
                    throw new ParseException(getLine(), 1, currentToken);
            }
            while(currentToken.type != -1);
        }
        catch(IOException ie) {
            throw ie;
        }
        throw new ParseException(getLine(), 1, currentToken);
    }

    /**
     * An empty stack gives S_IN_ERROR, so the loop throws a ParseException instead of failing on
     * getFirst.
     */
    private int peekState(LinkedList stack) {
        if(stack.size() == 0)
            return S_IN_ERROR;
        else
            return ((Integer)stack.getFirst()).intValue();
    }

    /**
     * The factory is asked once per array and the list it returns is filled and stored as is, so
     * each call should return a new list.
     */
    private List createArrayContainer(ContainerFactory containerFactory) {
        if(containerFactory == null) {
            return new JsonArray();
        }
        List ai = containerFactory.getArrayContainer();
        if(ai == null) {
            return new JsonArray();
        }
        return ai;
    }

    /**
     * Same fallback for objects, with JsonObject as the default map and one factory call per
     * object.
     */
    private Map createObjectContainer(ContainerFactory containerFactory) {
        if(containerFactory == null) {
            return new JsonObject();
        }
        Map map = containerFactory.getObjectContainer();
        if(map == null) {
            return new JsonObject();
        }
        return map;
    }
    
    /**
     * nothing parsed yet.
     */
    public static final int S_INIT = 0;

    /**
     * the parsing of the JSON string is finished.
     */
    public static final int S_IN_FINISHED_VALUE = 1;

    /**
     * currently inside a JSON object
     */
    public static final int S_IN_OBJECT = 2;

    /**
     * currently inside a JSON array
     */
    public static final int S_IN_ARRAY = 3;

    /**
     * Passed a key for a key-value pair.
     */
    public static final int S_PASSED_PAIR_KEY = 4;

    /**
     * an error occured.
     */
    public static final int S_IN_ERROR = -1;
    
    /**
     * The lexer's current line, passed into every ParseException thrown by parse.
     */
    public int getLine(){
        return lexer.getLine();
    }
}
