package json.parser;

/**
 * One lexer token. Types: -1 end of input, 0 value, 1 '{', 2 '}', 3 '[', 4 ']', 5 ',', 6 ':'.
 * A value token holds a String, Long, Double, Boolean or null.
 */
public class Token {
    public int type;
    public Object value;

    public Token(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        switch(type) {
        case 0:
            return "VALUE(" + value + ")";
        case 1:
            return "LEFT BRACE({)";
        case 2:
            return "RIGHT BRACE(})";
        case 3:
            return "LEFT SQUARE([)";
        case 4:
            return "RIGHT SQUARE(])";
        case 5:
            return "COMMA(,)";
        case 6:
            return "COLON(:)";
        default:
            return "END OF FILE";
        }
    }
}
