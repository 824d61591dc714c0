/*
 * Loads the gateway's settings once into a Properties table and answers each getter by key lookup.
 * The first getEmailGatewayInstance call reads the file, and later calls return the same object,
 * so later edits to the file are not seen. If the load throws, instance stays null and the next
 * call tries the file again.
 */
package caldalia.emailgateway;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The gateway's settings, read on first use from emailgateway.properties in the working directory
 * or from the file named by the system property emailgateway.config.
 */
public class EmailGateway {

	//---------------------------------------------------------------Attributes

	private static EmailGateway instance = null;

	Properties properties = new Properties();

	//------------------------------------------------------------- Constructor

	private EmailGateway() throws IOException {
		FileInputStream in = new FileInputStream(
			System.getProperty("emailgateway.config", "emailgateway.properties"));
		try {
			properties.load(in);
		} finally {
			in.close();
		}
	}

	//-----------------------------------------------------------Public Methods

	public static synchronized EmailGateway getEmailGatewayInstance() throws IOException {
		if (instance == null)
			instance = new EmailGateway();
		return instance;
	}

	public String getAdminSap() {
		return properties.getProperty("admin");
	}

	/** The relay names listed under "relays", separated by commas. */
	public Vector getRelays() {
		Vector relays = new Vector();
		// A missing "relays" key gives an empty list; commas and spaces both separate names, so
		// "smtp, down" gives two.
		StringTokenizer st = new StringTokenizer(properties.getProperty("relays", ""), ", ");
		while (st.hasMoreTokens())
			relays.add(st.nextToken());
		return relays;
	}

	public String getClientSap(String relay) {
		// The key is the relay name plus ".client"; a relay with no such key gives null.
		return properties.getProperty(relay + ".client");
	}

	public String getServerSap(String relay) {
		return properties.getProperty(relay + ".server");
	}
}
