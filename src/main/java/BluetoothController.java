/*
 * Static Bluetooth bridge for a Haxe/NME game. init turns the adapter on, registers a receiver
 * that fills a name-to-address map from discovery, and starts a scan; sendUserToHaxe is polled for
 * the growing name list. A link is opened either as client with connect(name) or as server with
 * startListener. Both paths store the shared static socket and streams, then call readStart, whose
 * thread keeps the latest received text for getCommand. send writes through that same stream, and
 * closeConnect tears everything down and switches the adapter off. init must run first, since it
 * sets the adapter and creates userMap.
 */
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.haxe.nme.GameActivity;
import org.haxe.nme.HaxeObject;

class BluetoothController extends GameActivity
{
	
    //UUID сервиса 
    public static final UUID MY_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
    /**
     * Counts tries within one connect call chain and is reset to 0 on success or after the last
     * failure.
     */
    public static int connectAttempts = 0; 
    
    public static BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Receives "reciveConnect" when a listener accepts a peer and "reciveMessage" after each
     * successful send.
     */
    public static HaxeObject callback = null;
    
    /**
     * The single active connection shared by the client and server paths; opening a new one closes
     * the old one.
     */
    public static BluetoothSocket socket = null; 
    public static BluetoothSocket socketForConnect = null; 
    public static BluetoothServerSocket mmServerSocket = null;
    
    //формируем исходящий поток данных для порта, рабочий поток для передачи и приема данных 
    public static OutputStream outputStream;
    public static InputStream inputStream;
	/**
	 * Both hold the last chunk read; each read overwrites command, so a poller that is too slow
	 * sees only the newest chunk.
	 */
	public static String message = null;
	/**
	 * userMap size at the last rebuild of nameArray; a rebuild happens only when the size differs.
	 */
	public static int userArrayLength = 0;
	public static Thread listenThread = null;
	public static Thread waitSocketThread = null;
	public static String command = null;	
	
	
	public static Set<String> nameSet;
	public static String name;
	public static String address;

	/**
	 * LinkedHashMap keeps discovery order; a second device with the same name replaces the stored
	 * address, so only the last one found is kept.
	 */
	public static Map<String, String> userMap;
    public static  String[] nameArray = new String[0];
    /**
     * Names accumulate here without duplicates and are never removed until init resets the list.
     */
    public static ArrayList<String> nameArrayList = new  ArrayList<String> ();
	
