/*
 * Callback taking either a loaded result string or a warning string.
 */
package lantedor.ba.common;

public interface IStringResult {
	void Loaded(String result);
	void Warning(String warning);
}
