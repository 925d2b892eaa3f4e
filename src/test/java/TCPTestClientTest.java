/*
 * Tests TCPTestClient and FlightData over loopback sockets, with a serve thread playing the
 * simulator and recording each line the client sends. telemetry builds the 33-number reply to
 * getTelemetry-2 that getFlightData parses, fields reads a FlightData back in that index order,
 * and fly chains parsing into flightControl. Printed output is captured by output, and the main
 * tests swap System.in to decide when a key seems pressed, restoring it afterwards.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.function.Function;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

class TCPTestClientTest {

	interface Action { void run() throws Exception; }

	/**
	 * The finally restores the saved stream even when the action throws, so a failing test cannot
	 * leave later output swallowed.
	 */
	static String output(Action action) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			action.run();
		} finally {
			System.setOut(saved);
		}
		return bytes.toString();
	}

	/** Identity rotation, height y, the given throttle, every other field 0. */
	static String telemetry(float y, float throttle) {
		// Index 0 is time, 1-16 the matrix row by row (m13 at index 8 carries y), 17-28 rates,
		// step time, speed, flags, model type, aileron and elevator, 29 the throttle, then rudder,
		// throttle hold and idle-up.
		return "0 1 0 0 0 0 1 0 " + y + " 0 0 1 0 0 0 0 1 0 0 0 0 0 0 0 0 0 0 0 0 " + throttle + " 0 0 0";
	}

	/** Serves one client, answering each line it receives until an answer is null; the lines land in received. */
	static Thread serve(ServerSocket server, List<String> received, Function<String, String> answer) {
		Thread thread = new Thread(() -> {
			try (Socket socket = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
				// Each line is recorded before it is answered, so a null answer still leaves that
				// line in received; the try then closes the socket, which the client sees as a
				// drop. IO errors end the thread silently.
				for (String line, reply; (line = in.readLine()) != null && received.add(line)
						&& (reply = answer.apply(line)) != null;) out.println(reply);
			} catch (IOException e) {}
		});
		thread.start();
		return thread;
	}

	@Test
	void mainWithWrongArgumentCountPrintsUsageAndConnectsToNothing() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			String port = "" + server.getLocalPort();
			assertTrue(output(() -> TCPTestClient.main(new String[] {"localhost", port, "x"})).contains("Usage: "));
			// Set after main returned: had main connected, the connection would wait in the
			// backlog and accept would succeed instead of timing out.
			server.setSoTimeout(300);
			assertThrows(SocketTimeoutException.class, server::accept);
		}
	}

	@Test
	void execCmdSendsALineAndReturnsTheReplyOnlyWhenConnected() throws Exception {
		TCPTestClient client = new TCPTestClient();
		List<String> received = new ArrayList<>();
		int port;
		try (ServerSocket server = new ServerSocket(0)) {
			port = server.getLocalPort();
			Thread thread = serve(server, received, line -> "reply to " + line);
			client.connect("localhost", port);
			assertEquals("reply to ping", client.execCmd("ping"));
			client.close();
			thread.join();
		}
		assertEquals(List.of("ping"), received);
		// The server is closed, so this connect is expected to fail and execCmd to return null
		// rather than throw.
		client.connect("localhost", port);
		assertFalse(client.connected);
		assertNull(client.execCmd("ping"));
	}

	static float[] fields(FlightData d) {
		Matrix4f m = d.modelToWorld;
		return new float[] {d.elapsedTime, m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13, m.m20, m.m21,
				m.m22, m.m23, m.m30, m.m31, m.m32, m.m33, d.rollAngleSpeed, d.yawAngleSpeed, d.pitchAngleSpeed,
				d.stepTime, d.speedVect.x, d.speedVect.y, d.speedVect.z, d.crashFlag, d.stopEngineFlag, d.modelType,
				d.ailStick, d.eleStick, d.trotStick, d.rudStick, d.trotHold, d.idleUp};
	}

	@Test
	void getFlightDataReadsEachFieldFromItsIndexWhateverTheSpacing() {
		StringJoiner single = new StringJoiner(" "), twice = new StringJoiner("  ");
		float[] expected = new float[33];
		for (int i = 0; i < 33; i++) {
			// Index 5 (m10) holds a non-number, and the expected 0 says such a field reads as zero
			// without shifting the fields after it.
			expected[i] = i == 5 ? 0 : i;
			single.add(i == 5 ? "not-a-number" : "" + i);
			twice.add(i == 5 ? "not-a-number" : "" + i);
		}
		FlightData data = new TCPTestClient().getFlightData(single.toString());
		assertArrayEquals(expected, fields(data));
		// modelPos (4, 8, 12) comes from indices 4, 8 and 12, the matrix entries m03, m13, m23.
		assertEquals(new Point3f(4, 8, 12), data.modelPos);
		assertArrayEquals(expected, fields(new TCPTestClient().getFlightData(twice.toString())));
	}

	static FlightData fly(TCPTestClient client, float y, float throttle) {
		FlightData data = client.getFlightData(telemetry(y, throttle));
		client.flightControl(data);
		return data;
	}

	@Test
	void autopilotTurnsOnAbove10mAndSetsTheSticks() {
		FlightData high = fly(new TCPTestClient(), 20f, 0.5f);
		// At 20 m the autopilot engages with aileron 0.3, rudder 0.4, elevator 0.02 and the
		// throttle left at 0.5; at 12 m the elevator becomes -0.05.
		assertEquals(0.3f, high.ailStick, 1e-6f);
		assertEquals(0.4f, high.rudStick, 1e-6f);
		assertEquals(0.02f, high.eleStick, 1e-6f);
		assertEquals(0.5f, high.trotStick);
		assertEquals(-0.05f, fly(new TCPTestClient(), 12f, 0.5f).eleStick, 1e-6f);
	}

	@Test
	void autopilotKeepsItsStateBetween5And10mAndTurnsOffBelow5mOrWithNegativeThrottle() {
		// A fresh client at 7 m leaves the sticks at 0, but after a 20 m reading they stay set, so
		// the on/off state persists in the client between calls.
		assertEquals(0f, fly(new TCPTestClient(), 7f, 0.5f).ailStick);
		TCPTestClient client = new TCPTestClient();
		fly(client, 20f, 0.5f);
		assertEquals(0.3f, fly(client, 7f, 0.5f).ailStick, 1e-6f);
		assertEquals(0f, fly(client, 3f, 0.5f).ailStick);
		fly(client, 20f, 0.5f);
		FlightData cut = fly(client, 20f, -0.5f);
		assertEquals(0f, cut.ailStick);
		assertEquals(0f, cut.rudStick);
		assertEquals(-0.5f, cut.trotStick);
	}

	@Test
	void mainTakesControlSendsTheAutopilotSticksAndReleasesControlOnAKey() throws Exception {
		List<String> received = Collections.synchronizedList(new ArrayList<>());
		InputStream savedIn = System.in;
		// No key is reported for the first three polls, so main runs several rounds before the
		// newline ends the session.
		System.setIn(new InputStream() {
			int polls = 0;
			public int read() { return '\n'; }
			public int available() { return ++polls > 3 ? 1 : 0; }
		});
		try (ServerSocket server = new ServerSocket(0)) {
			Thread thread = serve(server, received, line -> line.equals("getTelemetry-2") ? telemetry(20f, 0.5f) : "ok");
			output(() -> TCPTestClient.main(new String[] {"localhost", "" + server.getLocalPort()}));
			thread.join();
		} finally {
			System.setIn(savedIn);
		}
		assertEquals(List.of("getTelemetry-2", "requestControl-2"), received.subList(0, 2));
		// Expected order is aileron, elevator, throttle, rudder, throttle hold, idle-up, with the
		// 20 m autopilot values.
		assertTrue(received.contains("setControls-2 0.3 0.02 0.5 0.4 0.0 0.0"));
		assertEquals("releaseControl-2", received.get(received.size() - 1));
	}

	@Test
	void mainEndsTheSessionWhenTheSimulatorDropsTheConnection() throws Exception {
		InputStream savedIn = System.in;
		// Empty stdin never reports a key, so only the drop can make main return.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		try {
			for (int dropAt : new int[] {1, 4}) {
				List<String> received = Collections.synchronizedList(new ArrayList<>());
				try (ServerSocket server = new ServerSocket(0)) {
					// received already holds the current line when answer runs, so the server
					// drops right after the first or the fourth command.
					Thread thread = serve(server, received, line -> received.size() >= dropAt ? null
							: line.equals("getTelemetry-2") ? telemetry(20f, 0.5f) : "ok");
					output(() -> TCPTestClient.main(new String[] {"localhost", "" + server.getLocalPort()}));
					thread.join();
				}
				assertEquals(dropAt, received.size());
			}
		} finally {
			System.setIn(savedIn);
		}
	}

	@Test
	void flightDataPrintsAnglesAndRatesInDegrees() throws Exception {
		Matrix3f rotation = new Matrix3f();
		rotation.rotX(0.5f);
		FlightData data = new FlightData();
		// The angle comes back as 0.5 rad, while printRot and print convert to degrees: pi/2
		// prints as 90.0 and a roll rate of pi as 180.0.
		assertEquals(0.5f, data.getClearViewRotAngles(rotation).x, 1e-6f);
		String rot = output(() -> data.printRot("rot", new Vector3f((float)Math.PI / 2, 0, 0)));
		assertEquals("rot x=90.0 y=0.0 z=0.0", rot.trim());
		data.rollAngleSpeed = (float)Math.PI;
		assertTrue(output(data::print).contains("rot angle speed =180.0 0.0 0.0"));
	}
}
