/*
 * Event object that carries only its source and is passed to CustomListener implementations.
 */
package lantedor.ba.explore;

import java.util.EventObject;

public class CustomEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public CustomEvent(Object source) {
		super(source);
	}
}
