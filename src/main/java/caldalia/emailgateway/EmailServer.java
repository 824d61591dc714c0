package caldalia.emailgateway;

import java.util.Vector;

import caldalia.emailgateway.tcprelay.TcpRelay;

/**
 * The gateway: starts one TcpRelay per configured relay and keeps those that are running.
 */
public class EmailServer {

	//---------------------------------------------------------------Attributes

	Vector relays = new Vector();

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

	public static void main(String[] args) {
		try {
			new EmailServer().start(EmailGateway.getEmailGatewayInstance());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}
}
