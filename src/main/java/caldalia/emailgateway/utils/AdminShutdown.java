/*
 * Command-line admin client that sends SHUTDOWN instead of LIST to the gateway's admin address,
 * reusing AdminList's connect, send and print steps, and prints any error to standard error.
 */
package caldalia.emailgateway.utils;

import caldalia.emailgateway.EmailGateway;

public class AdminShutdown extends AdminList {

    public AdminShutdown() {
        cmd = "SHUTDOWN".getBytes();
    }

    //-----------------------------------------------------------Public Methods

	public static void main(String[] args) {
		try {
			EmailGateway config = EmailGateway.getEmailGatewayInstance();

            AdminShutdown client = new AdminShutdown();

            client.execute(config.getAdminSap());
		} catch (Exception e) {
            System.err.println(e.getMessage());
		}
	}

}
