/*
 * Forwards bytes both ways between one accepted client socket and a new socket it opens to the
 * configured server address. run() opens the server side, then starts two DataRelay threads, one
 * for each direction, and waits for both to end. The first relay to reach end of stream or an
 * error calls close(), which shuts every stream and socket and removes this connection from its
 * TcpRelay's list. The other relay's blocked read then fails on the closed stream. The streams are
 * kept in fields so that close() can reach them from whichever thread calls it.
 */
package caldalia.emailgateway.tcprelay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import caldalia.emailgateway.ServiceAccessPoint;
import caldalia.framework.logging.CaldaliaLogger;

/**
 * Runs as its own thread, started by TcpRelay after accept(). The name TcpRelay gives it begins
 * every log line.
 */
public class Connection extends Thread {

	//---------------------------------------------------------------Attributes

    TcpRelay watchdog;
    
    Logger logger = null;
	/**
	 * close() closes this socket with no null check; TcpRelay passes the socket returned by
	 * accept().
	 */
	Socket  clientSocket = null;
	ServiceAccessPoint serverAddress = null;
	/**
	 * Stays null if connecting to the server fails, which is why close() checks it.
	 */
	Socket  serverSocket = null;

	/**
	 * Null until run() fetches them; close() skips any that are still null.
	 */
	InputStream	 clientInput  = null;
	OutputStream clientOutput = null;

	InputStream	 serverInput  = null;
	OutputStream serverOutput = null;
	
	/**
	 * Set in run(); each relay holds this Connection so it can end the whole connection.
	 */
	DataRelay client2server = null;
	DataRelay server2client = null;
           
	/**
	 * Upper bound on a single read. For example, 10000 bytes arriving at once take at least three
	 * passes (4096, 4096, 1808), each written out before the next read.
	 */
	private static final int BUFFER_SIZE = 4096;
    
	//------------------------------------------------------------- Constructor
    
    public Connection(Socket socket, ServiceAccessPoint serverAddress, TcpRelay watchdog) {
    	clientSocket  = socket;
    	this.serverAddress = serverAddress;
        this.watchdog  = watchdog;
        logger = CaldaliaLogger.getLogger("emailgateway");
	}

    //------------------------------------------------------------- Public Methods

    public void run() {

        // The guard avoids building the message unless FINEST is enabled.
        if (logger.isLoggable(Level.FINEST))
            logger.finest(new StringBuffer(this.getName()).append(": connected from ").
                append(clientSocket.getInetAddress().toString()).toString());

		try {

			// The client streams are fetched before the server connect, so a failed connect still
			// finds them set when close() runs.
			clientInput  = clientSocket.getInputStream();
			clientOutput = clientSocket.getOutputStream();

			// The server connection is opened only after a client is accepted. If it fails, the
			// IOException goes to the catch below, which closes the connection.
			serverSocket = new Socket(serverAddress.address, serverAddress.port);
                                            
			serverInput  = serverSocket.getInputStream();
			serverOutput = serverSocket.getOutputStream();
			
            // Reads from the client and writes to the server.
            client2server = new DataRelay(clientInput, serverOutput, this);
            // Each direction gets its own thread because each read blocks until data arrives.
            client2server.start();

            server2client = new DataRelay(serverInput, clientOutput, this);
            server2client.start();

            try {
	            // run() returns only after both relays end; on this path close() is called by a
	            // relay, not here.
	            client2server.join();
	            server2client.join();
	        } catch (InterruptedException ex) {
	        }

        } catch (IOException ex) {

            // Only setup steps can throw to here, that is the stream lookups and the server
            // connect. Once the relays are running, their IOExceptions are handled inside
            // DataRelay.run().
            logger.severe(
                new StringBuffer(getName()).append(": Problem with the connection").toString());
            close();
		}

	}

    //------------------------------------------------------------- Public Methods

	public void close() {

		// Each stream and socket is closed in its own try, so one failure does not skip the
		// remaining closes. Those not opened yet are null and skipped.
		try {
			if (clientInput != null) clientInput.close();
		} catch (IOException ex1) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning(new StringBuffer(getName()).append(": Problem with closing the client input").toString());
		}
		try {
			if (clientOutput != null) clientOutput.close();
		} catch (IOException ex1) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning(new StringBuffer(getName()).append(": Problem with closing the client output").toString());
		}
		try {
			// Closing the socket also unblocks a relay still reading from it, whose read then
			// throws.
			clientSocket.close();
		} catch (IOException ex1) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning(new StringBuffer(getName()).append(": Problem with closing the client socket").toString());
		}

		try {
			if (serverInput != null) serverInput.close();
		} catch (IOException ex1) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning(new StringBuffer(getName()).append(": Problem with closing the server intput").toString());
		}
		try {
			if (serverOutput != null) serverOutput.close();
		} catch (IOException ex1) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning(new StringBuffer(getName()).append(": Problem with closing the server output").toString());
		}
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException ex1) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning(new StringBuffer(getName()).append(": Problem with closing the server socket").toString());
		}
		
		// Once removed from the list, this connection no longer keeps TcpRelay's wait loop and
		// list() output alive.
		watchdog.remove(this);
		
        if (logger.isLoggable(Level.INFO))
            logger.info(new StringBuffer(getName()).append(": closed").toString());
	}

    //-------------------------------------------------------------------------

	public void relayClient2Server(InputStream in, OutputStream out) {
		byte[] buffer = new byte[BUFFER_SIZE];
		int		nofBytes  = 0;
		try {
			while ((nofBytes = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
				out.write(buffer, 0, nofBytes);
			}
		} catch (IOException ex) {
		}
	}

    //---------------------------------------------------------------- DataRelay
    public static class DataRelay extends Thread {
    	
    	private InputStream	 in  = null;
    	private OutputStream out = null;
    	private byte[] buffer = null;
    	/**
    	 * Used only to tear down both directions when this one ends.
    	 */
    	private Connection	 connection = null;
        
         /**
          * Does not start the thread; Connection.run() calls start().
          */
         public DataRelay(InputStream in, OutputStream out, Connection conn) {
	    	this.in  = in;
	    	this.out = out;
	    	this.connection = conn;
    	}
    	
    	/**
    	 * End of stream, or an IOException such as a reset, closes the Connection. That also closes
    	 * the streams the opposite relay is using, whose own IOException then finds it closed.
    	 */
    	public void run() {
			// Each relay thread has its own buffer, so the two directions never share one.
			byte[] buffer = new byte[BUFFER_SIZE];
			int		nofBytes  = 0;
			try {
				while ((nofBytes = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
					out.write(buffer, 0, nofBytes);
				}
				// end of stream: tear down the whole connection
				connection.close();
			} catch (IOException ex) {
				// If the client socket is already closed, another close() caused this exception,
				// and the teardown is not repeated.
				if (!connection.clientSocket.isClosed())
					connection.close();
            }
    	}
    }
}
