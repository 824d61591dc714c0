/*
 * Command-line admin client: connects to the admin address taken from EmailGateway, writes one
 * command, LIST unless a subclass sets cmd, and prints everything the server sends until it closes
 * the connection. Subclasses change only the cmd bytes in their constructors. Errors are printed
 * to standard error instead of being thrown.
 */
package caldalia.emailgateway.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import caldalia.emailgateway.EmailGateway;
import caldalia.emailgateway.ServiceAccessPoint;
import caldalia.emailgateway.ServiceAccessPointException;

public class AdminList {

	public AdminList() {

	}

	//---------------------------------------------------------------Attributes

	protected byte[] cmd = "LIST".getBytes();
    
	//-----------------------------------------------------------Public Methods

	public void execute(String srv) {

		try {

			// srv holds the admin address and port as one string; a parse failure is reported by
			// the ServiceAccessPointException catch below.
			ServiceAccessPoint sap = new ServiceAccessPoint(srv);

			Socket socket = new Socket(sap.address, sap.port);

			OutputStream request  = socket.getOutputStream();

			InputStream  response = socket.getInputStream();

            // The command is sent with no line terminator; the loop below then reads until the
            // server closes its side.
            request.write(cmd);

			byte[] buffer = new byte[BUFFER_SIZE];
			int    nofBytes  = 0;
			try {
				while ((nofBytes = response.read(buffer, 0, BUFFER_SIZE)) != -1) {
					// println adds a line break after every chunk read, not only where the reply
					// itself has line ends.
					System.out.println(new String(buffer, 0, nofBytes));
				}
			} catch (IOException ex) {
				System.err.println(ex.getMessage());
			}
			// Reached after end of stream and after a read error alike, since the inner catch
			// handles read failures.
			socket.close();

		} catch (ServiceAccessPointException ex) {
			System.err.println(ex.getMessage());
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

    //---------------------------------------------------------------Attributes

	public static final int BUFFER_SIZE = 4096;
	
    //-----------------------------------------------------------Public Methods

	public static void main(String[] args) {
		try {
			EmailGateway config = EmailGateway.getEmailGatewayInstance();

            AdminList client = new AdminList();

            client.execute(config.getAdminSap());
		} catch (Exception e) {
            System.err.println(e.getMessage());
		}
	}

}
