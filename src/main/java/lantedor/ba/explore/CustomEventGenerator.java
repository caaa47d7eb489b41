package lantedor.ba.explore;

import java.util.ArrayList;

/**
 * Keeps the registered listeners and notifies them, in the order they were added, when Go() is
 * called.
 */
public class CustomEventGenerator {

	private ArrayList<CustomListener> listeners = new ArrayList<CustomListener>();

	public void AddCustomListener(CustomListener listener) {
		listeners.add(listener);
	}

	protected void Go() {
		for (CustomListener listener : listeners)
			listener.CustomEventOccurred(new CustomEvent(this));
	}
}
