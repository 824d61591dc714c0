package caldalia.emailgateway;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs EmailServer's own start against a mail service of the test's own on loopback, which echoes
 * every byte of each session it accepts.
 */
public class EmailServerTest {

	static int clientPort;
	static String adminSap;
	static Vector sessions = new Vector();

	@BeforeClass
	public static void configure() throws Exception {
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
		adminSap = "localhost:" + freePort();
		File config = File.createTempFile("emailgateway", ".properties");
		config.deleteOnExit();
		FileWriter w = new FileWriter(config);
		w.write("admin=" + adminSap + "\nrelays=smtp\nsmtp.client=localhost:" + clientPort
			+ "\nsmtp.server=localhost:" + service.getLocalPort() + "\n");
		w.close();
		System.setProperty("emailgateway.config", config.getPath());
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/** Starts the gateway as its user does, and returns the thread running its main. */
	static Thread startGateway() {
		sessions.clear();
		Thread gateway = new Thread() {
			public void run() {
				EmailServer.main(new String[0]);
			}
		};
		gateway.start();
		return gateway;
	}

	/** A client of the relay, once it listens; its reads time out rather than hang. */
	static Socket connect() throws Exception {
		for (int i = 0; ; i++) {
			try {
				Socket s = new Socket("localhost", clientPort);
				s.setSoTimeout(5000);
				return s;
			} catch (java.net.ConnectException e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	static void assertEcho(Socket s, String text) throws Exception {
		s.getOutputStream().write(text.getBytes());
		byte[] buffer = new byte[text.length()];
		for (int n = 0; n < buffer.length; )
			n += s.getInputStream().read(buffer, n, buffer.length - n);
		assertEquals(text, new String(buffer));
	}

	//-------------------------------------------------------------------------

	@Test
	public void relaysEachClientToItsOwnSession() throws Exception {
		startGateway();
		Socket a = connect();
		assertEcho(a, "HELO a\r\n");
		Socket b = connect();
		assertEcho(b, "HELO b\r\n");
		assertEquals(2, sessions.size());

		// The service ends a's session: a sees the end, b goes on.
		((Socket) sessions.get(0)).close();
		assertEquals(-1, a.getInputStream().read());
		assertEcho(b, "NOOP\r\n");
	}
}
