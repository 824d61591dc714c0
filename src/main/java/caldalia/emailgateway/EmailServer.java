/*
 * Runs the gateway: serve binds the admin address, then start creates one TcpRelay per configured
 * relay, then the admin loop answers one command per connection. It keeps going until a stop has
 * been asked and the relays vector is empty. Each relay is given this server, and registerRelay
 * and deregisterRelay change that same vector. Because the admin socket binds first, a taken admin
 * port ends serve before any relay starts.
 */
package caldalia.emailgateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;
import java.util.logging.Logger;

import caldalia.emailgateway.tcprelay.TcpRelay;
import caldalia.framework.logging.CaldaliaLogger;

/**
 * The gateway: starts one TcpRelay per configured relay, keeps those that are running and answers
 * the admin commands LIST, GRACEFUL and SHUTDOWN on the admin address.
 */
public class EmailServer {

	//---------------------------------------------------------------Attributes

	Vector relays = new Vector();

	Logger logger = CaldaliaLogger.getLogger("emailgateway");

	// Set by GRACEFUL or SHUTDOWN: the admin port closes once every relay has deregistered.
	boolean stopping = false;

	private static final int BUFFER_SIZE = 4096;

	//-----------------------------------------------------------Public Methods

	public void registerRelay(TcpRelay relay) {
		relays.add(relay);
	}

	public void deregisterRelay(TcpRelay relay) {
		relays.remove(relay);
	}

	//-------------------------------------------------------------------------

	public void start(EmailGateway config) throws ServiceAccessPointException {
		// All addresses are read before any relay starts, so a malformed one starts none.
		Vector names = config.getRelays();
		Vector created = new Vector();
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.get(i);
			TcpRelay relay = new TcpRelay(new ServiceAccessPoint(config.getClientSap(name)),
				new ServiceAccessPoint(config.getServerSap(name)), this);
			relay.setName(name);
			created.add(relay);
		}
		for (int i = 0; i < created.size(); i++)
			((TcpRelay) created.get(i)).start();
	}

	//-------------------------------------------------------------------------

	public void serve(EmailGateway config) throws IOException, ServiceAccessPointException {
		ServiceAccessPoint admin = new ServiceAccessPoint(config.getAdminSap());
		// Backlog 50, bound only to the parsed host, so with "localhost" only loopback clients can
		// reach the admin port.
		ServerSocket adminSocket = new ServerSocket(admin.port, 50, InetAddress.getByName(admin.address));
		// Accept returns every second, so the end of the last relay is seen.
		adminSocket.setSoTimeout(1000);
		start(config);
		// Before any stop, an empty vector does not end the loop; after a stop, the loop runs
		// until the last relay is removed.
		while (!stopping || relays.size() > 0) {
			try {
				// The socket is closed after one answer, even when answering failed with an
				// IOException.
				Socket socket = adminSocket.accept();
				try {
					answer(socket.getInputStream(), socket.getOutputStream());
				} catch (IOException e) {
					logger.severe(new StringBuffer("admin: ").append(e.getMessage()).toString());
				}
				socket.close();
			} catch (SocketTimeoutException e) {
			}
		}
		adminSocket.close();
	}

	//-------------------------------------------------------------------------

	void answer(InputStream in, OutputStream out) throws IOException {
		// The tools send the bare command with no line end, so one read holds it.
		byte[] buffer = new byte[BUFFER_SIZE];
		// At end of stream read gives -1, and max turns that into an empty command, answered as
		// "UNKNOWN COMMAND: ".
		String cmd = new String(buffer, 0, Math.max(in.read(buffer), 0)).trim();
		// A copy, as relays deregister while it is walked.
		Object[] running = relays.toArray();
		// reply stays null only for LIST, whose lines are written by each relay.
		String reply = null;
		if (cmd.equals("LIST")) {
			for (int i = 0; i < running.length; i++)
				((TcpRelay) running[i]).list(out);
		} else if (cmd.equals("GRACEFUL")) {
			for (int i = 0; i < running.length; i++)
				((TcpRelay) running[i]).graceful();
			// serve checks this flag only after the current connection is answered and closed.
			stopping = true;
			reply = "GRACEFUL: no new connections, stopping once the open ones end";
		} else if (cmd.equals("SHUTDOWN")) {
			for (int i = 0; i < running.length; i++)
				((TcpRelay) running[i]).shutdown();
			stopping = true;
			reply = "SHUTDOWN: connections closed, stopping";
		} else {
			reply = new StringBuffer("UNKNOWN COMMAND: ").append(cmd).toString();
		}
		if (reply != null)
			out.write(new StringBuffer(reply).append("\r\n").toString().getBytes());
	}

	//-------------------------------------------------------------------------

	public static void main(String[] args) {
		try {
			// Any failure, such as a malformed address or a taken admin port, prints only its
			// message to standard error, and main returns.
			new EmailServer().serve(EmailGateway.getEmailGatewayInstance());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}
}
