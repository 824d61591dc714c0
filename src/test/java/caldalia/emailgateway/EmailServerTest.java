/*
 * Tests the gateway end to end. configure starts an echoing service on a free loopback port,
 * writes a properties file naming the relays "smtp" and "down", and points emailgateway.config at
 * it. Each test runs EmailServer.main on its own thread, connects clients, sends admin commands
 * through the admin tools and checks that main returns. The sessions vector is filled by the
 * service's accept thread and cleared for each test. Each test must stop its gateway, because the
 * next one binds the same ports.
 */
package caldalia.emailgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import caldalia.emailgateway.utils.AdminGraceful;
import caldalia.emailgateway.utils.AdminList;
import caldalia.emailgateway.utils.AdminShutdown;

/**
 * Runs EmailServer's own start against a mail service of the test's own on loopback, which echoes
 * every byte of each session it accepts.
 */
public class EmailServerTest {

	static int clientPort;
	static int downClientPort;
	static String adminSap;
	static Vector sessions = new Vector();
	static Vector held = new Vector();

	@BeforeClass
	public static void configure() throws Exception {
		// Port 0 lets the system choose a port. The accept thread and its echo threads end only on
		// an exception and are never joined.
		final ServerSocket service = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					while (true) {
						final Socket s = service.accept();
						sessions.add(s);
						new Thread() {
							public void run() {
								try {
									InputStream in = s.getInputStream();
									OutputStream out = s.getOutputStream();
									int b;
									// Echoes byte by byte until the far end closes, so whatever a
									// client writes comes back through the relay.
									while ((b = in.read()) != -1)
										out.write(b);
								} catch (Exception e) {
								}
							}
						}.start();
					}
				} catch (Exception e) {
				}
			}
		}.start();
		clientPort = freePort();
		downClientPort = freePort();
		adminSap = "localhost:" + freePort();
		File config = File.createTempFile("emailgateway", ".properties");
		config.deleteOnExit();
		FileWriter w = new FileWriter(config);
		// The relay "down" forwards to a port where nothing listens.
		w.write("admin=" + adminSap + "\nrelays=smtp,down\nsmtp.client=localhost:" + clientPort
			+ "\nsmtp.server=localhost:" + service.getLocalPort() + "\ndown.client=localhost:"
			+ downClientPort + "\ndown.server=localhost:" + freePort() + "\n");
		w.close();
		// The held sockets are released only here, just before the gateway binds their ports;
		// until then freePort cannot return one twice.
		for (int i = 0; i < held.size(); i++)
			((ServerSocket) held.get(i)).close();
		// This must be set before the first getEmailGatewayInstance, which loads the file once for
		// the whole run.
		System.setProperty("emailgateway.config", config.getPath());
	}

	/** A port free now, held until configure() has them all, so no two are the same. */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		held.add(s);
		return s.getLocalPort();
	}

	/** Starts the gateway as its user does, and returns the thread running its main. */
	static Thread startGateway() {
		// Clearing here makes index 0 this test's first client session.
		sessions.clear();
		Thread gateway = new Thread() {
			public void run() {
				EmailServer.main(new String[0]);
			}
		};
		gateway.start();
		return gateway;
	}

	/**
	 * n clients of the relay, connected once it listens and one after the other, each with its
	 * session at the service open; their reads time out rather than hang.
	 */
	static Socket[] clients(int n) throws Exception {
		Socket[] clients = new Socket[n];
		// tries counts refused connects over all clients: the 50th refusal is rethrown, so the
		// relay has about five seconds (50 × 100 ms) to start listening.
		for (int i = 0, tries = 0; i < n; ) {
			try {
				clients[i] = new Socket("localhost", clientPort);
			} catch (ConnectException e) {
				if (++tries == 50)
					throw e;
				Thread.sleep(100);
				continue;
			}
			clients[i].setSoTimeout(5000);
			// The echo shows this client's session reached the service before the next client
			// connects, so sessions stays in client order.
			assertEcho(clients[i++], "HELO\r\n");
		}
		return clients;
	}

	static void assertEcho(Socket s, String text) throws Exception {
		s.getOutputStream().write(text.getBytes());
		byte[] buffer = new byte[text.length()];
		for (int n = 0; n < buffer.length; )
			n += s.getInputStream().read(buffer, n, buffer.length - n);
		assertEquals(text, new String(buffer));
	}

	/** Runs an admin tool against the gateway and returns what it prints. */
	static String admin(AdminList tool) {
		// Captures standard output, where the tool prints the reply, and restores it even if the
		// tool throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			tool.execute(adminSap);
		} finally {
			System.setOut(stdout);
		}
		return printed.toString();
	}

	static void assertEnds(Thread gateway) throws Exception {
		// join waits at most ten seconds; a gateway still running then fails the test.
		gateway.join(10000);
		assertFalse(gateway.isAlive());
	}

	//-------------------------------------------------------------------------

	@Test
	public void relaysEachClientToItsOwnSession() throws Exception {
		Thread gateway = startGateway();
		Socket[] clients = clients(2);
		assertEquals(2, sessions.size());

		// The service ends the first session: its client sees the end, the other goes on.
		((Socket) sessions.get(0)).close();
		// -1 shows the relay ended this client's connection once the service closed its session.
		assertEquals(-1, clients[0].getInputStream().read());
		assertEcho(clients[1], "NOOP\r\n");
		admin(new AdminShutdown());
		assertEnds(gateway);
	}

	@Test
	public void listShowsEachOpenConnection() throws Exception {
		Thread gateway = startGateway();
		clients(2);
		String printed = admin(new AdminList());
		assertTrue(printed, printed.contains("CONN 0: smtp/127.0.0.1\r\n"));
		assertTrue(printed, printed.contains("CONN 1: smtp/127.0.0.1\r\n"));
		assertFalse(printed, printed.contains("CONN 2"));
		admin(new AdminShutdown());
		assertEnds(gateway);
	}

	@Test
	public void gracefulStopsAcceptingAndEndsWithTheLastConnection() throws Exception {
		Thread gateway = startGateway();
		Socket[] clients = clients(2);
		assertTrue(admin(new AdminGraceful()).startsWith("GRACEFUL"));

		// Past the relay's one-second accept timeout: no new client, the open ones go on.
		Thread.sleep(1500);
		try {
			new Socket("localhost", clientPort);
			fail("connected after GRACEFUL");
		} catch (ConnectException e) {
		}
		assertEcho(clients[0], "NOOP\r\n");
		assertEcho(clients[1], "NOOP\r\n");
		// After GRACEFUL, serve waits for every relay to deregister, and with both clients open it
		// has not ended.
		assertTrue(gateway.isAlive());
		clients[0].close();
		clients[1].close();
		assertEnds(gateway);
	}

	@Test
	public void connectionsEndedByAnErrorAreClosedAndLetTheGatewayStop() throws Exception {
		Thread gateway = startGateway();
		Socket reset = clients(1)[0];
		// A linger of 0 makes close send a TCP reset instead of a normal end, so the relay's side
		// fails with an error.
		reset.setSoLinger(true, 0);
		reset.close();
		// The "down" relay accepts this client but its server port has no listener; the client
		// must see end of stream within the five-second timeout.
		Socket refused = new Socket("localhost", downClientPort);
		refused.setSoTimeout(5000);
		assertEquals(-1, refused.getInputStream().read());
		// The gateway must still end after GRACEFUL, so neither failed connection may keep it
		// running.
		admin(new AdminGraceful());
		assertEnds(gateway);
	}

	@Test
	public void shutdownClosesEveryConnection() throws Exception {
		Thread gateway = startGateway();
		Socket[] clients = clients(3);
		assertTrue(admin(new AdminShutdown()).startsWith("SHUTDOWN"));
		for (int i = 0; i < clients.length; i++)
			assertEquals(-1, clients[i].getInputStream().read());
		assertEnds(gateway);
	}
}
