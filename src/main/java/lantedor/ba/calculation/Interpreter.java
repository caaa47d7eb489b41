package lantedor.ba.calculation;

/**
 * Evaluates the arithmetic typed into the area and volume fields: numbers with '.', + - * /,
 * brackets and unary minus. Example: "2.5*(4+6)" gives 25.0.
 */
public class Interpreter {

    private final String text;
    private int pos = 0;

    private Interpreter(String text)
    {
        this.text = text;
    }

    /**
     * Throws IllegalArgumentException with a short message on text that is not an expression. A
     * result that is not finite, such as a division by zero, is refused too, so the field never
     * stores Infinity or NaN.
     */
    public static double eval(String expr)
    {
        if (expr == null || expr.trim().length() == 0)
            throw new IllegalArgumentException("Empty expression");

        Interpreter interpreter = new Interpreter(expr);
        double value = interpreter.sum();
        interpreter.skipSpaces();
        if (interpreter.pos < expr.length())
            throw interpreter.unexpected();

        if (Double.isNaN(value) || Double.isInfinite(value))
            throw new IllegalArgumentException("Division by zero in: " + expr);
        return value;
    }

    private double sum()
    {
        double value = product();
        while (true) {
            if (accept('+'))
                value += product();
            else if (accept('-'))
                value -= product();
            else
                return value;
        }
    }

    private double product()
    {
        double value = factor();
        while (true) {
            if (accept('*'))
                value *= factor();
            else if (accept('/'))
                value /= factor();
            else
                return value;
        }
    }

    private double factor()
    {
        if (accept('-'))
            return -factor();
        if (accept('+'))
            return factor();
        if (accept('(')) {
            double value = sum();
            if (!accept(')'))
                throw new IllegalArgumentException("Missing ')' in: " + text);
            return value;
        }
        return number();
    }

    /**
     * Digits with an optional '.' part and an optional exponent, so the text that
     * String.valueOf(double) writes back into the field (e.g. "1.0E7") evaluates again.
     */
    private double number()
    {
        skipSpaces();
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
            pos++;
        if (pos > start && pos < text.length() && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e')) {
            pos++;
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
                pos++;
            while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                pos++;
        }
        if (pos == start) {
            if (pos >= text.length())
                throw new IllegalArgumentException("Incomplete expression: " + text);
            throw unexpected();
        }
        try {
            return Double.parseDouble(text.substring(start, pos));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid number: " + text.substring(start, pos));
        }
    }

    private boolean accept(char c)
    {
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpaces()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private IllegalArgumentException unexpected()
    {
        return new IllegalArgumentException("Unexpected '" + text.charAt(pos) + "' in: " + text);
    }
}
