/*
 * Listener contract with a single callback that receives a CustomEvent whenever one is raised.
 */
package lantedor.ba.explore;

import java.util.EventListener;

public interface CustomListener extends EventListener {
	public void CustomEventOccurred(CustomEvent evt);
}
