// Stand-in for PanoramaGL (com.panoramagl.PLCubicPanorama): a cube panorama that keeps its six face images.
package com.panoramagl;

import com.panoramagl.enumerations.PLCubeFaceOrientation;

public class PLCubicPanorama implements PLIPanorama {

	private final PLImage[] faces = new PLImage[PLCubeFaceOrientation.values().length];
	private final PLCamera camera = new PLCamera();

	public void setImage(PLImage image, PLCubeFaceOrientation face) {
		faces[face.ordinal()] = image;
	}

	public PLImage getImage(PLCubeFaceOrientation face) {
		return faces[face.ordinal()];
	}

	public PLCamera getCamera() {
		return camera;
	}
}
