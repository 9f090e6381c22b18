/*
 * Reads characters from a Reader one at a time and turns them into Tokens. Structural characters
 * become typed tokens, while strings, numbers and the literals true, false and null become value
 * tokens of type 0. A one-character pushback lets a number end on the character that starts the
 * next token. The line count grows as newlines are read and goes into each ParseException. reset
 * lets one Lexer be reused on a new Reader.
 */
package json.parser;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits JSON text into Tokens for JsonParser. Integers come out as Long, numbers with a fraction
 * or exponent as Double; true, false and null as Boolean and null values.
 */
public class Lexer {
    private Reader reader;
    /**
     * Starts at 1 and grows each time a newline is pulled from the reader; a pushed-back newline
     * was counted when first read, so it is not counted twice.
     */
    private int line;
    // One character read ahead of the current token, or -2 when there is none.
    private int pending;

    public Lexer(Reader reader) {
        reset(reader);
    }

    public void reset(Reader reader) {
        this.reader = reader;
        this.line = 1;
        // -2 is outside Reader.read's range of -1 to 65535, so it cannot be mistaken for a
        // character or for end of input.
        this.pending = -2;
    }

    /**
     * Line of the last character read, counting from 1.
     */
    public int getLine() {
        return line;
    }

    /**
     * Skips whitespace, then picks the token from the first character; at end of input it returns
     * an end token of type -1.
     */
    public Token nextToken() throws IOException, ParseException {
        int c = read();
        while(c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f')
            c = read();
        switch(c) {
        case -1:
            return new Token(-1, null);
        case '{':
            return new Token(1, null);
        case '}':
            return new Token(2, null);
        case '[':
            return new Token(3, null);
        case ']':
            return new Token(4, null);
        case ',':
            return new Token(5, null);
        case ':':
            return new Token(6, null);
        case '"':
            return new Token(0, readString());
        case 't':
            // Only the first letter picks the literal and readWord demands the rest. Input such as
            // "trux" fails on x, and an input that ends early fails with an unexpected end token.
            readWord("rue");
            return new Token(0, Boolean.TRUE);
        case 'f':
            readWord("alse");
            return new Token(0, Boolean.FALSE);
        case 'n':
            readWord("ull");
            // A JSON null becomes a value token whose value is Java null.
            return new Token(0, null);
        default:
            // Only '-' or a digit can start a number; a leading '+' or '.' falls through to the
            // error.
            if(c == '-' || (c >= '0' && c <= '9'))
                return new Token(0, readNumber((char)c));
            throw unexpected(c);
        }
    }

    /**
     * An end of input in the middle of a token is an unexpected token, anything else an
     * unexpected character.
     */
    private ParseException unexpected(int c) {
        // Type 1 with an end token reports that the input ended early; type 0 reports the
        // character itself.
        if(c == -1)
            return new ParseException(line, 1, new Token(-1, null));
        return new ParseException(line, 0, Character.valueOf((char)c));
    }

    private int read() throws IOException {
        int c;
        // A pushed-back character is delivered first and only once.
        if(pending != -2) {
            c = pending;
            pending = -2;
            return c;
        }
        c = reader.read();
        if(c == '\n')
            line++;
        return c;
    }

    private void readWord(String rest) throws IOException, ParseException {
        for(int i = 0; i < rest.length(); i++) {
            int c = read();
            if(c != rest.charAt(i))
                throw unexpected(c);
        }
    }

    /**
     * Greedily collects digits and the characters '.', 'e', 'E', '+' and '-', then checks the text
     * with patterns. "12" gives Long 12 and "-1.5e3" gives Double -1500.0. "1-2" or "1." matches
     * neither pattern and throws with the text. An integer beyond the long range makes
     * Long.valueOf throw NumberFormatException.
     */
    private Object readNumber(char first) throws IOException, ParseException {
        StringBuilder text = new StringBuilder().append(first);
        int c = read();
        while((c >= '0' && c <= '9') || c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
            text.append((char)c);
            c = read();
        }
        // The character after the number belongs to the next token.
        pending = c;
        String number = text.toString();
        if(number.matches("-?[0-9]+"))
            return Long.valueOf(number);
        if(number.matches("-?[0-9]+(\\.[0-9]+)?([eE][-+]?[0-9]+)?"))
            return Double.valueOf(number);
        throw new ParseException(line, 0, number);
    }

    /**
     * Called after the opening quote has been consumed. Reads up to the closing quote, decoding
     * escapes; other characters, including raw newlines, are kept as read.
     */
    private String readString() throws IOException, ParseException {
        StringBuilder text = new StringBuilder();
        while(true) {
            int c = read();
            // End of input before the closing quote reports an unexpected end token.
            if(c == -1)
                throw unexpected(c);
            if(c == '"')
                return text.toString();
            if(c != '\\') {
                text.append((char)c);
                continue;
            }
            c = read();
            switch(c) {
            case '"':
            case '\\':
            case '/':
                text.append((char)c);
                break;
            case 'b':
                text.append('\b');
                break;
            case 'f':
                text.append('\f');
                break;
            case 'n':
                text.append('\n');
                break;
            case 'r':
                text.append('\r');
                break;
            case 't':
                text.append('\t');
                break;
            case 'u':
                // Four hex digits build one 16-bit code, for example 00e9 gives 14*16+9 = 233; a
                // non-hex character throws.
                int code = 0;
                for(int i = 0; i < 4; i++) {
                    c = read();
                    int digit = Character.digit(c, 16);
                    if(digit < 0)
                        throw unexpected(c);
                    code = code * 16 + digit;
                }
                // Each escape becomes one char, so a surrogate pair arrives as two escapes
                // appended one after the other.
                text.append((char)code);
                break;
            default:
                throw unexpected(c);
            }
        }
    }
}
