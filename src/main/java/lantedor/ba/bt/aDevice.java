/*
 * Sends text commands to a device over a pair of input/output streams and collects replies, binary
 * spectrum frames and file-upload results, reporting each through callbacks on a new background
 * thread. Every exchange holds connectionLock for its whole write-then-read, so commands from
 * different threads don't interleave. Pending input is drained before each command so old bytes
 * aren't taken as the reply. Text replies end at ';'. timeOutIndex counts reads that ran out of
 * time; the seventh such read in a row without a reset throws "TimeOut". A failed Send disconnects
 * the device.
 */
package lantedor.ba.bt;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import lantedor.ba.AssManager;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.common.MyInpStream;
import lantedor.ba.common.MyOutStream;
import lantedor.ba.common.Time;

public class aDevice extends SvanDevice implements ISvanDevice {
	/**
	 * Size of the spectrum receive buffer and of each chunk read by read(int).
	 */
	protected final int maxSize = 32*1024;
	MyInpStream inpStream;
	MyOutStream outStream;
	
	/**
	 * Monitor held by every exchange, by WaitForReady and by Disconnect, so a disconnect waits for
	 * the current exchange to finish.
	 */
	Boolean connectionLock=new Boolean(true);
	
	int timeOutIndex=0;
	private int timeOutCounter=0;

	public aDevice(AssManager manager) {
		super(manager);
	}

