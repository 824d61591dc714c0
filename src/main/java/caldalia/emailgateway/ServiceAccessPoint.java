/*
 * Splits "host:port" at the last colon, so the host may itself contain colons: "localhost:2525"
 * gives "localhost" and 2525. A missing colon or a non-numeric port throws
 * ServiceAccessPointException.
 */
package caldalia.emailgateway;

/**
 * A service address given as "host:port".
 */
public class ServiceAccessPoint {

	//---------------------------------------------------------------Attributes

	public String address;
	public int port;

	//------------------------------------------------------------- Constructor

	public ServiceAccessPoint(String sap) throws ServiceAccessPointException {
		int colon = sap.lastIndexOf(':');
		if (colon < 0)
			throw new ServiceAccessPointException(sap);
		address = sap.substring(0, colon);
		try {
			port = Integer.parseInt(sap.substring(colon + 1));
		} catch (NumberFormatException e) {
			throw new ServiceAccessPointException(sap);
		}
	}
}
