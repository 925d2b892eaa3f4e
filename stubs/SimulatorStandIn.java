// A plain stand-in for the flight simulator's TCP command server, so that TCPTestClient has
// something to connect to. No flight physics: the model stays where the arguments put it.
// Run: java stubs/SimulatorStandIn.java PORT [HEIGHT] [THROTTLE] [BANK_DEGREES]
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SimulatorStandIn {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		float height = args.length > 1 ? Float.parseFloat(args[1]) : 0f;
		float[] sticks = {0f, 0f, args.length > 2 ? Float.parseFloat(args[2]) : 0f, 0f, 0f, 0f};
		double bank = Math.toRadians(args.length > 3 ? Double.parseDouble(args[3]) : 0.0);
		float cos = (float)Math.cos(bank), sin = (float)Math.sin(bank);
		float[] matrix = {1, 0, 0, 0, 0, cos, -sin, height, 0, sin, cos, 0, 0, 0, 0, 1};
		long start = System.nanoTime(), previous = start;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Simulator stand-in listening on localhost:" + port);
			while (true) {
				try (Socket socket = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
					String line;
					while ((line = in.readLine()) != null) {
						System.out.println(line);
						String cmd = line.trim();
						String[] words = cmd.split("\\s+");
						if (cmd.equals("getTelemetry-2")) {
							long now = System.nanoTime();
							StringBuilder reply = new StringBuilder().append((now - start) / 1e9f);
							for (float m : matrix) reply.append(' ').append(m);
							reply.append(" 0 0 0 ").append((now - previous) / 1e9f).append(" 0 0 0 0 0 0");
							for (float s : sticks) reply.append(' ').append(s);
							previous = now;
							out.println(reply);
						} else if (words[0].equals("setControls-2") && words.length == 7) {
							try {
								float[] set = new float[6];
								for (int i = 0; i < 6; i++) set[i] = Float.parseFloat(words[i + 1]);
								sticks = set;
								out.println("ok");
							} catch (NumberFormatException e) {
								out.println("error: setControls-2 takes six numbers");
							}
						} else if (cmd.equals("requestControl-2") || cmd.equals("releaseControl-2")) {
							out.println("ok");
						} else {
							out.println("error: unknown command: " + line);
						}
					}
				} catch (IOException e) {
					System.out.println("client dropped: " + e.getMessage());
				}
			}
		}
	}
}
