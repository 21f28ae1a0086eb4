/*
 * Runs the play screen: it listens for audio codes through the Intrasonics decoder, measures the
 * phone's swing with the accelerometer, and sends the score to ResultActivity. init first sends
 * the user through the splash, Facebook login, tutorial and terms screens, one at a time, with
 * startActivityForResult; onActivityResult calls init again until every step is done and started
 * becomes true. After that, onResume starts the decoder. A heard code schedules tracking, which
 * stops listening, feeds accelerometer samples into a Swing until its upper bound, then scores the
 * swing in stopTracking. One Handler carries the racquet animation, delayed tracking steps,
 * decoder error recovery and text changes, so removeCallbacks on it is how pending steps are
 * cancelled.
 */
package com.talvevia.kia.ao2014;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.intrasonics.decoderlibrary.IntrasonicsDecoder;
import com.intrasonics.decoderlibrary.IntrasonicsDecoder.IntrasonicsDecoderConfidence;
import com.intrasonics.decoderlibrary.IntrasonicsDecoder.IntrasonicsDecoderError;
import com.intrasonics.decoderlibrary.IntrasonicsDecoder.IntrasonicsDecoderError.IntrasonicsDecoderErrorCode;
import com.intrasonics.decoderlibrary.IntrasonicsDecoder.IntrasonicsDecoderErrorListener;
import com.intrasonics.decoderlibrary.IntrasonicsDecoder.IntrasonicsDecoderEvent;
import com.intrasonics.decoderlibrary.IntrasonicsDecoder.IntrasonicsDecoderEventListener;
import com.intrasonics.decoderlibrary.IntrasonicsDecoder.IntrasonicsDecoderReturnValue;
import com.lannetia.android.lib.input.MotionDetector;
import com.lannetia.android.lib.input.MotionDetector.AccelerationValues;
import com.lannetia.android.lib.input.MotionDetector.MotionListener;
import com.lannetia.android.lib.util.Log;
import com.lannetia.android.ui.view.FontedTextView;
import com.talvevia.kia.ao2014.animation.AnimationFrames;
import com.talvevia.kia.ao2014.api.RestApi;
import com.talvevia.kia.ao2014.app.Services;
import com.talvevia.kia.ao2014.debug.Logger;
import com.talvevia.kia.ao2014.debug.TvcDebug;
import com.talvevia.kia.ao2014.dialog.TextDialog;
import com.talvevia.kia.ao2014.facebook.FacebookActivity;
import com.talvevia.kia.ao2014.object.CallableTask;
import com.talvevia.kia.ao2014.object.Constants;
import com.talvevia.kia.ao2014.object.Message;
import com.talvevia.kia.ao2014.object.MessageHelper;
import com.talvevia.kia.ao2014.object.NavigationItems;
import com.talvevia.kia.ao2014.object.ReturnScore;
import com.talvevia.kia.ao2014.object.ServerResponse;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;

/**
 * Registers itself with the decoder for error and event callbacks, and with MotionDetector for
 * samples, so these overrides only fire between the matching register and unregister calls.
 */
public class PlayActivity extends FacebookActivity implements IntrasonicsDecoderErrorListener, IntrasonicsDecoderEventListener, MotionListener {

	private static final String TAG = PlayActivity.class.getSimpleName();
	/**
	 * The library's shared decoder instance; startListening and stopListening pair its start and
	 * stop with registering and unregistering this activity.
	 */
	private IntrasonicsDecoder decoder;
	private MotionDetector accelerometer;
	private boolean debug;
	private Dialog resultDialog;
	private Dialog debugDialog;
	private View debugDialogView;

	private Spinner debugTVCSpinner;
	private int currentSelected;
	/**
	 * Passed to MotionDetector.activate in startTracking as its sampling delay argument.
	 */
	private static final int ACCELEROMETER_DELAY = 100000;
	private Swing swing;
	private TextView text;
	private ImageView raquet;
	/**
	 * Keeps the frame currently shown so releaseRaquetImage can recycle it before the next frame
	 * is decoded, holding one frame bitmap at a time.
	 */
	Bitmap tennisRaquetImage;
	private LinearLayout banner;
	private ImageView bannerIcon;
	private FontedTextView bannerText;
	private ProgressBar progress;

	private final Handler handler = new Handler();
	/**
	 * Holds whichever step is pending: the start of tracking after a code, or the end-of-swing
	 * scoring that replaces it in startTracking; onPause uses it to cancel that step.
	 */
	private Runnable trackingRunnable;
	protected float density;

