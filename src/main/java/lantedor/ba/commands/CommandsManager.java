package lantedor.ba.commands;

import android.util.Log;

import lantedor.ba.AssManager;
import lantedor.ba.bt.ISvanDevice;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.common.SynchronizedLinkedList;
import lantedor.ba.common.Time;

/**
 * This class manages the queue of commands, sending them and receiving the answers.
 * 
 */
public class CommandsManager extends Thread{
	
	private SynchronizedLinkedList<Command> commandsList; //message queue
	private AssManager aManager; //main class
	private final int tickTime = 300; //clock rate
	private volatile boolean isRun=true;
	/**
	 * True while a sent command waits for Warning or Loaded; no further command is taken until one
	 * of them, or the watchdog, clears it.
	 */
	private volatile Boolean reading = false;
	/**
	 * Time of the last non-empty answer, or of the last tick with nothing queued or awaited.
	 */
	private long watchDog=Time.GetTime();
	private String currentConnectionName;
	private String currentCommand;
	private String currentResult;
	
	public CommandsManager(AssManager a)
	{
		aManager = a;
		commandsList = new SynchronizedLinkedList<Command>();
	}
	
	public void Stop()
	{
		isRun=false;
	}
	
	/**
	 * Adds a message to the top of the queue.
	 * 
	 * @param device which uses the message.
	 * @param order content of message.
	 * @param result value to the answer.
	 * @param timeOut time to send commands.
	 */
	public void AddCommandFirst(ISvanDevice device, String order, IStringResult result, int timeOut)
	{
		// Goes ahead of every queued command, but not ahead of one already in flight.
		commandsList.addFirst(new Command(device, order,null,  result,timeOut));
	}
	
	/**
	 * Adds a message to the end of the queue.
	 * 
	 * @param device device which uses the message.
	 * @param order content of message.
	 * @param result value to the response.
	 * @param timeOut time to send commands.
	 */
	public void AddCommand(ISvanDevice device, String order, IStringResult result, int timeOut)
	{
		commandsList.add(new Command(device, order, null, result,timeOut));
	}
	
	/**
	 * Adds a message to the end of the queue.
	 * 
 	 * @param device device which uses the message.
	 * @param order content of message.
	 * @param array array passed with the spectrum request.
	 * @param result value to the response.
	 * @param timeOut time to send commands.
	 */
	public void AddCommand(ISvanDevice device, String order, DoubleArray array , IStringResult result, int timeOut)
	{
		commandsList.add(new Command(device, order, array, result,timeOut));
	}
	
	@Override
	public void run() {
		super.run();
			// Stop() takes effect at the next tick, within about 300 ms.
			while(!aManager.IsClosing() )
			{
			try
			{
				if(!isRun) 
					return;

				Command ccR;
				if((reading  == false) && (commandsList.size()>0))
				{
					ccR = commandsList.removeFirst();
					// A command with a null device is dequeued and dropped, and its iResult is
					// never called.
					if(ccR.device != null)
					{
						final Command command = ccR; 
						ccR.device.WaitForReady();
						
							reading = true;
							if(ccR.array == null){
								// Kept so the watchdog can log and disconnect the connection of
								// the last command sent.
								currentConnectionName = ccR.device.GetCurentConnectionName();
								currentCommand = ccR.order;
								ccR.device.Send(ccR.order, new IStringResult() {

									@Override
									public void Warning(String w) {
										if(command.iResult!=null)
											command.iResult.Warning(w);
										reading = false;
									}

									@Override
									public void Loaded(String result) {
										currentResult = result;									
										reading = false;
										if(command.iResult!=null)
											command.iResult.Loaded(result);
										// Only a non-empty answer counts as a sign of life for the
										// watchdog.
										if(result.length()>0) watchDog=Time.GetTime();
									}
								}, ccR.timeOut);
							}
							else{
								currentConnectionName = ccR.device.GetCurentConnectionName();
								currentCommand = ccR.order;
								// No timeout is passed here, so timeOut has no effect for spectrum
								// commands.
								ccR.device.SendForSpectrum(ccR.order,ccR.array, new IStringResult() {

									@Override
									public void Warning(String w) {
										if(command.iResult!=null)
											command.iResult.Warning(w);
										reading = false;
									}

									@Override
									public void Loaded(String result) {
										currentResult = result;
										if(command.iResult!=null)
											command.iResult.Loaded(result);
										reading = false;
										if(result.length()>0) watchDog=Time.GetTime();
									}
								});
							}						
						
					}
				}
				// Nothing queued and nothing awaited: the device is not silent, only not asked.
				else if(reading == false) watchDog=Time.GetTime();
				
				// 90000 ms is 90 s without a non-empty answer to the commands sent. watchDog is not
				// reset here, so this repeats for each command sent until an answer arrives.
				if(Time.GetTime() - watchDog > 90000)
				{
					aManager.AddToLog(Labels.TimeOut+"  :"+currentCommand+"["+currentConnectionName+"]");
					reading = false;
					aManager.Disconnect(currentConnectionName);
				}
				
				sleep(tickTime);
			}
			catch(Exception e)
			{
				Log.e("CommandsManager",String.valueOf(e.getMessage()),e);
			}
			}
	}
}
