/*
 * Scores one return swing from accelerometer samples against a serve picked by a numeric serve
 * code. The constructor maps the code to a Serve and its ServeDifficulty, deriving the accepted
 * power and timing windows. start fixes the ideal impact time as the serve delay past the given
 * start time. log is fed each sample, keeps the strongest in-window reading and triggers one
 * vibration. finishSwing turns that peak into power and timing percentages for a ReturnScore; log
 * and finishSwing read the swingTime set by start, so start must come first.
 */
package com.talvevia.kia.ao2014;

import android.content.Context;

import com.lannetia.android.lib.input.MotionDetector;
import com.lannetia.android.lib.system.HapticFeedback;
import com.lannetia.android.lib.util.Log;
import com.talvevia.kia.ao2014.debug.Logger;
import com.talvevia.kia.ao2014.debug.TvcDebug;
import com.talvevia.kia.ao2014.object.ReturnScore;

import java.text.DecimalFormat;

public class Swing
{
	private static final String TAG = Swing.class.getSimpleName();

	private static final float PERFECT_POWER = 15.0f;

	/**
	 * The largest timingRange of all difficulties, filled once by the static block; with the
	 * current table it is 1000, from EASY.
	 */
	public static long MAX_TIMING_RANGE = 0;

	static
	{
		for (ServeDifficulty s : ServeDifficulty.values())
			if (s.timingRange > MAX_TIMING_RANGE)
				MAX_TIMING_RANGE = s.timingRange;
	}

	public static enum ServeDifficulty
	{
		/**
		 * For each difficulty: the points cap, the ideal magnitude, the allowed deviation on
		 * either side and the timing window. MEDIUM accepts magnitudes from 3 to 27 around 15,
		 * within 800 of the ideal time.
		 */
		EASY(60, PERFECT_POWER, PERFECT_POWER, 1000), MEDIUM(80, PERFECT_POWER, PERFECT_POWER - 3f, 800), HARD(100,
				PERFECT_POWER, PERFECT_POWER - 5f, 600);

		public final int maxScore;
		public final float perfectPower;
		public final float powerRange;
		public final long timingRange;

		private ServeDifficulty(int maxScore, float perfectPower, float powerRange, long timingRange)
		{
			this.maxScore = maxScore;
			this.perfectPower = perfectPower;
			this.powerRange = powerRange;
			this.timingRange = timingRange;
		}

		/**
		 * Returns MEDIUM and logs an error when the code is not a number or is not mapped, because
		 * getByCode's exception is swallowed here.
		 */
		public static ServeDifficulty getDifficulty(String servecode)
		{
			try
			{
				int code = Integer.valueOf(servecode);
				Serve serve = Serve.getByCode(code);
				if (serve != null)
					return serve.getDifficulty();
			} catch (Exception e)
			{
			}
			Log.e(TAG, "ERROR, difficulty for code " + servecode + " was not mapped. Default difficulty of Medium returned");
			return ServeDifficulty.MEDIUM;
		}
	}