	/**
	 * Request codes for the onboarding screens; onActivityResult switches on them to decide
	 * whether to continue or finish.
	 */
	private static final int REQUEST_SPLASH = 0;
	private static final int REQUEST_FB_LOGIN = 1;
	private static final int REQUEST_TUTORIAL = 2;
	private static final int REQUEST_T_AND_C = 3;

	/**
	 * Index into AnimationFrames.ANIM_FRAMES of the next frame to show; setTennisAnimation wraps
	 * it back to 0.
	 */
	private int frameIndex;
	/**
	 * Guards animateBall(true) so a second call does not post animationRunnable again and run two
	 * loops at once.
	 */
	private boolean animating = false;
	/**
	 * Reposts itself with no delay, so frames advance as fast as the main looper runs them until
	 * animateBall(false) removes it.
	 */
	private Runnable animationRunnable = new Runnable() {

		@Override
		public void run() {
			setTennisAnimation();
			handler.post(animationRunnable);
		}
	};
	private MessageHelper messageHelper;

	/**
	 * Stays false until init reaches its last branch, so onResume and onPause leave the decoder
	 * alone while onboarding screens are in front.
	 */
	boolean started = false;
	/**
	 * First code heard since startListening. While it is set, later codes are only logged and do
	 * not start another round; stopTracking sends it as the serve code.
	 */
	private String adCode = null;
	/**
	 * Set only after GetMessages has loaded a message list, so onResume refreshes the banner only
	 * when there is data for it.
	 */
	private boolean hasGetMessagesDone = false;
	private TextDialog micErrorDialog;

