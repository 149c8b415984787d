package com.fenraro.webscorerforandroid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Wraps the default Bluetooth adapter for one RFCOMM link. One side listens with accept(), the
 * other calls connectTo(). Either way a ConnectedThread is created and announced to the handler.
 * Callbacks arrive as Handler messages with the BTM_MSG_* codes below.
 */
public class BluetoothManager
{
	private static final String SERVICE_NAME = "Fenraro.Android";
	
	/**
	 * Both the listening side and the connecting side use this UUID, so the two devices only find
	 * each other when it matches.
	 */
	private static final String SERVICE_RECORD_UUID = "8C5EFCD2-04CA-4CA8-B29F-AAB6475420DC";
	
	/**
	 * For CONNECTED, obj is the ConnectedThread. For RECEIVED_DATA, arg1 is the byte count, arg2
	 * the stream offset and obj the buffer. For ERROR, obj is the exception's localized message.
	 */
	public static final int BTM_MSG_CONNECTED = 10001;
	public static final int BTM_MSG_RECEIVED_DATA = 10002;
	public static final int BTM_MSG_ERROR = 10100;
	
    private final BluetoothAdapter bluetoothAdapter;

    private Handler eventHandler;
    
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    
    private ConnectedThread connectedThread;
    
    /**
     * This is false on devices without Bluetooth. The constructor and the instance methods use the
     * adapter without a null check, so check this first.
     */
    public static boolean bluetoothAvailable()
    {
    	return BluetoothAdapter.getDefaultAdapter() != null;
    }
    
    public BluetoothManager()
    {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    
    public boolean isEnabled()
    {
    	return bluetoothAdapter.isEnabled();
    }
    
	public void startDiscovery()
	{
		bluetoothAdapter.startDiscovery();
    }

	/**
	 * Each call cancels a previous connectThread before replacing it.
	 */
	public void connectTo(BluetoothDevice device, Handler handler)
	{
    	eventHandler = handler;
    	if (connectThread != null)
    		connectThread.cancel();
    	connectThread = new ConnectThread(device, handler);
    	connectThread.setName("BTConnectThread");
    	connectThread.setDaemon(true);
    	connectThread.start();
    }

	/**
	 * acceptThread is never reset to null here, so only the first call starts listening. Later
	 * calls, and their handlers, are ignored even after that listener has ended.
	 */
	public void accept(Handler handler)
	{
		// only one
		if (acceptThread == null) {
    		eventHandler = handler;
    		acceptThread = new AcceptThread(handler);
    		acceptThread.setName("BTAcceptThread");
    		acceptThread.setDaemon(true);
    		acceptThread.start();
		}
    }

	/**
	 * Only valid once a CONNECTED message has arrived, because connectedThread is set only then.
	 * The write's success flag is not passed back.
	 */
	public void sendData(byte[] data, int offset, int count)
	{
		connectedThread.write(data, offset, count);
	}

	/**
	 * Unlike close(), this flushes pending output before the socket is closed.
	 */
	public void done()
	{
		connectedThread.close();
	}
	
    public void close()
    {
    	if (connectThread != null)
    		connectThread.cancel();
    	
    	if (acceptThread != null)
    		acceptThread.cancel();
    	
    	if (connectedThread != null)
    		connectedThread.cancel();
    }
    
    private class ConnectThread extends Thread
    {
    	private final BluetoothSocket mmSocket;
    	
    	private final Handler handler;
    	
        public ConnectThread(BluetoothDevice device, Handler handler)
        {
        	this.handler = handler;

        	UUID MY_UUID = UUID.fromString(SERVICE_RECORD_UUID);
        	
        	BluetoothSocket tmp = null;
            try {
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
            }
            catch (IOException e) {
                handler.obtainMessage(BluetoothManager.BTM_MSG_ERROR, -1, -1, e.getLocalizedMessage()).sendToTarget();
            }
            mmSocket = tmp;
        }
        
        public void run()
        {
            // Cancel discovery first, because an ongoing inquiry slows the connect attempt.
            bluetoothAdapter.cancelDiscovery();
            
            if (mmSocket == null)
                return;
            
            try {
                // Blocks until the link is made or fails; cancel() closing the socket also ends it
                // with an exception.
                mmSocket.connect();
            }
            catch (IOException connectException) {
                try {
                    mmSocket.close();
                }
                catch (IOException closeException) {
                }
            	
            	// The socket is closed before reporting the failure. arg1 and arg2 are unused.
            	Message msg = handler.obtainMessage(BluetoothManager.BTM_MSG_ERROR, -1, -1, connectException.getLocalizedMessage());
            	msg.sendToTarget();
                return;
            }
            
            // We assume the other device has connected
            manageConnectedSocket(mmSocket);
        }
        
        public void cancel()
        {
            if (mmSocket == null)
                return;
            try {
                mmSocket.close();
            }
            catch (IOException ignored) {
            }
        }

        private void manageConnectedSocket(BluetoothSocket socket)
        {
        	connectedThread = new ConnectedThread(socket, handler);
    		connectedThread.setName("BTConnectedThread");
    		connectedThread.setDaemon(true);
    		
    		// notify UI
			Message msg = handler.obtainMessage(BluetoothManager.BTM_MSG_CONNECTED, -1, -1, connectedThread);
			msg.sendToTarget();

        	// start running in the background
			connectedThread.start();
        }
    }

    private class AcceptThread extends Thread
    {
    	private final BluetoothServerSocket mmServerSocket;
    	
    	private final Handler handler;
    	
        public AcceptThread(Handler handler)
        {
        	this.handler = handler;

        	// Use a temporary object that is later assigned to mmServerSocket,
            // because mmServerSocket is final
            BluetoothServerSocket tmp = null;
            try {
                //MY_UUID is the app's UUID string, also used by the client code
                UUID MY_UUID = UUID.fromString(SERVICE_RECORD_UUID);

                tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, MY_UUID);
            }
            catch (IOException e) {
                handler.obtainMessage(BluetoothManager.BTM_MSG_ERROR, -1, -1, e.getLocalizedMessage()).sendToTarget();
            }
            mmServerSocket = tmp;
        }

        public void run()
        {
            if (mmServerSocket == null)
                return;
            BluetoothSocket socket = null;
            // Keep listening until exception occurs or a socket is returned
            while (true) {
                try {
                    // Blocks. cancel() closes the server socket, which makes accept throw and ends
                    // the loop.
                    socket = mmServerSocket.accept();
                }
                catch (IOException ignored) {
                    break;
                }
                // If a connection was accepted
                if (socket != null) {
                    // Do work to manage the connection (in a separate thread)
                	manageConnectedSocket(socket);
                    try {
						// After the first peer is accepted, the server socket is closed, so only
						// one connection is served.
						mmServerSocket.close();
					}
                    catch (IOException ignored) {
					}
                    break;
                }
            }
        }

        /** Will cancel the listening socket, and cause the thread to finish */
        public void cancel()
        {
            if (mmServerSocket == null)
                return;
            try {
                mmServerSocket.close();
            }
            catch (IOException ignored) {
            }
        }
        
        private void manageConnectedSocket(BluetoothSocket socket)
        {
    		connectedThread = new ConnectedThread(socket, handler);
    		connectedThread.setName("BTConnectedThread");
    		connectedThread.setDaemon(true);
    		
			// notify UI
			Message msg = handler.obtainMessage(BluetoothManager.BTM_MSG_CONNECTED, -1, -1, connectedThread);
			msg.sendToTarget();

        	// start running in the background
			connectedThread.start();
        }
    }
    
