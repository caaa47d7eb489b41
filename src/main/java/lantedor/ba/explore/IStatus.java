/*
 * Receiver for error messages; SetStartPath reports caught exceptions through it.
 */
package lantedor.ba.explore;

public interface IStatus {
	public void SetErrorMessage(String message);
}
