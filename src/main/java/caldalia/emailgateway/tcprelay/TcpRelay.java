/*
 * Listens on the client port and, for each accepted socket, starts a Connection that relays it to
 * the server address, keeping live connections in a shared Vector. A one-second accept timeout
 * lets the loop recheck the volatile looping flag, which graceful() and shutdown() clear from
 * other threads. After the loop ends, the listener is closed and run() polls once per second until
 * each Connection has removed itself through remove(). Then it deregisters from the EmailServer.
 * graceful() lets open connections end on their own; shutdown() closes them first.
 */
package caldalia.emailgateway.tcprelay;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import caldalia.emailgateway.EmailServer;
import caldalia.emailgateway.ServiceAccessPoint;
import caldalia.framework.logging.CaldaliaLogger;

public class TcpRelay extends Thread {

	//---------------------------------------------------------------Attributes
    
    EmailServer emailServer;
	/**
	 * Each Vector call locks the list itself; list() takes the same lock explicitly to enumerate
	 * it.
	 */
	Vector connections;

    ServiceAccessPoint client;
    ServiceAccessPoint server;
    
    Logger logger;
    
    /**
     * Written by admin threads through graceful() or shutdown() and read by the accept loop, so it
     * must be volatile.
     */
    volatile boolean looping = true;
    
	//------------------------------------------------------------- Constructor

	public TcpRelay(ServiceAccessPoint client, ServiceAccessPoint server, EmailServer emailServer) {

		connections = new Vector();

		this.client = client;
		this.server = server;
        this.emailServer = emailServer;
        
        logger = CaldaliaLogger.getLogger("emailgateway");
	}

    //----------------------------------------------------------- Public Methods

	public void run() {

        try {

    		ServerSocket listenerSocket = new ServerSocket(client.port);
    		// accept() blocks at most 1000 ms, then throws SocketTimeoutException, so looping is
    		// rechecked at least once a second.
    		listenerSocket.setSoTimeout(1000);

            logger.severe(new StringBuffer(this.getName()).append(": ready at ").
                append(client.port).toString());
            
            // Registration happens only after the listener has bound its port.
            emailServer.registerRelay(this);
    
    		while (looping) {
    			try {
    				Socket newSocket = listenerSocket.accept();
    
    				Connection conn = new Connection(newSocket, server, this);
    				// The connection is added before start(). Otherwise it could close and remove
    				// itself before being added, leaving a stale entry that the wait loop below
    				// would never see drop.
    				connections.add(conn);
    				// The name is the relay's thread name followed by the client address, and it
    				// starts every log line of that connection.
    				conn.setName(new StringBuffer(this.getName()).
                        append(newSocket.getInetAddress().toString()).toString());
    				conn.start();
    
    			} catch (SocketTimeoutException e) {

    			}
    		}

    		// No new clients are accepted after this, but existing connections keep relaying.
    		listenerSocket.close();

    		// Wait until last connection is closed
    		while (connections.size()>0) {
    			try {
    				logger.severe(new StringBuffer(this.getName()).append(": still ").
                        append(connections.size()).toString());
    				Thread.sleep(1000);
    			} catch (InterruptedException e) {
    			}
    		}

        } catch (IOException e) {
            logger.severe(new StringBuffer(this.getName()).append(": ").append(e.getMessage()).toString());

        }

        // Reached both after a normal stop and after an IOException, such as failing to bind the
        // port.
        emailServer.deregisterRelay(this);

        logger.severe(new StringBuffer(this.getName()).append(": stopping TcpRelay").toString());
    }

    //-------------------------------------------------------------------------
    
	public void shutdown() {
        // Closes each connection and joins it before the accept loop is told to stop. It walks a
        // copy, as close() removes each from the list, and holds no lock while it joins, as a
        // relay ending its connection needs the list's lock to remove it.
		Enumeration e = ((Vector) connections.clone()).elements();
		while (e.hasMoreElements()) {
			Connection c = (Connection) e.nextElement();
			// close() only closes streams and sockets; join() then waits until the Connection's
			// run() returns, which happens once both of its relays end.
			c.close();
			try {
				c.join();
			} catch (InterruptedException ie) {
			}
		}
		looping = false;
	}

    //-------------------------------------------------------------------------
    
	public void graceful() {
		// Stops accepting new clients only; run() then waits for the open connections to end by
		// themselves.
		looping = false;
	}

    //-------------------------------------------------------------------------
    
	public void remove(Connection c) {
        if (logger.isLoggable(Level.FINEST))
            logger.finest(new StringBuffer(c.getName()).append("removing").toString());
		// Removing an absent element changes nothing, so a second close() of the same connection
		// leaves the list as it is.
		connections.remove(c);
	}

    //-------------------------------------------------------------------------
    
	public void list(OutputStream os) {
		StringBuffer sb = new StringBuffer();
        // Holding the lock keeps remove() calls from altering the list mid-listing; they wait
        // until the listing is written.
        synchronized(connections) {
    		try {
    			Enumeration e = connections.elements();
                int i=0;
                
    			while (e.hasMoreElements()) {
    				Connection c = (Connection) e.nextElement();
   		    		// Writes one line per connection, numbered from 0 in list order, such as "CONN
   		    		// 0: " followed by its name and CRLF.
   		    		os.write(new StringBuffer("CONN ").
                            append(i).append(": ").append(c.getName()).append("\r\n").toString().getBytes());
                    i++;
                }
            } catch (IOException e) {
            	// A failed write ends the listing; the remaining connections are not written.
            	logger.severe(e.getMessage());
            }
        }
	}
}
