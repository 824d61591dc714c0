/*
 * Carries the rejected address in its message, after "Malformed service access point: ".
 */
package caldalia.emailgateway;

/**
 * Thrown for a service address that is not "host:port".
 */
public class ServiceAccessPointException extends Exception {

	public ServiceAccessPointException(String sap) {
		super(new StringBuffer("Malformed service access point: ").append(sap).toString());
	}
}