	/**
	 * True only for the two codes that getByCode maps to JAMMER; non-numeric input gives false.
	 */
	public static boolean isPowershot(String servecode)
	{
		try
		{
			int code = Integer.valueOf(servecode);
			switch (code)
			{
			case 213312:
			case 213313:
				return true;
			}
		} catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Each axis is truncated toward zero before squaring, so (3.9, 4.9, 0.5) is measured as (3, 4,
	 * 0) and gives 5.
	 */
	public static float getAccelerationMagnitude(MotionDetector.AccelerationValues values)
	{
		int x = (int) values.x;
		int y = (int) values.y;
		int z = (int) values.z;

		return (float) Math.sqrt(((x * x) + (y * y) + (z * z)));
	}

	public static enum Serve
	{
		FLAT(R.string.txt_serve_title_flat, "FLAT (EASY)", ServeDifficulty.EASY, 2100),
		SLOW(R.string.txt_serve_title_slow, "SLOW (EASY)", ServeDifficulty.EASY, 2800),
		SLICE(R.string.txt_serve_title_slice, "SLICE (MED)", ServeDifficulty.MEDIUM, 2400),
		SLIDER(R.string.txt_serve_title_slider, "SLIDER (MED)", ServeDifficulty.MEDIUM, 2200),
		KICKER(R.string.txt_serve_title_kicker, "KICKER (HARD)", ServeDifficulty.HARD, 2800),
		BOMB(R.string.txt_serve_title_bomb, "BOMB (HARD)", ServeDifficulty.HARD, 2000),
		JAMMER(R.string.txt_serve_title_jammer, "JAMMER (HARD)", ServeDifficulty.HARD, 1800);

		private int titleId;
		private String level;
		private ServeDifficulty difficulty;
		private int delay;

		private Serve(int titleId, String level, ServeDifficulty difficulty, int delay)
		{
			this.titleId = titleId;
			this.level = level;
			this.difficulty = difficulty;
			this.delay = delay;
		}

		public int getTitleId()
		{
			return titleId;
		}

		public String getLevel()
		{
			return level;
		}

		public ServeDifficulty getDifficulty()
		{
			return difficulty;
		}

		public int getDelay()
		{
			return delay;
		}

		/**
		 * Each serve has two codes; any other value throws IllegalArgumentException.
		 */
		public static Serve getByCode(int servecode)
		{
			switch (servecode)
			{
			case 213306:
			case 213307:
				return FLAT;
				
			case 213300:
			case 213301:
				return SLOW;
			
			case 213304:
			case 213305:
				return SLICE;
			
			case 213308:
			case 213309:
				return SLIDER;
			
			case 213302:
			case 213303:
				return KICKER;
			
			case 213310:
			case 213311:
				return BOMB;
			
			case 213312:
			case 213313:
				return JAMMER;
			
			default:
				throw new IllegalArgumentException("No such code: " + servecode);
			}
		}
	}

	public final ServeDifficulty difficulty;
	public final long timingRange;
	public final float perfectPower;
	public final float powerRange;
	public final float maxPower;
	public final float minPower;
	public long swingDelay;
	public long swingTime;
	public int score = 0;
	public final boolean powershot;
	public float currentAcceleration = 0f;
	/**
	 * The -1 sentinels mean no qualifying sample yet. If no sample replaces impactPower,
	 * finishSwing scores power at -100, since -1 is at or below every minPower.
	 */
	public float impactPower = -1f;
	public long impactTime = -1L;
	private Context context;
	/**
	 * A window of MAX_TIMING_RANGE on each side of swingTime, the same width for every difficulty,
	 * set by start.
	 */
	public long swingLowerBounds, swingUpperBounds;

	private boolean vibrationDone;
	private boolean minPowerReached;

	public Swing(String servecode, Context context)
	{
		this.context = context;
		difficulty = ServeDifficulty.getDifficulty(servecode);
		timingRange = difficulty.timingRange;
		perfectPower = difficulty.perfectPower;
		powerRange = difficulty.powerRange;
		maxPower = perfectPower + powerRange;
		minPower = perfectPower - powerRange;
		// Requires a numeric, mapped code. Otherwise Integer.valueOf throws NumberFormatException
		// or getByCode throws IllegalArgumentException, unlike getDifficulty, which falls back to
		// MEDIUM.
		Serve s = Serve.getByCode(Integer.valueOf(servecode));
		swingDelay = s.delay;
		powershot = isPowershot(servecode);
		debugTVC = TvcDebug.getTvc(servecode);
		df.setMaximumFractionDigits(1);
	}

	public void log(MotionDetector.AccelerationValues values, long time)
	{
		float pwrMagnitude = getAccelerationMagnitude(values);
		pwrMagnitude = Math.abs(pwrMagnitude);
		// DEBUG
		Logger.logTime(TAG, "swingTime: " + swingTime + " current:" + time + " Power: " + pwrMagnitude, time);
		
		// A sample counts only above minPower and within timingRange of swingTime in either
		// direction; among those, the largest magnitude wins and its time is kept.
		if (pwrMagnitude > minPower)
		{
			minPowerReached = true;
			Log.i(TAG, "min power reached");
			Log.i(TAG, "time: " + Math.abs(time - swingTime) + ", timingRange: " + timingRange);
			if (Math.abs(time - swingTime) <= timingRange)
			{
				if (pwrMagnitude > impactPower)
				{
					Log.i(TAG, "++ UPDATE power & timing");
					impactPower = pwrMagnitude;
					impactTime = time;
				}
			}
		}

		//vibrate
		if (!vibrationDone)
		{
			// Vibrates once, at the first sample on or after swingTime, if minPower was exceeded
			// at this or any earlier sample, even one outside the timing window.
			float diff = time - swingTime;
			Log.i(TAG, "diff: " + diff);
			if (diff >= 0 && minPowerReached)
			{
				Log.i(TAG, "vibrate on ball impact");
				HapticFeedback.vibrate(context, 100);
				vibrationDone = true;
			}
		}
	}
	
	public void setImpactPower(float power)
	{
		impactPower = power;
	}

	public void start(long nanoStartTime)
	{
		// Uses the same units as the start time passed in. FLAT's delay of 2100 with a start of
		// 10000 puts the ideal impact at 12100 and the bounds at 11100 and 13100.
		swingTime = swingDelay + nanoStartTime;
		swingLowerBounds = swingTime - MAX_TIMING_RANGE;
		swingUpperBounds = swingTime + MAX_TIMING_RANGE;
	}
	
	public ReturnScore finishSwing()
	{
		// reset current back to 0.
		currentAcceleration = 0f;
		// Power scoring
		Log.i(TAG, "impactPower=" + impactPower);
		Log.i(TAG, "impactTime=" + impactTime);
		int powerPercent;
		// At or above maxPower scores 100 and at or below minPower scores -100. Otherwise the
		// score is the signed deviation from perfectPower over powerRange, so HARD with
		// impactPower 20 gives (20-15)/10 = 0.5, or 50. Only currentAcceleration is reset here, so
		// impactPower and impactTime keep their values.
		if (impactPower >= maxPower)
		{
			powerPercent = 100;
		} 
		else if (impactPower <= minPower)
		{
			powerPercent = -100;
		} 
		else
		{
			float diff = impactPower - perfectPower;
			float ratio = diff / powerRange;
			powerPercent = (int) (ratio * 100);
		}
		
		// Timing scoring
		float timingRatio = (float) (impactTime - swingTime) / timingRange;
		Log.i(TAG, "timingPercentage:" + timingRatio);
		int timingPercent;
		if (timingRatio >= 1.0)
		{
			timingPercent = 100;
		} 
		else if (timingRatio <= -1.0)
		{
			timingPercent = -100;
		} 
		else
		{
			timingPercent = (int) (timingRatio * 100);
		}
		
		// Kept so that getReturnScore and toString can read it later; calculateScore runs before
		// its getters are logged.
		returnScore = new ReturnScore(powerPercent, timingPercent, difficulty, powershot);
		
		returnScore.calculateScore();
		
		Log.i(TAG, String.format("point:%d, score level:%s, power score: %d, timing score: %d", returnScore.getPoint(), returnScore.getLevel().toString(), returnScore.getPower(), returnScore.getTiming()));
	
		return returnScore;
	}
	
	private ReturnScore returnScore;
	
	public ReturnScore getReturnScore()
	{
		return returnScore;
	}
	private DecimalFormat df = new DecimalFormat();

	private float toFloatWithOneDecimal(float f)
	{
		String formatted = df.format(f);
		return Float.parseFloat(formatted);
	}

	// //////////////////////////////////////////////
	// Debug & TVC
	// //////////////////////////////////////////////

	private TvcDebug debugTVC;

	@Override
	public String toString()
	{
		// The tuning table exists only in debuggable builds (TvcDebug.create), and the scores only
		// after finishSwing.
		if (debugTVC == null || returnScore == null)
			return super.toString();
		String tunedTextSwing = "SWING: " + debugTVC.name + "\n\n";
		String tunedTextPerfectPower = "Tuned Perfect Power: " + debugTVC.getTunedPerfectPower() + "\n";
		String tunedTextPowerRange = "Tuned Power Range: " + debugTVC.getTunedPowerRange() + "\n";
		String tunedTextImpactPower = "**Impact Power**: " + impactPower + "\n";
		String tunedTextImpactScore = "**Impact Power Score**: " + returnScore.getPower() + "\n\n";
		String tunedTextTimingRange = "Tuned Timing Range: " + debugTVC.getTunedTimingRange() + "\n";
		String tunedTextDelay = "Tuned Delay: " + debugTVC.getTunedDelay() + "\n";
		String tunedTextSwingTime = "**Perfect Time**: " + swingTime + "\n";
		String tunedTextImpactTime = "**Impact Time**: " + impactTime + "\n";
		String tunedTextImpactTimingScore = "**Impact Time Score**: " + returnScore.getTiming() + "\n\n";
		String tunedTextFinalScore = "**SCORE**: " + returnScore.getPoint();
		return tunedTextSwing + tunedTextPerfectPower + tunedTextPowerRange + tunedTextImpactPower + tunedTextImpactScore + tunedTextTimingRange + tunedTextDelay + tunedTextSwingTime
				+ tunedTextImpactTime + tunedTextImpactTimingScore + tunedTextFinalScore;
	}
}
