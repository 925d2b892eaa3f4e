/*
 * Holds one telemetry sample of a model aircraft as plain mutable fields: times, a 4x4
 * model-to-world matrix, position, speed vector, rotation rates, stick positions and flags. It
 * also has helpers that print these values with angles in degrees and derive three rotation angles
 * from a 3x3 matrix.
 */
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

class FlightData {
	float elapsedTime = 0f;
	float stepTime = 0f;
	Matrix4f modelToWorld = new Matrix4f();
	float ailStick = 0f;
	float eleStick = 0f;
	float trotStick = 0f;
	float rudStick = 0f;
	float trotHold = 0f;
	float idleUp = 0f;
	float modelType = 0f;
	Vector3f speedVect = new Vector3f();
	Point3f modelPos = new Point3f();
	float rollAngleSpeed = 0f;
	float yawAngleSpeed = 0f;
	float pitchAngleSpeed = 0f;
	float crashFlag = 0f;
	float stopEngineFlag = 0f;

	void print() {
		// Multiplying by 180/π turns the radian rotation rates into degrees for printing.
		final float r2d = 180f / (float)Math.PI;
		System.out.println("sticks =" + ailStick + " " + eleStick + " " + trotStick + " " + rudStick + " " + trotHold + " " + idleUp);
		System.out.println("model type=" + modelType + " speed=" + speedVect + " position=" + modelPos);
		System.out.println("rot angle speed =" + (rollAngleSpeed * r2d)+ " " + (yawAngleSpeed * r2d)+ " " + (pitchAngleSpeed * r2d));
		System.out.println("mod pos x=" + modelPos.x + " y=" + modelPos.y + " z=" + modelPos.z);
		System.out.println( " crashFlag=" + crashFlag + " stopEngineFlag=" + stopEngineFlag);
	}
	
	public void printRot(String txt, Tuple3f r) {
		final float d2r = (float)Math.PI / 180f;
		// Dividing by π/180 converts radians to degrees, so r=(π,0,0) prints x=180.
		float xx = r.x / d2r;
		float yy = r.y / d2r;
		float zz = r.z / d2r;
		System.out.println(txt + " x=" + xx + " y=" + yy + " z=" + zz);
	}

	/**
	 * Each angle is a negated atan or asin of matrix entries, so each lies in [-π/2, π/2]. x comes
	 * from m12/m22, y from m02 and z from m01/m00.
	 */
	public Vector3f getClearViewRotAngles(Matrix3f m) {
		Vector3f angles = new Vector3f();
		angles.x = -(float)Math.atan(m.m12/m.m22);
		angles.y = -(float)Math.asin(-(m.m02));
		angles.z = -(float)Math.atan(m.m01/m.m00);
		return angles;
	}
}