	/**
	 * Called once per poll; only a poll past the deadline counts, so one timed-out read adds one.
	 * A seventh count before resetControltimeOut throws.
	 */
	void controlTimeOut(boolean controlValue)throws Exception{
		if(controlValue==false){
	
			timeOutIndex++;
			if(timeOutIndex>6){
				throw new Exception("TimeOut");
			}			
		}
	}
	void resetControltimeOut(){
		timeOutIndex=0;
	}	
	/**
	 * Polls until timeOut ms pass or the buffer is full, and returns the byte count. A full buffer
	 * ends the loop by setting elapsed to timeOut.
	 */
	private int read(byte[] buffer,int timeOut) throws Exception{
		long st=Time.GetTime();
		long elapsed=0;
		int res=0;
		while(elapsed< timeOut){
			if(inpStream.available()>0){
				int av=inpStream.available();
				res+=inpStream.read(buffer, res, av);
			}
			elapsed=Time.GetTime()-st;
			boolean b=elapsed< timeOut;
			controlTimeOut(b);
			if(res==buffer.length){
				elapsed=timeOut;
			}
		}
		resetControltimeOut();
		return res;
	}
	/**
	 * Like read(buffer,timeOut), but returns once at least length2Read bytes have arrived.
	 */
	private int read(byte[] buffer,int timeOut,int length2Read) throws Exception{
		long st=Time.GetTime();
		long elapsed=0;
		int res=0;
		while(elapsed< timeOut){
			if(inpStream.available()>0){
				int av=inpStream.available();
				res+=inpStream.read(buffer, res, av);
			}
			elapsed=Time.GetTime()-st;
			if(res>=length2Read){
				resetControltimeOut();
				return res;
			}
			boolean b=elapsed< timeOut;
			controlTimeOut(b);
		}
		resetControltimeOut();
		return res;
	}
	private void WriteMessage(byte[] bytes) throws IOException {
		synchronized (connectionLock){
			write(bytes);
		}
	}
	private int ReadBuffer(byte[] buffer)
	{
		int bread=-1;
		synchronized (connectionLock) {
			bread=inpStream.read(buffer);
		}
		return bread;
	}	
  /**
   * Discards whatever input is already waiting, then writes the request and reads the reply, all
   * under the lock.
   */
  private int WriteAndRead(byte[] request,byte[] response,int timeOut) throws Exception{
  	synchronized (connectionLock){
  		int a=inpStream.available();
  		if(a!=0){
  			byte[] b=new byte[a];
  			a=inpStream.read(b);
  		}
  		write(request);
  		return read(response,timeOut);
 		
  	}
  }
  /**
   * Returns the first chunk that arrives, decoding each byte as its own String. On timeout it
   * returns "" without resetting the counter, so empty reads in a row build up toward the
   * "TimeOut" exception.
   */
  private String read(int timeOut) throws Exception{
  	long st=Time.GetTime();
  	byte[] bytes=new byte[maxSize];
  	String result="";
  	long elapsed=0;
		while(elapsed<timeOut){
			if(inpStream.available()>0){
				int readed=inpStream.read(bytes);
				for(int i=0;i<readed;i++){
					result+= new String(new byte[]{bytes[i]});
				}
				resetControltimeOut();
				return result;
			}
	  	elapsed=Time.GetTime()-st;
	  	boolean b=elapsed<timeOut;
	  	controlTimeOut(b);
		}
		return "";
  }
  /**
   * Drains the input in chunks of at most 1024 bytes and resets the timeout count.
   */
  private void clearInput(){
  	byte[] buffer=new byte[1024];
 		while(inpStream.available()>0){
			if(inpStream.available()>0){
				int l=inpStream.available();
				if(l>1024){
					l=1024;
				}
		  	inpStream.read(buffer, 0, l);
			}
  	}
 		resetControltimeOut();
  }
	/**
	 * Returns as soon as the bytes read so far contain ';'. That early return skips
	 * resetControltimeOut.
	 */
	private int readToEnd(byte[] buffer,int timeOut) throws Exception{
		long st=Time.GetTime();
		long elapsed=0;
		int res=0;
		while(elapsed< timeOut){
			if(inpStream.available()>0){
				int av=inpStream.available();
				res+=inpStream.read(buffer, res, av);
			}
			elapsed=Time.GetTime()-st;

			boolean b=elapsed< timeOut;
			controlTimeOut(b);
			String stx=new String(Arrays.copyOf(buffer, res));
			if(stx.contains(";")){
				return res;
			}
		}
		resetControltimeOut();
		return res;
	}
  @Override
  public void Send(final String s, IStringResult r) {
  	// Uses a 2000 ms reply timeout.
  	Send(s,r,2000);
  }
  @Override
  public void Send(final String str, final IStringResult r,final int timeOut) {
  	new Thread(){
  		@Override
  		public void run() {
  			super.run();
  			try{
  				// Counts Sends in progress; it is cleared once a reply arrives.
  				timeOutCounter++;
  				aManager.AddToLog("["+curentConnectionName+"]Write: "+str);
  				Log.i("CHL"+"   Write ["+curentConnectionName+"]", str);
  				long st=Time.GetTime();

  				String tmpRes=WriteAndReadToEnd(str.getBytes(),timeOut);
  				long elapsed=Time.GetTime()-st;  				
  				aManager.AddToLog("["+curentConnectionName+"]Read: "+tmpRes+ " in "+elapsed);
  				Log.i("CHL"+"    Read ["+curentConnectionName+"]", tmpRes+ " in "+elapsed);
					timeOutCounter=0;
					// Any failure, timeouts included, gives the callback the message as a warning
					// plus an empty result, then disconnects with the error flag set.
					if(r==null){return;}
					r.Loaded(tmpRes);
  			}catch(Exception ex){
  				aManager.Exception(this, ex);
  				if(r!=null){
  					r.Warning(ex.getMessage());
  					r.Loaded("");
  				}
  				Disconnect(true);
  			}
  		}
  		@Override
  		public String toString() {
  			return "ChlAndroidConnection.Send";
  		}			
  	}.start();
	}	
  private int WriteAndRead(byte[] request,byte[] response,int timeOut,int length2Read) throws Exception{
  	synchronized (connectionLock){
  		int a=inpStream.available();
  		if(a!=0){
  			byte[] b=new byte[a];
  			a=inpStream.read(b);
  		}
  		write(request);
  		return read(response,timeOut,length2Read);
  	}
  }
  /**
   * Drains waiting input twice, writes, then adds one-second reads until a ';' appears after index
   * 0 or timeOut ms pass. A ';' at index 0 doesn't end the loop. The last read(1000) can run up to
   * about a second past timeOut.
   */
  private String WriteAndReadToEnd(byte[] request,int timeOut) throws Exception{
  	String res="";
  	synchronized (connectionLock){
  		int a=inpStream.available();
  		if(a!=0){
  			byte[] b=new byte[a];
  			a=inpStream.read(b);
  		}
  		a=inpStream.available();
  		if(a!=0){
  			byte[] b=new byte[a];
  			a=inpStream.read(b);
  		}  		
  		write(request);
  		boolean end=false;
  		res="";

  		long st=Time.GetTime();
  		while(end==false){
  			res+=read(1000);
  			if(res.indexOf(";")>0){
  				end=true;
  			}
	  		long elapsed=Time.GetTime()-st;
  			if(elapsed>timeOut){
  				end=true;
  			}
  		}
  	}
		return res;
 		
  }
  private void write(byte[] bytes)throws IOException{
  	outStream.write(bytes, 0	, bytes.length);
  }
 @Override
public void SendForSpectrum(final String s,final DoubleArray r,final IStringResult res,final int timeOut) {
  	new Thread(){
  		@Override
  		public void run() {
  			super.run();
  			try{
  				aManager.AddToLog("["+curentConnectionName+"]Write: "+s);
  				Log.i("CHL"+"   Write ["+curentConnectionName+"]", s);
  				long st=Time.GetTime();
  				readSpect(s,r,timeOut);
  				res.Loaded(String.valueOf(r.Size));
  				long elapsed=Time.GetTime()-st;  				
  				aManager.AddToLog("["+curentConnectionName+"]Read: "+r.Size+ " (BINARRY) in "+elapsed);
  				Log.i("CHL"+"    Read ["+curentConnectionName+"]", r.Size+ " (BINARRY) in "+elapsed);
  			}catch(Exception ex){
  				aManager.Exception(this, ex);
  				res.Loaded("");
  			}
  		}
  		@Override
  		public String toString() {
  			return "AndroidDevice.SendForSpectrum";
  		}			
  	}.start();
	}
 @Override
public void SendForSpectrum(final String s,final DoubleArray r,final IStringResult res) {
	 	new Thread(){
	 		@Override
	 		public void run() {
	 			super.run();
	 			try{
	 				aManager.AddToLog("["+curentConnectionName+"]Write: "+s);
	 				Log.i("CHL"+"   Write ["+curentConnectionName+"]", s);
	 				long st=Time.GetTime();
	 				readSpect(s,r,500);
	 				res.Loaded(String.valueOf(r.Size));
	 				long elapsed=Time.GetTime()-st;  				
	 				aManager.AddToLog("["+curentConnectionName+"]Read: "+r.Size+ " (BINARRY) in "+elapsed);
	 				Log.i("CHL"+"    Read ["+curentConnectionName+"]", r.Size+ " (BINARRY) in "+elapsed);
	 			}catch(Exception ex){
	 				aManager.Exception(this, ex);
	 				res.Loaded("");
	 			}
	 		}
	 		@Override
	 		public String toString() {
	 			return "AndroidDevice.SendForSpectrum";
	 		}			
	 	}.start();
	}  
  

 
 /**
  * Frame layout: bytes 4–5 hold a little-endian byte count, and samples follow from byte 6 as
  * 16-bit little-endian values in hundredths. If nothing is read, res is left unchanged.
  */
 private void readSpect(String s,DoubleArray res,int timeOut) throws Exception{
	 	int bsize=maxSize;
		byte[] bytes=new byte[bsize];

		int count=bsize;
		resetControltimeOut();
	  int read=WriteAndRead(s.getBytes(), bytes,timeOut);
	  if(read==0){
	  	return;
	  }
		count=(bytes[4] & 0xFF) + ((bytes[5] & 0xFF) * 256);
		
		count=count/2;
		// Caps the count by the bytes actually received and by the target array. Example: count
		// bytes 0x10,0x00 give 16 bytes, so 8 samples, but with read=20 only (20-6)/2=7 fit.
		int available=Math.max(0,(Math.min(read,bytes.length)-6)/2);
		count=Math.min(count,available);
		count=Math.min(count,res.Array.length);
		int x[]=new int[count];
		res.Size=count;
		for(int i=0;i<count;i++){
			int idx=i*2+4;
			x[i]=bytes[idx+2] & 0xFF;
			// The high byte is signed, so 0x9C,0xFF gives 156-256=-100, which is -1.00. 0x34,0x12
			// gives 4660, which is 46.60.
			x[i]+=   bytes[idx+3]*256;
			res.Array[i]=((double)x[i])/100;
		}
 }
 @Override
 public void WaitForReady() {
 	// Takes the lock and returns at once, so it only blocks while another exchange holds the lock.
 	synchronized (connectionLock) {
			return;
		}
 }
  @Override
	public void Send(final File f,final IStringResult r){
 	 // When CanUseStipa() is false, the upload is cancelled and r is never called.
 	 if(CanUseStipa()==false){
 	 	aManager.AddToLog("CANCELED SENDING FILE");
 	 	return;
 	 }
 	 new Thread(){
 		 @Override
 			public void run() {
 				super.run();
 				try{
 					aManager.AddToLog("SEND FILE:"+f.getName());

 					// Reads the whole file into memory, sized by available().
 					FileInputStream fis = new FileInputStream(f);
 					int len;
 					final byte[] fbuffer;
 					int readed;
 					try{
 						len=fis.available();
 						fbuffer=new byte[len];
 						readed=fis.read(fbuffer,0,len);
 					}finally{
 						fis.close();
 					}
 					if(readed!=len){
 							aManager.ShowMessage("The entire file was not loaded");
 					}
 					// Sends the "#D,e" command and waits up to 3000 ms for its reply before
 					// starting the write.
 					final String uploadCommand="#D,e,"+f.getName()+";";
 					WriteAndReadToEnd(uploadCommand.getBytes(),3000);
 					// Only the declared length is rounded up: 71 bytes are announced as 72, 71
 					// bytes of data are sent, and two zero bytes follow.
 					if(readed % 2 != 0)
 					{
 						readed++;  //even if odd
 					}
 					final String dtemp="#D,w,"+f.getName()+","+readed+";";
 					synchronized (connectionLock){
 						write(dtemp.getBytes());
 						int idx=0;
 						byte[] buffer=new byte[Math.min(32, len)];
 						Log.d("CHL: SendFile", "send"+len);
 						aManager.AddToLog("SEND FILE: ["+len+"] bytes");
 						// Sends in 32-byte chunks and shrinks the last one to what is left. For 70
 						// bytes that is 32, 32, 6. An empty file sends no chunks.
 						while(idx< len){
 							// When the manager is closing, the upload stops without notifying r.
 							if(aManager.IsClosing()){
 								return;
 							}
 							System.arraycopy(fbuffer, idx, buffer, 0, buffer.length);
 							write(buffer);
 							idx+=buffer.length;
 							if(len < idx+buffer.length)
 							{
 								buffer = new byte[len - idx];  //the remaining chars
 							}
 							if(UseSleepForUlouad()){
 							   sleep(15);
 							}
 						}
 						byte b[]=new byte[]{0};
 						for(int i=0;i<2;i++){
 							write(b);
 						}
 						aManager.AddToLog("SEND FILE: send all.");
 						// Waits one second, then collects the reply until ';' or 5 s. Only an
 						// exact "#D,w;" counts as success.
 						sleep(1000);
 						boolean end=false;
 						String res="";
 						long st=Time.GetTime();
 						while(end==false){
 							res+=read(3000);
 							if(res.indexOf(";")>0){
 								end=true;
 							}
 				  		long elapsed=Time.GetTime()-st;
 			  			if(elapsed>5*1000){
 			  				end=true;
 			  			}
 						}
 						
 						Log.d("CHL: SendFile",res);
 				    
 						if(res.compareTo("#D,w;")==0){
 							r.Loaded(""+Labels.FileHasBeenUploaded+" "+f.getName());
	    				aManager.AddToLog(""+Labels.FileHasBeenUploaded+" "+f.getName());
 						}else{
	 						r.Loaded(""+Labels.UploadingFileFailed+" "+f.getName()+ "  :"+res);
		    				aManager.AddToLog(""+Labels.UploadingFileFailed+" "+f.getName()+"  :"+res);
	 					}
 						aManager.StopWaiting();
 					}				
 				}catch(Exception ex){
 					aManager.Exception(this, ex);
 					r.Warning(ex.getMessage());
 				}
 			}
 			@Override
 			public String toString() {
 				return "ChlBLConnection.Send";
 			}			
 		}.start();
	
 }
 
 @Override
public void Disconnect() {
	  Disconnect(false);
}
/**
 * Closes and nulls both streams under the lock, stops the comm manager and notifies it with
 * itError. Exceptions are only logged.
 */
public void Disconnect(boolean itError){
	 try{
		synchronized (connectionLock){
		if(this.inpStream!=null){		
  		this.inpStream.close();
  		this.inpStream=null; 
		}
 		if(this.outStream!=null){	
 			this.outStream.close();
 			this.outStream=null;
 		}
		}
		GetCommManager().Stop();
		Log.i("CHL","Disconnect: "+curentConnectionName);
		aManager.Disconnected(curentConnectionName,itError);
 	}catch(Exception ex){
 			Log.e("Disconnect", String.valueOf(ex.getMessage()));
 	}
}
@Override
public boolean IsLBLE() {
	return false;
}
}
