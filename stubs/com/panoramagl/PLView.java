// Stand-in for PanoramaGL (com.panoramagl.PLView), the activity that renders a panorama with OpenGL. The stand-in
// renders nothing: its content is a plain View in place of the GL surface, handed to onContentViewCreated from
// onCreate. It keeps the panorama set; locking and sensorial rotation change nothing.
package com.panoramagl;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

public class PLView extends ActionBarActivity {

	private PLIPanorama panorama;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View surface = new View(this);
		View contentView = onContentViewCreated(surface);
		setContentView(contentView != null ? contentView : surface);
	}

	/** Lets a subclass wrap the panorama surface; the view returned becomes the content view. */
	protected View onContentViewCreated(View contentView) {
		return contentView;
	}

	public void setPanorama(PLIPanorama panorama) {
		this.panorama = panorama;
	}

	public PLIPanorama getPanorama() {
		return panorama;
	}

	/** Aims the camera of the current panorama back at pitch 0 and yaw 0. */
	public void reset() {
		if (panorama != null) {
			panorama.getCamera().lookAt(0f, 0f, false);
		}
	}

	/** Nothing is drawn, so there is no touch to lock out. */
	public void setLocked(boolean locked) {
	}

	/** Nothing is drawn, so the sensors turn nothing. */
	public boolean startSensorialRotation() {
		return true;
	}

	public boolean stopSensorialRotation() {
		return true;
	}
}
