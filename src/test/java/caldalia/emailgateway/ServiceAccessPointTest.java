/*
 * Checks that "localhost:2525" splits into host and port, and that an address with no colon and
 * one with a non-numeric port both throw, with the address quoted in the message.
 */
package caldalia.emailgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ServiceAccessPointTest {

	@Test
	public void parsesHostAndPortAndRefusesMalformedAddresses() throws Exception {
		ServiceAccessPoint sap = new ServiceAccessPoint("localhost:2525");
		assertEquals("localhost", sap.address);
		assertEquals(2525, sap.port);
		String[] bad = { "localhost", "localhost:smtp" };
		for (int i = 0; i < bad.length; i++) {
			try {
				new ServiceAccessPoint(bad[i]);
				fail(bad[i]);
			} catch (ServiceAccessPointException e) {
				assertEquals("Malformed service access point: " + bad[i], e.getMessage());
			}
		}
	}
}
