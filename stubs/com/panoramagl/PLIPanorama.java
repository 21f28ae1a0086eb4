// Stand-in for PanoramaGL (com.panoramagl.PLIPanorama): a panorama, seen through its camera.
package com.panoramagl;

public interface PLIPanorama {

	PLCamera getCamera();
}
