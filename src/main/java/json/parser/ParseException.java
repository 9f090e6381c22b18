/*
 * Carries a line number, an error type and the offending object, and builds the message text from
 * them only when getMessage is called.
 */
package json.parser;

/**
 * Error types: 0 unexpected character, 1 unexpected token, 2 unexpected exception.
 */
public class ParseException extends Exception {
    private final int line;
    private final int errorType;
    private final Object unexpected;

    public ParseException(int line, int errorType, Object unexpected) {
        this.line = line;
        this.errorType = errorType;
        this.unexpected = unexpected;
    }

    @Override
    public String getMessage() {
        switch(errorType) {
        case 0:
            return "Unexpected character (" + unexpected + ") at line " + line + ".";
        case 1:
            return "Unexpected token " + unexpected + " at line " + line + ".";
        case 2:
            return "Unexpected exception at line " + line + ": " + unexpected;
        default:
            return "Unknown error at line " + line + ".";
        }
    }
}