	@Override
	protected void onNewIntent(Intent intent) {
		// An intent carrying EXTRA_EXIT_APPLICATION closes this screen; any other new intent runs
		// the onboarding checks again.
		if (intent.getBooleanExtra(EXTRA_EXIT_APPLICATION, false)) {
			finish();
		}
		else {
			init(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		accelerometer = MotionDetector.getInstance(this);
		decoder = IntrasonicsDecoder.sharedIntrasonicsDecoder;

		setContentView(R.layout.play_activity);

		text = (FontedTextView) findViewById(R.id.play_text);
		raquet = (ImageView) findViewById(R.id.raquet);

		banner = (LinearLayout) findViewById(R.id.banner);
		bannerIcon = (ImageView) findViewById(R.id.banner_icon);
		bannerText = (FontedTextView) findViewById(R.id.banner_text);

		// A debuggable build gets the tuning dialog and the buttons that call swing and tune.
		debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		if (debug) {
			TvcDebug.create(this);
			debugDialog = createDebugDialog();
			findViewById(R.id.debug_buttons).setVisibility(View.VISIBLE);
		}

		messageHelper = MessageHelper.getInstance(this);

		// The message fetch starts before init, so it runs even while onboarding screens are
		// shown.
		setBanner();

		init(false);

	}

	/**
	 * Builds the tuning dialog once. The spinner lists TvcDebug.TVCs and refills the fields
	 * through onTvcSelected; Save writes the four fields into the selected TvcDebug.
	 * currentSelected remembers the last saved position so tune can restore it.
	 */
	private Dialog createDebugDialog() {
		debugDialogView = getLayoutInflater().inflate(R.layout.debug_threshold_adjustment, null);
		debugTVCSpinner = (Spinner) debugDialogView.findViewById(R.id.tvc_spinner);
		debugTVCSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onTvcSelected(TvcDebug.TVCs[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				onTvcSelected(null);
			}
		});
		debugTVCSpinner.setAdapter(new ArrayAdapter<TvcDebug>(this, R.layout.debug_tvc_item, TvcDebug.TVCs));
		debugTVCSpinner.setSelection(0);
		currentSelected = 0;

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		}).setPositiveButton("Save", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The position is remembered before parsing, so a failed parse still counts as
				// saved for tune.
				currentSelected = debugTVCSpinner.getSelectedItemPosition();
				TvcDebug tvc = (TvcDebug) debugTVCSpinner.getSelectedItem();

				try {
					// Each setter runs only if its text parses, e.g. "12.5" sets the perfect power
					// to 12.5. The first field that fails throws into the catch, skipping the
					// setters after it while keeping those already applied.
					tvc.setTunedPerfectPower(Float.valueOf(getDebugText(R.id.tuned_power)));
					tvc.setTunedPowerRange(Float.valueOf(getDebugText(R.id.tuned_power_range)));
					tvc.setTunedTimingRange(Long.valueOf(getDebugText(R.id.tuned_timing_range)));
					tvc.setTunedDelay(Long.valueOf(getDebugText(R.id.tuned_delay)));
				}
				catch (Exception e) {
					// ignore and do nothing
				}
			}
		}).setCancelable(false).setView(debugDialogView);
		return builder.create();
	}

	/**
	 * Goes through setText(View, String), which only logs a warning when the id does not resolve
	 * to a TextView.
	 */
	private void setDebugText(int id, String text) {
		setText((View) debugDialogView.findViewById(id), text);
	}

	private String getDebugText(int id) {
		return ((TextView) debugDialogView.findViewById(id)).getText().toString();
	}

	private void onTvcSelected(TvcDebug tvc) {
		// Each label shows the TVC's default value through a format string, and the field below it
		// shows the current tuned value, which the user can edit.
		setDebugText(R.id.power_label, getString(R.string.power_label, tvc.defaultPerfectPower));
		setDebugText(R.id.tuned_power, "" + tvc.getTunedPerfectPower());
		setDebugText(R.id.power_range_label, getString(R.string.min_power_label, tvc.defaultPowerRange));
		setDebugText(R.id.tuned_power_range, "" + tvc.getTunedPowerRange());
		setDebugText(R.id.timing_range_label, getString(R.string.timing_range_label, tvc.defaultTimingRange));
		setDebugText(R.id.tuned_timing_range, "" + tvc.getTunedTimingRange());
		setDebugText(R.id.delay_label, getString(R.string.delay_label, tvc.defaultDelay));
		setDebugText(R.id.tuned_delay, "" + tvc.getTunedDelay());
	}

	@Override
	protected void onDestroy() {
		// Passing false also cancels a pending restartIntrasonics, so a scheduled restart cannot
		// reopen the decoder after destruction.
		stopListening(false);
		if (debug) {
			TvcDebug.destroy(this);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Preferences prefs = Preferences.getInstance(getApplicationContext());
		// Each onboarding screen returns here. An OK result reruns init, which rechecks the flags
		// and opens the next screen whose flag is still unset. A cancel closes the game, and other
		// result codes do nothing.
		switch (requestCode) {
		case REQUEST_SPLASH:
		case REQUEST_TUTORIAL:
		case REQUEST_T_AND_C:
			if (resultCode == RESULT_OK) {
				init(false);
			}
			else if (resultCode == RESULT_CANCELED) {
				finish();
			}
			break;
		case REQUEST_FB_LOGIN:
			if (resultCode == RESULT_CANCELED) {
				finish();
				break;
			}
			// Any result other than cancel marks Facebook login as requested, so init moves past
			// the login screen next time.
			prefs.setLoginWithFacebookRequested(true);
			init(false);
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Checks the steps in a fixed order (splash, Facebook login, tutorial, terms) and launches at
	 * most one screen per call. Only when all are satisfied does it size the racquet and set
	 * started.
	 */
	private void init(boolean isFromNewIntent) {
		Preferences prefs = Preferences.getInstance(getApplicationContext());
		if (!getGameOnApplication().getSplashShown()) {
			startActivityForResult(new Intent(this, SplashActivity.class), REQUEST_SPLASH);
		}
		else if (!prefs.getLoginWithFacebookRequested()) {
			Intent loginFacebook = new Intent(this, LoginFacebookActivity.class);
			startActivityForResult(loginFacebook, REQUEST_FB_LOGIN);
		}
		else if (!prefs.getTutorialShown()) {
			startActivityForResult(new Intent(this, TutorialActivity.class), REQUEST_TUTORIAL);
		}
		else if (!prefs.getTAndCAccepted()) {
			startActivityForResult(new Intent(this, TCActivity.class), REQUEST_T_AND_C);
		}
		else {

			Display display = getWindowManager().getDefaultDisplay();
			Point screenSize = new Point();
			// Display.getSize needs API 13; older devices fall back to the deprecated getWidth and
			// getHeight.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				display.getSize(screenSize);
			}
			else {
				screenSize.x = display.getWidth();
				screenSize.y = display.getHeight();
			}

			ViewGroup.LayoutParams params = raquet.getLayoutParams();
			params.width = screenSize.x;
			// The racquet fills the screen width and 95% of its height, e.g. a 1080 by 1920 screen
			// gives 1080 by 1824.
			params.height = screenSize.y * 19 / 20;
			raquet.setLayoutParams(params);
			// 110 dp converted to pixels, e.g. 220 px at density 2.0, then used to shift the
			// racquet down.
			final float yPos = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110,
					getResources().getDisplayMetrics());
			// ViewHelper from NineOldAndroids applies the translation on platforms without
			// View.setTranslationY.
			ViewHelper.setTranslationY(raquet, yPos);

			// Used in updateView to turn pixel dimensions back into the size passed to
			// setTextSize.
			density = getResources().getDisplayMetrics().density;
			// onActivityResult runs before onResume, so when the last onboarding screen returns
			// OK, the onResume that follows sees started and begins listening.
			started = true;
			progress = (ProgressBar) findViewById(R.id.subProgress);
			setUpNavigationDrawer(NavigationItems.NavigationGroupItem.Play, null, progress);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (started) {
			// Also runs when returning from ResultActivity, which is how a new round begins after
			// a swing is scored.
			startListening();
		}
		if (hasGetMessagesDone) {
			setMessageBanner();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (started) {
			// Passing false cancels any pending decoder restart and resets the racquet to its
			// first frame.
			stopListening(false);
			// Drops a tracking start that is still waiting, such as the 10000 ms delay for even
			// codes, or the scoring of a swing being tracked, so neither fires while paused. That
			// swing is given up; onResume listens for the next code.
			if (trackingRunnable != null) {
				handler.removeCallbacks(trackingRunnable);
				stopTracking(true);
			}
		}
		if (messageHelper != null) {
			messageHelper.doOnPause();
		}
		Log.i(TAG, "Paused");
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (progress != null) {
			progress.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Advances the animation one frame, e.g. with three frames the index runs 0, 1, 2, 0. The old
	 * bitmap is recycled first so only one frame stays in memory.
	 */
	public void setTennisAnimation() {
		releaseRaquetImage();
		tennisRaquetImage = BitmapFactory.decodeResource(getResources(), AnimationFrames.ANIM_FRAMES[frameIndex], null);

		raquet.setImageBitmap(tennisRaquetImage);
		frameIndex++;
		if (frameIndex == AnimationFrames.ANIM_FRAMES.length)
			frameIndex = 0;
		animating = true;
	}

	/**
	 * Shows frame 0 and clears animating, so the next animateBall(true) starts a fresh loop.
	 */
	public void setTennisToOriginalFrame() {
		releaseRaquetImage();
		frameIndex = 0;
		tennisRaquetImage = BitmapFactory.decodeResource(getResources(), AnimationFrames.ANIM_FRAMES[frameIndex], null);
		raquet.setImageBitmap(tennisRaquetImage);
		animating = false;
	}

	private void releaseRaquetImage() {
		if (tennisRaquetImage != null) {
			tennisRaquetImage.recycle();
		}
	}

	private void setBanner() {
		// The current time is the reference for how old the stored messages are in GetMessages.
		Date current = new Date();
		GetMessages task = new GetMessages();
		task.execute(current);
	}

	/**
	 * Starts listening / recording
	 */
	private void startListening() {
		// Drops a queued intrasonicErrorProcess so a stop left over from an earlier error cannot
		// shut down the decoder that is starting now.
		handler.removeCallbacks(intrasonicErrorProcess);

		decoder.intrasonicsDecoderStart();
		decoder.intrasonicsDecoderRegisterErrorCallbackHandler(this);
		decoder.intrasonicsDecoderRegisterEventCallbackHandler(this);

		text.setTextColor(Color.WHITE);
		setText(text, getString(R.string.txt_waiting), false);
		// Clearing trackingRunnable and adCode lets the next code heard start a new round.
		trackingRunnable = null;

		animateBall(true);
		adCode = null;
		started = true;
	}

	/**
	 * Stops Listening
	 */
	private void stopListening(boolean intrasonicsError) {
		// With true, the error path keeps restartIntrasonics scheduled and the animation running,
		// so the decoder stops quietly and comes back 2500 ms later. With false, the restart is
		// cancelled and the racquet is reset.
		if (!intrasonicsError) {
			handler.removeCallbacks(restartIntrasonics);
		}

		decoder.intrasonicsDecoderUnregisterErrorCallbackHandler(this);
		decoder.intrasonicsDecoderUnregisterEventCallbackHandler(this);
		IntrasonicsDecoderReturnValue result = decoder.intrasonicsDecoderStop();
		if (!intrasonicsError) {
			animateBall(false);
		}

		Log.i(TAG, "onStop:" + result);
	}

	@Override
	public void onIntrasonicsDecoderConfidenceChange(final IntrasonicsDecoderConfidence confidence) {
		// Any confidence report is taken to mean the microphone works again, so an open mic error
		// dialog is dismissed through the handler.
		if (micErrorDialog != null && getMicErrorDialog().isShowing()) {
			handler.post(dismissMicErrorDialog);
		}
	}

	@Override
	public void onIntrasonicsDecoderError(final IntrasonicsDecoderError error) {
		// Any non-null error stops the decoder and schedules a restart, not just microphone loss.
		// Removing the restart first keeps at most one pending, so it runs 2500 ms after the
		// latest error.
		if (error != null) {
			if (error.errorCode == IntrasonicsDecoderErrorCode.ID_ERROR_MIC_LOST) {
				Log.i(TAG, "Intrasonic Mix Lost Error");
				if (micErrorDialog == null || !getMicErrorDialog().isShowing()) {
					handler.post(showMicErrorDialog);
				}
			}

			handler.removeCallbacks(restartIntrasonics);
			handler.post(intrasonicErrorProcess);
			handler.postDelayed(restartIntrasonics, 2500);

		}
	}

	/**
	 * The dialog calls in these runnables run on the handler's thread instead of the decoder
	 * callback that posts them.
	 */
	private Runnable showMicErrorDialog = new Runnable() {

		@Override
		public void run() {
			Log.i(TAG, "show mic error dialog");
			getMicErrorDialog().show();
		}
	};

	private Runnable dismissMicErrorDialog = new Runnable() {

		@Override
		public void run() {
			Log.i(TAG, "dismiss mic error dialog");
			getMicErrorDialog().dismiss();
		}
	};

	private Runnable intrasonicErrorProcess = new Runnable() {

		@Override
		public void run() {
			Log.i(TAG, "stopIntrasonics, Runable.run()");
			stopListening(true);
		}
	};
	private Runnable restartIntrasonics = new Runnable() {

		@Override
		public void run() {
			Log.i(TAG, "restartIntrasonics, Runable.run()");
			startListening();
		}
	};

	/**
	 * Creates the dialog on first use and then reuses the same instance for both show and dismiss.
	 */
	private TextDialog getMicErrorDialog() {
		if (micErrorDialog == null) {
			micErrorDialog = createDialog(R.string.txt_error_mic_not_available);
		}
		return micErrorDialog;
	}

	@Override
	public void onIntrasonicsDecoderEvent(final IntrasonicsDecoderEvent event) {
		doEvent(event.eventValue);
	}

	private void doEvent(final String eventCode) {
		// Integer.valueOf receives the char widened to its character code, e.g. '4' gives 52. For
		// digit characters that code has the same parity as the digit, so codes ending in an even
		// digit take the delayed branch.
		int code = Integer.valueOf(eventCode.charAt(eventCode.length() - 1));
		// Only the first code after startListening is acted on: an even one starts tracking 10000
		// ms later, and an odd one starts it as soon as the handler runs it.
		if (code % 2 == 0 && adCode == null) {
			adCode = eventCode;
			trackingRunnable = new Runnable() {

				@Override
				public void run() {
					play(GameOnApplication.Sfx.GET_READY);
					setText(text, getString(R.string.txt_ready), true);
					startTracking(eventCode);
				}
			};
			handler.postDelayed(trackingRunnable, 10000);
		}
		else if (adCode == null) {
			adCode = eventCode;
			trackingRunnable = new Runnable() {

				@Override
				public void run() {
					play(GameOnApplication.Sfx.GET_READY);
					setText(text, getString(R.string.txt_ready), true);
					startTracking(eventCode);
				}
			};
			handler.post(trackingRunnable);
		}
		// Every heard code is reported to analytics, including ones ignored because a round is
		// already pending.
		getTracker().send(
				new HitBuilders.EventBuilder().setCategory("Advertisement").setAction("codes heard").setLabel(eventCode)
						.build());
		Logger.logTime(TAG, "Decoder Event", System.currentTimeMillis());
	}

	/**
	 * Stops the decoder so no more codes arrive, starts a new Swing and the accelerometer, then
	 * schedules scoring. The delay is swing.swingUpperBounds minus now, so that field is an
	 * absolute millisecond time; e.g. a bound 1500 ms ahead means scoring runs in 1500 ms.
	 */
	private void startTracking(String code) {
		Logger.logTime(TAG, "Start Tracking", System.currentTimeMillis());
		stopListening(false);

		swing = new Swing(code, getApplicationContext());
		accelerometer.activate(this, ACCELEROMETER_DELAY);

		final long currentTime = System.currentTimeMillis();
		swing.start(currentTime);

		// Replacing trackingRunnable lets onPause cancel this scoring step instead of the start
		// step that already ran.
		trackingRunnable = new Runnable() {

			@Override
			public void run() {
				Logger.logTime(TAG, "On Impact", System.currentTimeMillis());
				// A swing whose impact power reaches minPower counts as a hit in analytics;
				// anything weaker counts as a miss.
				if (swing.impactPower >= swing.minPower) {
					getTracker().send(
							new HitBuilders.EventBuilder().setCategory("Swing").setAction("hit heard")
									.setLabel("total hits").build());
				}
				else {
					getTracker().send(
							new HitBuilders.EventBuilder().setCategory("Swing").setAction("hit").setLabel("missed hits")
									.build());
				}
				stopTracking(false);
			}
		};
		handler.postDelayed(trackingRunnable, swing.swingUpperBounds - currentTime);
	}

	/**
	 * A forced stop, from onPause, only turns the sensor off; otherwise it scores the swing and
	 * opens ResultActivity. Listening is not restarted here; onResume does that when the result
	 * screen closes.
	 */
	private void stopTracking(boolean forced) {
		Logger.logTime(TAG, "Stop Tracking", System.currentTimeMillis());
		accelerometer.deactivate(this);
		if (!forced && swing != null) {
			ReturnScore returnScore = swing.finishSwing();

			// The current time serves as the score's id, both for the database row and for the
			// result screen extra.
			long scoreId = System.currentTimeMillis();

			// Only swings worth points are saved to the database; the result screen opens
			// regardless.
			if (returnScore.getPoint() > 0) {
				dbManager.gamePlayed(scoreId, returnScore.getPoint(), adCode, isRegistered());
			}

			if (swing.impactPower >= swing.minPower) {
				getTracker().send(
						new HitBuilders.EventBuilder().setCategory("Swing").setAction("power")
								.setLabel(String.valueOf(returnScore.getPower())).build());
				getTracker().send(
						new HitBuilders.EventBuilder().setCategory("Swing").setAction("timing")
								.setLabel(String.valueOf(returnScore.getTiming())).build());
			}

			Intent startActivityIntent = new Intent(this, ResultActivity.class);
			startActivityIntent.putExtra(Constants.SWING_SCORE_ID, scoreId);
			startActivityIntent.putExtra(Constants.SWING_SCORE, returnScore.getPoint());
			startActivityIntent.putExtra(Constants.SWING_SCORE_TIMING, returnScore.getTiming());
			startActivityIntent.putExtra(Constants.SWING_SCORE_POWER, returnScore.getPower());
			startActivityIntent.putExtra(Constants.SWING_SCORE_MAX, returnScore.getMaxPoints());
			startActivityIntent.putExtra(Constants.SWING_SCORE_LEVEL, returnScore.getLevel().ordinal());
			// Integer.parseInt requires the heard code string to be a decimal integer.
			startActivityIntent.putExtra(Constants.SERVE_CODE, Integer.parseInt(adCode));
			startActivity(startActivityIntent);
		}
	}

	/**
	 * Notifies the helper of a play, then shows its current message with an icon when getIconId
	 * returns a positive id, or hides the banner when there is no message. Both callers ignore the
	 * returned flag.
	 */
	private boolean setMessageBanner() {
		boolean hasMessage;
		messageHelper.gamePlayed();
		Message message = messageHelper.getMessage();
		if (message != null) {
			int drawableId = messageHelper.getIconId(message);
			if (drawableId > 0) {
				bannerIcon.setImageResource(drawableId);
				bannerIcon.setVisibility(ImageView.VISIBLE);
			}
			else {
				bannerIcon.setVisibility(ImageView.GONE);
			}

			bannerText.setText(message.getMessage());
			banner.setVisibility(LinearLayout.VISIBLE);
			hasMessage = true;
		}
		else {
			banner.setVisibility(LinearLayout.GONE);
			hasMessage = false;
		}
		return hasMessage;
	}

	@Override
	public void onAccelerometerChange(final AccelerationValues values, final AccelerationValues gravity) {
		// Each sample is time-stamped on arrival and logged into the current swing; the gravity
		// values are not used.
		if (swing != null) {
			swing.log(values, System.currentTimeMillis());
		}

	}

	@Override
	protected boolean isConnectivityHandler() {
		return true;
	}

	/**
	 * Starting posts the frame loop only when it is not already running; stopping removes it and
	 * shows frame 0 again.
	 */
	private void animateBall(boolean animate) {
		Log.i(TAG, "animate(" + animate + ")");
		if (animate) {
			if (!animating) {
				Log.i(TAG, "start animating");
				handler.post(animationRunnable);
			}
		}
		else {
			handler.removeCallbacks(animationRunnable);
			setTennisToOriginalFrame();
		}
	}

	/**
	 * Fetches banner messages off the main thread. onPreExecute hides the banner and clears
	 * hasGetMessagesDone, and the banner reappears only when a message list is loaded.
	 */
	class GetMessages extends AsyncTask<Date, Void, ServerResponse> {

		private Date current = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			hasGetMessagesDone = false;
			banner.setVisibility(View.INVISIBLE);
		}

		@Override
		protected ServerResponse doInBackground(Date... params) {
			current = params[0];
			//get last updated
			Date lastUpdated = messageHelper.getLastUpdate();
			ServerResponse response = null;
			Log.i(TAG, "lastUpdated: " + lastUpdated + ", current: " + current);
			// A fetch happens when there is no previous update or the last one is older than
			// MESSAGE_DOWNLOAD_INTERVAL; otherwise null is returned and onPostExecute falls back
			// to the stored list.
			if (lastUpdated == null || ((current.getTime() - lastUpdated.getTime()) > Constants.MESSAGE_DOWNLOAD_INTERVAL)) {
				if (current != null && lastUpdated != null) {
					Log.i(TAG,"Retrieve data from server: time diff: " + String.valueOf(current.getTime() - lastUpdated.getTime()));					
				}
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				response = RestApi.doGet(Services.Api.MESSAGE, postParams);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ServerResponse response) {
			super.onPostExecute(response);
			JSONArray messages = null;
			if (response != null) {
				// On a server error message, an alert is shown. On any other failure, a new
				// GetMessages with the same date is queued through addFailedTask. Neither path
				// loads messages, so the banner stays hidden.
				if (response.isErrorMessageReturned()) {
					buildAlert(response.getErrorMessage());
				}
				else if (response.isSuccessful()) {
					// The update time is recorded only on success, so a failed fetch is tried
					// again on the next run.
					messageHelper.setLastUpdate(current);
					messages = response.getJsonArrayResponse();
				}
				else {
					addFailedTask(new CallableTask<>(new GetMessages(), current));
				}
			}
			else {
				messages = messageHelper.retrieveList();
			}
			if (messages != null) {
				messageHelper.setMessages(messages);
				hasGetMessagesDone = true;
				setMessageBanner();
			}
		}
	}

	private void setText(final TextView textView, final String text, final boolean hasFadeAnimation) {
		// Posting lets callbacks from any thread change the text. With the fade, the text fades
		// out over 200 ms, changes when the fade-out ends, then fades back in starting at the 200
		// ms offset.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if (hasFadeAnimation) {
					Animation playTextFadeOut = new AlphaAnimation(1.0f, 0.0f);
					playTextFadeOut.setDuration(200);
					playTextFadeOut.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							updateView(textView, text);
						}
					});

					Animation playTextFadeIn = new AlphaAnimation(0.0f, 1.0f);
					playTextFadeIn.setDuration(200);

					Animation infoTextFadeOut = new AlphaAnimation(1.0f, 0.0f);
					infoTextFadeOut.setDuration(200);

					// The true argument makes both alpha animations share the set's interpolator.
					final AnimationSet animationSet = new AnimationSet(true);
			        animationSet.addAnimation(playTextFadeOut);
			        playTextFadeIn.setStartOffset(200);
			        animationSet.addAnimation(playTextFadeIn);

			        textView.startAnimation(animationSet);
				}
				else {
					updateView(textView, text);
				}
			}


			// Only the ready and waiting strings change the size. getDimension returns pixels, so
			// dividing by density undoes the scaling, e.g. 48 px at density 2.0 gives 24.
			private void updateView(TextView textView, String text) {
				textView.setText(text);
				if (text.equals(getString(R.string.txt_ready))) {
					textView.setTextSize(getResources().getDimension(R.dimen.kia_font_xlarge_dp) / density);
				}
				else if (text.equals(getString(R.string.txt_waiting))) {
					textView.setTextSize(getResources().getDimension(R.dimen.kia_font_large_dp) / density);
				}
			}
		});
	}

	private void setText(View view, String text) {
		// isInstance is false for null, so a missing view logs a warning instead of throwing.
		if (TextView.class.isInstance(view)) {
			setText((TextView) view, text);
		}
		else {
			Log.w(TAG, "setText: Trying to set text on View that is not TextView or nulll");
		}
	}

	private void setText(TextView textView, String text) {
		if (textView != null) {
			textView.setText(text);
		}
	}

	// DEBUGGING METHODS
	public void swing(View v) {
		// Pretends the selected TVC's code was heard, running the same doEvent path as a decoder
		// event.
		doEvent(((TvcDebug) (debugTVCSpinner.getSelectedItem())).code);
	}

	public void tune(View view) {
		// If the spinner is still at the saved position, the fields are reloaded and unsaved edits
		// are discarded; otherwise moving the selection back lets its listener refill them.
		if (debugTVCSpinner.getSelectedItemPosition() == currentSelected) {
			this.onTvcSelected((TvcDebug) debugTVCSpinner.getSelectedItem());
		}
		else {
			debugTVCSpinner.setSelection(currentSelected);
		}
		debugDialog.show();
	}

	// Debug buttons
	public void addPower(View v) {
		// Steps the power field by 0.5 and formats it to two decimals, e.g. 12.00 becomes 12.50;
		// text that does not parse leaves the field unchanged.
		try {
			float power = Float.valueOf(getDebugText(R.id.tuned_power));
			setDebugText(R.id.tuned_power, String.format("%.2f", power + 0.5f));
		}
		catch (Exception e) {
			// Do nothing
		}
	}

	public void subtractPower(View v) {
		// Same as addPower but lowers the value by 0.5, with no lower limit, so it can go below
		// zero.
		try {
			float power = Float.valueOf(getDebugText(R.id.tuned_power));
			setDebugText(R.id.tuned_power, String.format("%.2f", power - 0.5f));
		}
		catch (Exception e) {
			// Do nothing
		}
	}

	public void addPowerRange(View v) {
		// Steps the power range field by 0.5 in the same way as the power buttons.
		try {
			float power = Float.valueOf(getDebugText(R.id.tuned_power_range));
			setDebugText(R.id.tuned_power_range, String.format("%.2f", power + 0.5f));
		}
		catch (Exception e) {
			// Do nothing
		}
	}

	public void subtractPowerRange(View v) {
		// Lowers the power range by 0.5 with no lower limit.
		try {
			float power = Float.valueOf(getDebugText(R.id.tuned_power_range));
			setDebugText(R.id.tuned_power_range, String.format("%.2f", power - 0.5f));
		}
		catch (Exception e) {
			// Do nothing
		}
	}

	public void addDelay(View v) {
		// The delay field is a whole number and moves in steps of 100, e.g. 300 becomes 400.
		try {
			long delay = Long.valueOf(getDebugText(R.id.tuned_delay));
			setDebugText(R.id.tuned_delay, String.format("%d", delay + 100));
		}
		catch (Exception e) {
			// Do nothing
		}
	}

	public void subtractDelay(View v) {
		// Lowers the delay by 100 with no lower limit.
		try {
			long delay = Long.valueOf(getDebugText(R.id.tuned_delay));
			setDebugText(R.id.tuned_delay, String.format("%d", delay - 100));
		}
		catch (Exception e) {
			// Do nothing
		}
	}

	public void addTimingRange(View v) {
		// The timing range is a whole number and moves in steps of 5, e.g. 40 becomes 45.
		try {
			long timingRange = Long.valueOf(getDebugText(R.id.tuned_timing_range));
			setDebugText(R.id.tuned_timing_range, String.format("%d", timingRange + 5l));
		}
		catch (Exception e) {
			// Do nothing
		}
	}

	public void subtractTimingRange(View v) {
		// Lowers the timing range by 5 with no lower limit.
		try {
			long timingRange = Long.valueOf(getDebugText(R.id.tuned_timing_range));
			setDebugText(R.id.tuned_timing_range, String.format("%d", timingRange - 5l));
		}
		catch (Exception e) {
			// Do nothing
		}
	}
}
