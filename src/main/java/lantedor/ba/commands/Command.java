/*
 * Holds one queued device request: the order text, an optional array that makes the manager use
 * SendForSpectrum, the result callback and the send timeout.
 */
package lantedor.ba.commands;

import lantedor.ba.bt.ISvanDevice;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IStringResult;

/**
 * This class wraps the custom command (order + result).
 * 
 */
public class Command {

	public Command(ISvanDevice device, String order, DoubleArray array, IStringResult iResult, int timeOut) {
		this.timeOut = timeOut;
		this.device = device;
		this.order = order;
		this.array = array;
		this.iResult = iResult;
	}
	
	int timeOut;
	ISvanDevice device;
	String order;
	DoubleArray array;
	IStringResult iResult;
}
