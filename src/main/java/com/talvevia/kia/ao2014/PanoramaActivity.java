/*
 * Shows a cube panorama whose six faces are day or night images chosen by the current hour, with
 * the player's name drawn on a banner on the back face, inside an inflated layout that also holds
 * a navigation drawer. The view starts locked, and accelerometer and magnetometer readings give
 * the device orientation. About 200 ms after the first reading following onResume, or after a
 * configuration change, initCameraPosition turns that orientation into a starting pitch, unlocks
 * the view and starts sensor rotation. onPause stops the sensors, drops any pending camera setup,
 * locks the view and pauses the crowd audio.
 */
package com.talvevia.kia.ao2014;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.lannetia.android.lib.util.Log;
import com.talvevia.kia.ao2014.audio.AudioPlayer;
import com.talvevia.kia.ao2014.object.Constants;
import com.talvevia.kia.ao2014.object.NavigationItems;
import com.panoramagl.PLCubicPanorama;
import com.panoramagl.PLIPanorama;
import com.panoramagl.PLImage;
import com.panoramagl.PLView;
import com.panoramagl.enumerations.PLCubeFaceOrientation;
import com.panoramagl.utils.PLUtils;

import java.util.Calendar;

public class PanoramaActivity extends PLView {

	private static final String FORMAT = "I:%dX:%f\nY:%f\nZ:%f";
	private static final String TAG = PanoramaActivity.class.getSimpleName();
	
	private DrawerLayout drawerLayout;
    NavigationDrawerFragment mNavigationDrawerFragment;
    
    /**
     * Starting pitch in degrees, set by calculateInitPanoramaPosition and applied by
     * initCameraPosition.
     */
    private double mInitPitch = 0;
    /**
     * Azimuth, pitch and roll in radians, as filled by SensorManager.getOrientation on each
     * successful reading.
     */
    private float[] mInitPositionValues = new float[3];
    private final Handler handler = new Handler();
    private SensorManager mInitPositionSensorManager;
    private Sensor mInitPositionSensorAccelerometer;
    private Sensor mInitPositionSensorMagnetometer;
    /**
     * True once a reading has posted the camera setup. onResume and onConfigurationChanged reset
     * it, so the next reading posts the setup again.
     */
    private boolean mInitPositionSensorGetData = false;
    private float[] mGravity;
    private float[] mGeomagnetic;
    /**
     * Angle in degrees between the device z-axis and the world vertical: about 0 when lying face
     * up, 90 when upright and 180 when face down. It selects the portrait pitch formula.
     */
    private int mInclination;
    /**
     * Overwritten in onContentViewCreated before loadPanorama draws it on the banner.
     */
    private String mUsername = "Yourself";
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setUpNavigationDrawer(NavigationItems.NavigationGroupItem.OnCourt, null, null);
        
