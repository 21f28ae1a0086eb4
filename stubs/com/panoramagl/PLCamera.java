// Stand-in for PanoramaGL's camera (com.panoramagl.PLCamera): keeps the pitch and yaw it was aimed at, in degrees;
// nothing is animated or drawn.
package com.panoramagl;

public class PLCamera {

	private float pitch;
	private float yaw;

	public float getPitch() {
		return pitch;
	}

	public float getYaw() {
		return yaw;
	}

	public void lookAt(float pitch, float yaw, boolean animated) {
		this.pitch = pitch;
		this.yaw = yaw;
	}
}