    private class ConnectedThread extends Thread
    {
    	private final Handler handler;
         
    	private final BluetoothSocket mmSocket;
    	
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        
        public ConnectedThread(BluetoothSocket socket, Handler handler)
        {
        	this.mmSocket = socket;
        	this.handler = handler;

            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            }
            catch (IOException ignored) {
            }
            
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run()
        {
        	int from = 0;
        	
            // Keep listening to the InputStream until an exception occurs
            while (true) {
                try {
                    // A fresh buffer is used for every read because it is handed to the handler. A
                    // shared buffer would be overwritten by the next read before the handler
                    // processed it.
                    byte[] buffer = new byte[1024];
                    int bytes = mmInStream.read(buffer);
                    
                    // arg2 is where this chunk starts in the whole stream. For example, reads of
                    // 1024 and then 300 bytes are reported with offsets 0 and 1024.
                    handler.obtainMessage(BluetoothManager.BTM_MSG_RECEIVED_DATA, bytes, from, buffer).sendToTarget();
					from += bytes;
                }
                catch (IOException e) {
                    // Any IOException, including one caused by close() or cancel(), ends the
                    // reader.
                    break;
                }
            }
        }

        /**
         * Returns true only if the stream write completed without an IOException.
         */
        public boolean write(byte[] bytes, int offset, int count)
        {
        	boolean success = false;
        	
            try {
                mmOutStream.write(bytes, offset, count);
                
                success = true;
            }
            catch (IOException e) {
            }
            
            return success;
        }

        public void close()
        {
            try {
                mmOutStream.flush();
                mmOutStream.close();
                
                mmInStream.close();
                
            }
            catch (IOException e) {
            }
            finally {
                cancel();
            }
        }
        
        /** Will cancel an in-progress connection, and close the socket */
        public void cancel()
        {
            try {
                mmSocket.close();
            }
            catch (IOException ignored) {
            }
        }
    }

	public Handler getEventHandler()
	{
		return eventHandler;
	}

	public void setEventHandler(Handler eventHandler)
	{
		this.eventHandler = eventHandler;
	}
}
