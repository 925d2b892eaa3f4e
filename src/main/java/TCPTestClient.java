/*
 * Runs a command-line autopilot that talks to a simulator over TCP, sending one text command per
 * line and reading one reply line for each. main connects, reads telemetry, parses it into a
 * FlightData and lets flightControl overwrite the stick values. It then requests control and
 * loops, sending those sticks and reading new telemetry, until input is waiting on System.in or a
 * reply is null. After that it releases control and closes. connect must run before execCmd, and
 * the autoPilot latch carries over between flightControl calls.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.vecmath.Vector4f;

public class TCPTestClient {

	/**
	 * connect fills these, and execCmd sends nothing while connected is false.
	 */
	Socket cvSocket = null;
	PrintWriter out = null;
	BufferedReader in = null;
	String host = "localhost";
	int port = 3500;
	boolean connected = false;

	public static void main(String[] args) throws IOException {
		TCPTestClient client = new TCPTestClient();
		System.out.println("TCPTest client staring********************");
		if (args.length != 2) {
			System.out.println("Usage: java com.clearview.object.TCPTestCleint host port");
			return; // Exit.
		}
		String host = args[0];
		// If args[1] is not an integer, the usage line prints and 3200 is used.
		int port = 3200;
		try {
			port = Integer.parseInt(args[1]);
		} catch (Exception e) {
			System.out.println("Usage: java com.clearview.object.TCPTestClient host port");
		}
		System.out.println("Load Edge 540 33%, take off and climb at full power.");
		System.out.println("This auto pilot sample will take over.");
		System.out.println("To gain control, lower the throttle under 50%");
		System.out.println("Press any key to cancel the program...");
		client.connect(host, port);
		FlightData flightData = new FlightData();
		String resp="";
		if (client.connected) {
			//execute transaction
			resp = client.execCmd("getTelemetry-2");
			if (resp == null) {
				client.close();
				return;
			}
			// The first sample is run through flightControl before control is requested, so the
			// loop's first setControls already carries autopilot sticks.
			flightData = client.getFlightData(resp);
			client.flightControl(flightData);
			// take control
			resp = client.execCmd("requestControl-2");
			// loop to send commands and read the telemetry values
			while (System.in.available() == 0) {
				// wait a short time between steps
				try {
					Thread.sleep(10);
				} catch (Exception e) {}
				// submit controls changes based on model data received
				String cmd = "setControls-2 "+flightData.ailStick+" "+flightData.eleStick+" "+flightData.trotStick+" "+flightData.rudStick+" "+flightData.trotHold+" "+flightData.idleUp;
				resp = client.execCmd(cmd);
				// next step flight data
				resp = client.execCmd("getTelemetry-2");
				// no reply: the connection is gone, so stop and release control
				if (resp == null) break;
				flightData = client.getFlightData(resp);
				client.flightControl(flightData);
			}
			// release control
			resp = client.execCmd("releaseControl-2");
		}
		client.close();
	}

	public void connect(String host, int port) {
		this.host = host;
		this.port = port;
		this.connected = false;
		try {
			cvSocket = new Socket(host, port);
			out = new PrintWriter(cvSocket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(cvSocket.getInputStream()));
			this.connected = true;
		} catch (UnknownHostException e) {
			System.err.println("Host not found: " + host);
		} catch (IOException e) {
			System.err.println("Host " + host + ". Port not active: " + port);
		}
	}

	/**
	 * Returns null when not connected or when the stream has ended. An exception also returns null
	 * and clears connected, so every later call returns null without sending.
	 */
	public String execCmd(String cmd) {
		String response = null;
		if (!this.connected) {
			System.out.println("Connection lost, command not sent");
			return response;
		}
		try {
			out.println(cmd);
			response = in.readLine();
		} catch (Exception e) {
			this.connected = false;
		}
		return response;
	}

	public void close() {
		// A failure in any step is swallowed, and the remaining closes are skipped.
		try {
			out.close();
			in.close();
			cvSocket.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 1 means the autopilot is engaged. It persists between calls and only flightControl changes
	 * it.
	 */
	float autoPilot = 0f;

	public void flightControl(FlightData flightData) {
		// Works as hysteresis: it engages above 10 m with positive throttle and disengages below 5
		// m or with negative throttle. Between 5 and 10 m the previous state is kept.
		if (flightData.modelPos.y>10f && flightData.trotStick>0f) {
			autoPilot = 1f;
		}
		if (flightData.modelPos.y<5f) {
			autoPilot = 0f;
		}
		if (flightData.trotStick<0f) {
			autoPilot = 0f;
		}
		if (autoPilot == 1f) {
			// left turn auto
			Vector4f v = new Vector4f(0, 1, 0, 0);
			// invert overwrites flightData.modelToWorld in place. With w=0, translation does not
			// affect the transformed (0,1,0) vector.
			flightData.modelToWorld.invert();
			flightData.modelToWorld.transform(v);
			// Level flight gives v=(0,1,0), so the aileron is 0.3 and the elevator 0.
			flightData.ailStick = 0.3f + v.z;
			flightData.eleStick = -v.x;
			// Exactly 15 m leaves the elevator unchanged.
			if (flightData.modelPos.y<15f) {
				flightData.eleStick = flightData.eleStick - 0.05f;
			}
			if (flightData.modelPos.y>15f) {
				flightData.eleStick = flightData.eleStick + 0.02f;
			}
			// The yaw rate is converted to degrees/s. 80°/s gives a rudder of 0, and 0°/s gives
			// 0.4.
			flightData.rudStick = -(180f*flightData.yawAngleSpeed/(float)Math.PI - 80f)/200f;
			System.out.println("auto pilot on - left turn at 15 meters high");
			
		}
	}

	/**
	 * Tokens are split on whitespace, and any that fail to parse become 0. At least 33 tokens are
	 * needed.
	 */
	public FlightData getFlightData(String response) {
		String[] svalues = response.split("\\s+");
		float[] values = new float[svalues.length];
		for (int i=0; i<svalues.length; i++) {
			try {
				values[i] = Float.parseFloat(svalues[i]);
			} catch (Exception e) {
				values[i] = 0f;
			}
		}
		FlightData data = new FlightData(); 
		// Token 0 is the time, and tokens 1 to 16 fill the matrix row by row.
		data.elapsedTime = values[0];
		data.modelToWorld.m00 = values[1];
		data.modelToWorld.m01 = values[2];
		data.modelToWorld.m02 = values[3];
		data.modelToWorld.m03 = values[4];
		data.modelToWorld.m10 = values[5];
		data.modelToWorld.m11 = values[6];
		data.modelToWorld.m12 = values[7];
		data.modelToWorld.m13 = values[8];
		data.modelToWorld.m20 = values[9];
		data.modelToWorld.m21 = values[10];
		data.modelToWorld.m22 = values[11];
		data.modelToWorld.m23 = values[12];
		data.modelToWorld.m30 = values[13];
		data.modelToWorld.m31 = values[14];
		data.modelToWorld.m32 = values[15];
		data.modelToWorld.m33 = values[16];
		// The position repeats the matrix's translation column, tokens 4, 8 and 12.
		data.modelPos.x = values[4];
		data.modelPos.y = values[8];
		data.modelPos.z = values[12];
		data.rollAngleSpeed = values[17];
		data.yawAngleSpeed = values[18];
		data.pitchAngleSpeed = values[19];
		data.stepTime = values[20];
		data.speedVect.x = values[21];
		data.speedVect.y = values[22];
		data.speedVect.z = values[23];
		data.crashFlag = values[24];
		data.stopEngineFlag = values[25];
		data.modelType = values[26];
		data.ailStick = values[27]; 
		data.eleStick = values[28];
		data.trotStick = values[29];
		data.rudStick = values[30];
		data.trotHold = values[31];
		data.idleUp = values[32];
		return data;
	}

}