        AudioPlayer.play(this, AudioPlayer.AudioId.PANORAMA_CROWD, true);           
    }
    @Override
	public void onBackPressed() {
		// mNavigationDrawerFragment stays null when the terms are not accepted, so back then
		// always goes to the default handling.
		if (drawerLayout != null && mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen())
			drawerLayout.closeDrawers();
		else
			super.onBackPressed();
	}
    protected void setUpNavigationDrawer(NavigationItems.NavigationGroupItem naviGroupItem, NavigationItems.NavigationChildItem naviChildItem, ProgressBar progress) {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		View drawer = findViewById(R.id.navigation_drawer); // Set up the
															// drawer.
		Preferences mPreferences = Preferences
				.getInstance(getApplicationContext());
		// Until the terms are accepted, the drawer is locked closed and its fragment is never set
		// up.
		if (mPreferences.getTAndCAccepted()) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
	        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout, drawer, naviGroupItem, naviChildItem, progress);
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		}
	}
    
    @Override
	/**
	 * Wraps the gl content view in an inflated xml layout.
	 * Makes it possible to have a drawer lay over the gl surface.
	 */
	protected View onContentViewCreated(View contentView)
	{
		final ViewGroup mainView = (ViewGroup) getLayoutInflater().inflate(R.layout.panorama_activity, null);
        // Index 0 makes the GL surface the first child, so the drawer views from the layout draw
        // above it.
        mainView.addView(contentView, 0);
        
        // onResume and onPause register and unregister the listener with these, so they must be
        // fetched before onResume runs.
        mInitPositionSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mInitPositionSensorAccelerometer = mInitPositionSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mInitPositionSensorMagnetometer = mInitPositionSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        
        final Bundle extras = getIntent().getExtras();
	   	 if (extras != null) 
	   	 {
	   		 mUsername = extras.getString(Constants.COURT_USERNAME);
	   	 }
	   	 // A missing or blank name gives "Game On!". Otherwise it is upper-cased with a prefix,
	   	 // for example "ann" becomes "GO ANN".
	   	 if(mUsername == null || mUsername.trim().equals(""))
	   	 {
	   		mUsername = "Game On!";
	   	 }
	   	 else
	   	 {
	   		 mUsername = "GO " + mUsername.toUpperCase();
	   	 }
        
        loadPanorama();
        return super.onContentViewCreated(mainView);
	}
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	// The listener is removed for each sensor, matching the two separate registrations in
    	// onResume.
    	mInitPositionSensorManager.unregisterListener(initPositionSensorEventListener, mInitPositionSensorAccelerometer);
    	mInitPositionSensorManager.unregisterListener(initPositionSensorEventListener, mInitPositionSensorMagnetometer);
    	
		// The view stays locked and sensor rotation stopped until initCameraPosition runs again;
		// a camera setup still waiting is dropped, and the first reading after onResume posts it.
		handler.removeCallbacksAndMessages(null);
		setLocked(true);
	    stopSensorialRotation();
	    
	    AudioPlayer.pause(AudioPlayer.AudioId.PANORAMA_CROWD);
    }
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	AudioPlayer.resume(AudioPlayer.AudioId.PANORAMA_CROWD);
    	
    	mInitPositionSensorManager.registerListener(initPositionSensorEventListener, mInitPositionSensorAccelerometer,
                SensorManager.SENSOR_DELAY_GAME);
    	mInitPositionSensorManager.registerListener(initPositionSensorEventListener, mInitPositionSensorMagnetometer,
                SensorManager.SENSOR_DELAY_GAME);
    	// A new setup is posted by the first reading after resume, once both sensors have
    	// reported.
    	mInitPositionSensorGetData = false;
    }
	private SensorEventListener initPositionSensorEventListener = new SensorEventListener()
	{
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
			@Override
			public void onSensorChanged(SensorEvent event) 
			{
				 // Each event updates only its own sensor's array, and the matrix is built only
				 // after both have been seen at least once.
				 if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	                    mGravity = event.values;
	            }
	            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
	                    mGeomagnetic = event.values;
	            }
	            if (mGravity != null && mGeomagnetic != null) {
	                    float R[] = new float[9];
	                    float I[] = new float[9];
	                    // getRotationMatrix returns false when the gravity reading is unusable,
	                    // for example in free fall. The reading is then skipped and the flag is
	                    // not set.
	                    boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
	                    
	                    if (success) {
	                    	 float orientation[] = new float[3];
	                         SensorManager.getOrientation(R, orientation);
	                         mInitPositionValues[0] = orientation[0]; 
	                         mInitPositionValues[1] = orientation[1]; 
	                         mInitPositionValues[2] = orientation[2]; 
	                         // R[8] is the cosine of the tilt from vertical, so R[8]=0 gives 90
	                         // (upright) and R[8]=-1 gives 180 (face down).
	                         mInclination = (int) Math.round(Math.toDegrees(Math.acos(R[8])));
	                         if(!mInitPositionSensorGetData)
	                         {
	                        	// The delay lets a few more readings update mInitPositionValues
	                        	// before the pitch is computed. onPause removes this callback if
	                        	// it is still pending.
	                        	handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										initCameraPosition();
									}
								}, 200);
	                         }
	                         mInitPositionSensorGetData = true;
	                    }
	            }			 
			}
	};
    private void loadPanorama()
    {
        try
        {
        	Context context = getApplicationContext();
        	// The view stays locked until initCameraPosition unlocks it after a sensor reading.
        	setLocked(true);
        	//Load a Cubic panorama instance built from six face images, day or night set
        	PLCubicPanorama cubicPanorama = new PLCubicPanorama();
        	if(isDaytime())
        	{
        		cubicPanorama.setImage(new PLImage(PLUtils.getBitmap(context, R.raw.pano_front), false), PLCubeFaceOrientation.PLCubeFaceOrientationFront);
        		// Only the back face is built by writeTextOnBitmap with the player name; the other
        		// faces are plain resources.
        		cubicPanorama.setImage(new PLImage(writeTextOnBitmap(context, R.raw.pano_back), false), PLCubeFaceOrientation.PLCubeFaceOrientationBack);
        		cubicPanorama.setImage(new PLImage(PLUtils.getBitmap(context, R.raw.pano_left), false), PLCubeFaceOrientation.PLCubeFaceOrientationLeft);
        		cubicPanorama.setImage(new PLImage(PLUtils.getBitmap(context, R.raw.pano_right), false), PLCubeFaceOrientation.PLCubeFaceOrientationRight);
        		cubicPanorama.setImage(new PLImage(PLUtils.getBitmap(context, R.raw.pano_top), false), PLCubeFaceOrientation.PLCubeFaceOrientationUp);
        		cubicPanorama.setImage(new PLImage(PLUtils.getBitmap(context, R.raw.pano_bottom), false), PLCubeFaceOrientation.PLCubeFaceOrientationDown);
        	}
        	else
        	{
        		cubicPanorama.setImage(new PLImage(PLUtils.getBitmap(context, R.raw.pano_night_front), false), PLCubeFaceOrientation.PLCubeFaceOrientationFront);
        		cubicPanorama.setImage(new PLImage(writeTextOnBitmap(context, R.raw.pano_night_back), false), PLCubeFaceOrientation.PLCubeFaceOrientationBack);
        		cubicPanorama.setImage(new PLImage(PLUtils.getBitmap(context, R.raw.pano_night_left), false), PLCubeFaceOrientation.PLCubeFaceOrientationLeft);
        		cubicPanorama.setImage(new PLImage(PLUtils.getBitmap(context, R.raw.pano_night_right), false), PLCubeFaceOrientation.PLCubeFaceOrientationRight);
        		cubicPanorama.setImage(new PLImage(PLUtils.getBitmap(context, R.raw.pano_night_top), false), PLCubeFaceOrientation.PLCubeFaceOrientationUp);
        		cubicPanorama.setImage(new PLImage(PLUtils.getBitmap(context, R.raw.pano_night_bottom), false), PLCubeFaceOrientation.PLCubeFaceOrientationDown);
        	}
			
        	// reset clears the camera before the new panorama is installed.
        	PLIPanorama panorama = cubicPanorama;
			
			//We have panorama instance, let's use it.
			if (panorama != null)
			{
				//If panorama changed, reset camera instance
				reset();
				//start panorama with new panorama instance
				setPanorama(panorama);
			}
        } 
        catch (Throwable e) 
        { 
        	// Any failure, including bitmap decoding, is only logged. No panorama is set, and the
        	// view stays locked until initCameraPosition runs.
        	Log.e(TAG, "loadPanorama error:" + e);
        }
    }
    private boolean isDaytime()
    {
    	Calendar cal = Calendar.getInstance();
    	int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
    	// Hours 6 to 20 inclusive count as day, so the day set is used from 06:00 to 20:59 local
    	// time.
    	if(hourOfDay >= 6 && hourOfDay <= 20)
    		return true;
    	else
    		return false;
    }
    private Bitmap writeTextOnBitmap(Context context, int imageResource) 
    {
    	Bitmap baseBitmap = PLUtils.getBitmap(context, imageResource);
        // Canvas needs a mutable bitmap, so the decoded image is copied to a mutable ARGB_8888
        // bitmap before drawing.
        Bitmap bannerBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas bannerCanvas = new Canvas(bannerBitmap);
        // Passing a null source rect draws the whole base bitmap, scaled to the full size of the
        // copy. After that the base is recycled and no longer used.
        bannerCanvas.drawBitmap(baseBitmap, null, new Rect(0, 0, bannerCanvas.getWidth(), bannerCanvas.getHeight()), null);
        baseBitmap.recycle();
         
        Paint paint = new Paint();
        float textSize = 20;
        Typeface typeFaceBold = Typeface.createFromAsset(getAssets(),"fonts/kia_font_bold.otf"); 
         
        paint.setTypeface(typeFaceBold);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        
        Log.i(TAG, "textSize:"+textSize);
        Log.i(TAG, "bannerCanvas width:"+bannerCanvas.getWidth());
        Log.i(TAG, "bannerCanvas height:"+bannerCanvas.getHeight());
        
        // The width is measured at size 20 first, then the loop shrinks the text one point at a
        // time until it is narrower than 124 px.
        int textWidth = (int)paint.measureText(mUsername);
        // width available for the text on the banner
        int textBannerWidth = 124;
        // shrink the text until it fits the banner, down to a minimum size
        while(textWidth >= textBannerWidth)
        {
        	textSize -= 1;
        	// The break happens before setTextSize, so the smallest size actually applied is 6. A
        	// name still too wide at 6 is drawn at 6 and overflows the banner.
        	if(textSize < 6)
        		break;
        	paint.setTextSize(textSize);
        	textWidth = (int)paint.measureText(mUsername);
        }
        //careful when messing around with these vals
        // 457 is the y pos the text is drawn
        int xPos = 638;
        // Subtracting half of descent plus ascent centres the text vertically on y=457. For
        // example, ascent -15 and descent 4 give -5 after the int cast, so yPos is 462.
        int yPos = (457 - ((int) ((paint.descent() + paint.ascent()) / 2)));
        //set text black
        paint.setColor(Color.BLACK);
        
        bannerCanvas.drawText(mUsername, xPos, yPos, paint);
        
        return bannerBitmap;
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		// Locks the view and reschedules camera setup for the new rotation. Clearing the flag also
		// lets the next sensor reading post another setup.
		mInitPositionSensorGetData = false;
    	setLocked(true);
    	
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initCameraPosition();
			}
		}, 200);

	}
	private void calculateInitPanoramaPosition() {
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final int rotation = display.getRotation();
		boolean isLandscape = false;
		switch (rotation) {
		// Only the two sideways rotations count as landscape; ROTATION_0 and ROTATION_180 use the
		// portrait formulas.
		case Surface.ROTATION_90:
		case Surface.ROTATION_270: 
			isLandscape = true;
		}
		if (isLandscape) { //USE THE ROLL VALUE WHEN ON LANDSCAPE
			// In landscape the roll holds the tilt. Roll -90 degrees (upright) gives pitch 0, and
			// roll -45 degrees gives -45.
			double rollAngle = Math.abs(Math.toDegrees(mInitPositionValues[2]));
			mInitPitch  = rollAngle - 90;
		}
		else {
			//USE THE PITCH VALUE+90 WHEN ON PORTRAIT
			if(mInclination <= 90)
				mInitPitch = -90 - Math.toDegrees(mInitPositionValues[1]);
			// When facing the ground, the sign flips. For example, pitch -60 degrees gives -30
			// when inclination is 90 or less, and 30 above 90.
			if(mInclination > 90)
				mInitPitch = +90 + Math.toDegrees(mInitPositionValues[1]);
		}
	}
	private void initCameraPosition()
	{
		calculateInitPanoramaPosition();
		// Only the pitch is taken from the sensors; the current yaw is kept.
		float yaw = getPanorama().getCamera().getYaw();
		getPanorama().getCamera().lookAt((float)mInitPitch,  yaw, true);
		// Unlocks the view only after the camera is aimed, then hands control to sensor rotation
		// until onPause.
		setLocked(false);
	    startSensorialRotation();
	}
}
