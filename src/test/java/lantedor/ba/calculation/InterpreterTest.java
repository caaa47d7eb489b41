/*
 * Checks that Interpreter.eval handles spaces, brackets, unary minus and left-to-right subtraction
 * (10 - 4 - 3 = 3), and that it throws an exception with a non-empty message for empty,
 * incomplete, unbalanced or non-numeric text and for division by zero.
 */
package lantedor.ba.calculation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class InterpreterTest {

    @Test
    public void evaluatesFieldArithmetic()
    {
        assertEquals(25.0, Interpreter.eval("5*5"), 0);
        assertEquals(-2.5, Interpreter.eval(" 2.5 * (4 + -6) / 2 "), 1e-12);
        assertEquals(3.0, Interpreter.eval("10 - 4 - 3"), 0);
    }

    @Test
    public void refusesTextThatIsNoExpression()
    {
        for (String text : new String[] { "", "5*", "(2+3", "2a", "1/0" }) {
            try {
                Interpreter.eval(text);
                fail("no exception for '" + text + "'");
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().length() > 0);
            }
        }
    }
}
