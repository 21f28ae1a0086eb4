// Stand-in for PanoramaGL (com.panoramagl.enumerations.PLCubeFaceOrientation): the six faces of a cube panorama.
package com.panoramagl.enumerations;

public enum PLCubeFaceOrientation {
	PLCubeFaceOrientationFront,
	PLCubeFaceOrientationBack,
	PLCubeFaceOrientationLeft,
	PLCubeFaceOrientationRight,
	PLCubeFaceOrientationUp,
	PLCubeFaceOrientationDown
}
