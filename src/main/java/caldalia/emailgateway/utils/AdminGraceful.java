/*
 * Command-line admin client that sends GRACEFUL instead of LIST to the gateway's admin address,
 * reusing AdminList's connect, send and print steps, and prints any error to standard error.
 */
package caldalia.emailgateway.utils;

import caldalia.emailgateway.EmailGateway;

public class AdminGraceful extends AdminList {

    public AdminGraceful() {
        cmd = "GRACEFUL".getBytes();
    }
    
    //-----------------------------------------------------------Public Methods

	public static void main(String[] args) {
		try {
			EmailGateway config = EmailGateway.getEmailGatewayInstance();

            AdminGraceful client = new AdminGraceful();

            client.execute(config.getAdminSap());
		} catch (Exception e) {
            System.err.println(e.getMessage());
		}
	}

}
