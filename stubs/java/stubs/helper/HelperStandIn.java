/*
 * Stand-in for the helper programs the console launches with "java -jar": the mail service
 * (E3mail.jar), the SMS modem service (sms.jar) and the search service (soy.jar), which cannot be
 * had here. One jar is built and copied under the three names; the name of the jar it runs from
 * picks the role. It listens on its stop port on 127.0.0.1, prints the start marker the console
 * watches for, and on a "stop" line answers "stop <name> success", prints the stop marker and
 * exits. If the port is taken it prints the failure marker and exits.
 */
package stubs.helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class HelperStandIn {

	/** jar name, stop port, reply name, start marker, failure marker, stop marker */
	private static final String[][] ROLES = {
		{ "E3mail.jar", "11224", "e3mail", "Mail Server started", "Mail Server startfailed", "Mail Server Stop succeed" },
		{ "sms.jar", "11226", "sms", "Sms Server started", "Sms Server startfailed", "Sms Server Stop succeed" },
		{ "soy.jar", "11227", "soy", "Soy Server started", "Soy Server Failed", "Soy stopped" } };

	public static void main(String[] args) throws Exception {
		String jar = new File(HelperStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.getName();
		String[] role = null;
		for (String[] r : ROLES) {
			if (r[0].equalsIgnoreCase(jar)) {
				role = r;
			}
		}
		if (role == null) {
			System.err.println("run as E3mail.jar, sms.jar or soy.jar, not " + jar);
			System.exit(2);
		}
		ServerSocket server;
		try {
			server = new ServerSocket(Integer.parseInt(role[1]), 5, InetAddress.getByName("127.0.0.1"));
		} catch (Exception e) {
			System.out.println(role[4] + ": port " + role[1] + " " + e.getMessage());
			System.exit(1);
			return;
		}
		System.out.println(role[3]);
		while (true) {
			Socket socket = server.accept();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					if (line.trim().equals("stop")) {
						Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
						out.write("stop " + role[2] + " success\n");
						out.flush();
						System.out.println(role[5]);
						socket.close();
						System.exit(0);
					}
				}
			} finally {
				socket.close();
			}
		}
	}
}