	public static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		   public void onReceive(Context context, Intent intent) {
		        String action = intent.getAction();
		       	        
		        if (BluetoothDevice.ACTION_FOUND.equals(action)) {		             		       	        	
	                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);	                
	                try {
	                	name = device.getName();
	                	address = device.getAddress();
	                	userMap.put(name, address);	                	
	                } 
	                catch (Exception e) {
	                		// Any failure while reading or storing a found device only shows a
	                		// toast, and that device is skipped.
	                		Toast.makeText(GameActivity.getContext(), "bad device", Toast.LENGTH_SHORT).show();
	                }
		        }
		    }
		};
	
	
	/**
	 * Restarts discovery if it has stopped. Example: the map grows from 2 to 3 entries, so the new
	 * name is appended and a 3-element array is built; if the size is unchanged, the same array
	 * object is returned.
	 */
	public static String[] sendUserToHaxe()
	{
		if (mBluetoothAdapter.isDiscovering() == false)
			{
				mBluetoothAdapter.startDiscovery();
			}
		
		if (userArrayLength != userMap.size())
		{
			userArrayLength = userMap.size();
			nameSet = userMap.keySet();
			for (String name : nameSet) 
		 	{
				if (nameArrayList.contains(name) == false)
				{
					nameArrayList.add(name);
				}
		 	}
			
			nameArray = new String[nameArrayList.size()];
			
			int i = 0;
		    for (String name: nameArrayList) {
		    	nameArray[i++] = name;
		    }   
		    
		}
		return nameArray ;
	}		  
	  
	
	public static void init (final HaxeObject cb)
	{
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
     	if (!mBluetoothAdapter.isEnabled()) 
     	{
     		mBluetoothAdapter.enable();
     		// Busy-waits, blocking the calling thread until the adapter reports enabled.
     		while (mBluetoothAdapter.isEnabled() == false) {;}
     	}
     	
  		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);        
  		GameActivity.getContext().registerReceiver(mReceiver, filter); 
  		
		callback = cb;
		mmServerSocket = null;
		// Resets all discovery state from any earlier session; the scan starts only after this, so
		// new results land in the fresh map.
		userMap = new LinkedHashMap<String, String>();
		nameSet = new HashSet<String>();
		nameArray = new String[0];
		nameArrayList = new ArrayList<String> ();
		userArrayLength = 0;
				       	     	
  		scanDevice();		
	}		
	
	public static void setDiscover ()
	{
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Asks the user for 300 seconds of discoverability only when the device isn't already
		// connectable and discoverable; launch failures are ignored.
		if(mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
		{
			try {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			GameActivity.getInstance().startActivity(discoverableIntent);
			} catch (Exception e){};
		}
	}
			
	public static void scanDevice()
	{
		Toast.makeText(GameActivity.getContext(), "scan device begin", Toast.LENGTH_SHORT).show();
		// A running scan is cancelled first so that a fresh one starts.
		if(mBluetoothAdapter.isDiscovering())
			mBluetoothAdapter.cancelDiscovery();			    	
	    mBluetoothAdapter.startDiscovery();    
	}
	
	
	public static boolean connect(String deviceName)
	{
		// Trace: the first call sets this to 1, and retries raise it to 2, 3 and 4; a fourth
		// IOException resets it to 0 and returns false.
		connectAttempts ++;
		boolean connected = false;
		
		// deviceName must be a key of userMap, i.e. a name returned by sendUserToHaxe().
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(userMap.get(deviceName));
		
       try {           
        if (socket != null) {
            socket.close();
            socket = null;
        	}           
        
       	socket = device.createRfcommSocketToServiceRecord(MY_UUID);
       	
       	// Discovery is stopped before connecting because an active scan slows the connection.
       	if(mBluetoothAdapter.isDiscovering())
       		mBluetoothAdapter.cancelDiscovery();
			socket.connect(); 
        	
			// If getting the streams fails, the method returns false without a retry and leaves
			// connectAttempts unchanged.
			try {
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();
				readStart();
				connected = true;	
				connectAttempts = 0;
			} catch (Exception e) {
			} 
		} catch (IOException e) {
				// retry up to four attempts in total
				if(connectAttempts < 4)
				{
					return connect(deviceName);
				}
				else {							
					connectAttempts = 0;
					return false;
				}				
			}  
       return connected;
	}
	
	
	public static void startListener()
	{
		// Drops the previous waiting thread so that only one accept loop is referenced.
		if (waitSocketThread != null)
		{
			waitSocketThread.interrupt();
			waitSocketThread = null;
		}
		
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();		
     	if (!mAdapter.isEnabled()) 
     	{
     		mAdapter.enable();
     		while (mAdapter.isEnabled() == false) {;}
     	}
     	
     	Toast.makeText(GameActivity.getContext(), "start listener", Toast.LENGTH_LONG).show();
		try {
			// Listens under the same UUID that connect uses, so the two sides find each other; any
			// existing socket is closed.
			mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord("bluetooth", MY_UUID);
            if (socket != null) {
                socket.close();
                socket = null;
            	}
		} catch (IOException e1) {
			Toast.makeText(GameActivity.getContext(), "connect error " , Toast.LENGTH_LONG).show();
			return;
		};
		
		
		waitSocketThread = new Thread(new Runnable ()
		{
			@Override
			public void run()
			{				
				socket = null;
				while (socket == null) {
					try{
						// Blocks until a peer connects.
						socket = mmServerSocket.accept();
				    }
				    catch(IOException e)
				    {		    	
				    	// This runs on a background thread, so the toast is posted to the UI
				    	// thread before the thread ends.
				    	GameActivity.getInstance().runOnUiThread(new Runnable() {
				    		public void run() {
				    			Toast.makeText(GameActivity.getContext(), "connect error " , Toast.LENGTH_LONG).show();
				    		}
				    	});
				    	return;
				    }
					if (socket != null)
					{
						try
						{
							if(mBluetoothAdapter.isDiscovering())
								mBluetoothAdapter.cancelDiscovery();				
							outputStream = socket.getOutputStream();
							inputStream = socket.getInputStream();
							// Haxe is told before reading starts; the server socket is then
							// closed, so each startListener call accepts a single peer.
							callback.call0("reciveConnect");
							readStart();						
							mmServerSocket.close();
						}
					catch (Exception e) { e.printStackTrace(); };
				    }
				}	
		}
		});
		waitSocketThread.start();		
	}		

	/**
	 * Closes the streams, the reader thread and the socket, then unregisters the receiver,
	 * ignoring an error if it isn't registered. It then disables the adapter and busy-waits until
	 * it is off. An IOException from any close skips all later steps.
	 */
	public static void closeConnect ()
	{
        try {
            if (outputStream != null) {
            	outputStream.close();
            	outputStream = null;
            }
            if (inputStream != null) {
            	inputStream.close();
            	inputStream = null;
            }
 
   
            
            if (listenThread != null) {
            	listenThread.interrupt();
            	listenThread = null;
            }
            
            if (socket != null) {
                socket.close();
                socket = null;
            	}
        	try {
        		getContext().unregisterReceiver(mReceiver);
       		} catch (Exception e) {}
        	
            
            if(mBluetoothAdapter.isEnabled())
                {
                	mBluetoothAdapter.disable();
                	Toast.makeText(GameActivity.getContext(), "bluetooth disconnected", Toast.LENGTH_LONG).show();
                	while(mBluetoothAdapter.isEnabled())
                	{
                		;
                	}
                }           
        } catch (IOException e) {
           
            e.printStackTrace();
        }	
	}
	
	
	static public boolean send (String string)
	{
		// Encodes with the platform default charset, while the reader decodes as UTF-8.
		byte[] msgBuffer = string.getBytes();
	    try {
	    	outputStream.write(msgBuffer, 0, msgBuffer.length);
	    	outputStream.flush();
	    	// Echoes the sent text to Haxe; false is returned only when writing or flushing throws
	    	// IOException.
	    	callback.call1("reciveMessage", string);
	    } catch (IOException e) {	return false;	 };
	    
	return true;	
	}	
	
	public static String getCommand()
	{
		// Null until the first read, and not cleared after a call, so the same text keeps being
		// returned.
		return command;
	}

	
	/**
	 * Replaces any earlier reader thread. The loop polls available() without sleeping, so it spins
	 * while no data is waiting.
	 */
	public static void readStart()
	{				
		if (listenThread != null) {
			listenThread.interrupt();
			listenThread = null;
		}
		
		listenThread = new Thread(new Runnable()
		{
 
			@Override
			public void run() {
				
				int bytes = 0;

				// stop once the thread is interrupted by readStart() or closeConnect(), or reading fails
				while (!Thread.currentThread().isInterrupted()) {
					try {
						bytes = inputStream.available();

						if (bytes > 0) {
							byte[] buffer = new byte[bytes];
							bytes = inputStream.read(buffer, 0, bytes);

							if (bytes > 0) {
								// Example: 5 bytes are available but read returns 3, so only those
								// 3 bytes are copied and decoded.
								byte[] bytetmp = new byte[bytes];
								for (int i = 0; i < bytes; i++)
									bytetmp[i] = buffer[i];
								message = new String(bytetmp, "UTF-8");
								
								command = message;
							}
						}

					} catch (Exception e) {
						break;
					}
				}
			}
		});

		// run reader
		listenThread.start();	
	}

}
