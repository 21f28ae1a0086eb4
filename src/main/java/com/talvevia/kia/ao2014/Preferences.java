/*
 * Stores app settings and player registration data as typed key-value pairs in one private
 * SharedPreferences file, through a lazily created singleton. Each getter returns the stored value
 * or a fixed default, and each setter writes through its own editor and commit. The defaults are
 * mostly empty strings, false or 0, with exceptions: the country is "Australia", opt-in and
 * notifications are true, and the rating threshold comes from Constants. The message timestamp and
 * Facebook id have extra handling for absent and null values.
 */
package com.talvevia.kia.ao2014;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvevia.kia.ao2014.object.Constants;

import java.util.Date;

public class Preferences
{
	private final static String TAG = Preferences.class.getSimpleName();

	/**
	 * The file name; every key below lives in this one file.
	 */
	private final static String PREFS_NAME = "com.talvevia.kia.gameon2015";
	private final static String PREFS_KEY_LOGIN_WITH_FB_REQUESTED = "login_with_facebook";
	private static final String PREFS_KEY_T_AND_C_ACCEPTED = "t_and_c_accepted";
	private static final String PREFS_KEY_SHOWN_TUTORIAL = "shown_tutorial";
	
	private static final String PREFS_KEY_REG_PLAYER_FIRST_NAME = "reg_player_first_name";
	private static final String PREFS_KEY_REG_PLAYER_LAST_NAME = "reg_player_last_name";
	private static final String PREFS_KEY_REG_PLAYER_EMAIL = "reg_player_email";
	private static final String PREFS_KEY_REG_PLAYER_COUNTRY = "reg_player_country";
	private static final String PREFS_KEY_REG_PLAYER_MOBILE = "reg_player_mobile";
	private static final String PREFS_KEY_REG_PLAYER_USERNAME = "reg_player_username";
	private static final String PREFS_KEY_REG_PLAYER_FACEBOOK_ID = "reg_player_facebook_id";
	
	private static final String PREFS_KEY_REG_OPTIN_ACCEPTED = "reg_optin_accepted";
	private static final String PREFS_KEY_REG_T_AND_C_ACCEPTED = "reg_t_and_c_accepted";
	
	private static final String PREFS_KEY_QUIZ_CURRENT_INDEX = "quiz_current_index";
	private static final String PREFS_KEY_RATE_NO_THANKS = "rate_no_thanks";
	private static final String PREFS_KEY_RATE_AFTER_X_GAMES = "rate_after_x_games";
	
	private static final String PREFS_KEY_MESSAGE_TEXT = "messages_text";
	private static final String PREFS_KEY_MESSAGE_LAST_UPDATED = "messages_last_updated";

	private static final String PREFS_KEY_GCM_NOTIFICATION_KEY = "gcm_notification";
	private static final String PREFS_KEY_REGISTER_WITH_FACEBOOK = "register_with_facebook";	
	private static final String PREFS_KEY_FACEBOOK = "facebook_social_id";
	private final SharedPreferences prefs;

	private static Preferences sInstance;

	/**
	 * The first call creates the instance and opens the file through that call's context. Later
	 * calls return the same instance and ignore their context.
	 */
	public static Preferences getInstance(Context context)
	{
		if (sInstance == null)
			sInstance = new Preferences(context);
		return sInstance;
	}

	private Preferences(Context context)
	{
		// MODE_PRIVATE keeps the file readable only by this app.
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean getLoginWithFacebookRequested()
	{
		return prefs.getBoolean(PREFS_KEY_LOGIN_WITH_FB_REQUESTED, false);
	}

	public void setLoginWithFacebookRequested(boolean bRequested)
	{
		// commit writes synchronously on the calling thread and its boolean result is ignored. The
		// same pattern is used by every setter.
		prefs.edit().putBoolean(PREFS_KEY_LOGIN_WITH_FB_REQUESTED, bRequested).commit();
	}
	
	public boolean getTutorialShown()
	{
		return prefs.getBoolean(PREFS_KEY_SHOWN_TUTORIAL, false);
	}

	public void setTutorialShown(boolean bShown)
	{
		prefs.edit().putBoolean(PREFS_KEY_SHOWN_TUTORIAL, bShown).commit();
	}
	
	public boolean getTAndCAccepted()
	{
		// Defaults to false, so until set the navigation drawer in PanoramaActivity stays locked
		// closed.
		return prefs.getBoolean(PREFS_KEY_T_AND_C_ACCEPTED, false);
	}

	public void setTAndCAccepted(boolean bAccepted)
	{
		prefs.edit().putBoolean(PREFS_KEY_T_AND_C_ACCEPTED, bAccepted).commit();
	}

	public String getRegPlayerFirstName()
	{
		return prefs.getString(PREFS_KEY_REG_PLAYER_FIRST_NAME, "");
	}

	public void setRegPlayerFirstName(String regPlayerFirstName)
	{
		prefs.edit().putString(PREFS_KEY_REG_PLAYER_FIRST_NAME, regPlayerFirstName).commit();
	}
	public String getRegPlayerLastName()
	{
		return prefs.getString(PREFS_KEY_REG_PLAYER_LAST_NAME, "");
	}
	
	public void setRegPlayerLastName(String regPlayerLastName)
	{
		prefs.edit().putString(PREFS_KEY_REG_PLAYER_LAST_NAME, regPlayerLastName).commit();
	}
	
	public String getRegPlayerEmail()
	{
		return prefs.getString(PREFS_KEY_REG_PLAYER_EMAIL, "");
	}
	
	public void setRegPlayerEmail(String regPlayerEmail)
	{
		prefs.edit().putString(PREFS_KEY_REG_PLAYER_EMAIL, regPlayerEmail).commit();
	}
	
	public String getRegPlayerCountry()
	{
		// A player who never picked a country reads "Australia" rather than an empty string.
		return prefs.getString(PREFS_KEY_REG_PLAYER_COUNTRY, "Australia");
	}
	
	public void setRegPlayerCountry(String regPlayerCountry)
	{
		prefs.edit().putString(PREFS_KEY_REG_PLAYER_COUNTRY, regPlayerCountry).commit();
	}
	
	public String getRegPlayerMobile()
	{
		return prefs.getString(PREFS_KEY_REG_PLAYER_MOBILE, "");
	}
	
	public void setRegPlayerMobile(String regPlayerMobile)
	{
		prefs.edit().putString(PREFS_KEY_REG_PLAYER_MOBILE, regPlayerMobile).commit();
	}
	
	public String getRegPlayerUsername()
	{
		return prefs.getString(PREFS_KEY_REG_PLAYER_USERNAME, "");
	}
	
	public void setRegPlayerUsername(String regPlayerUsername)
	{
		prefs.edit().putString(PREFS_KEY_REG_PLAYER_USERNAME, regPlayerUsername).commit();
	}
	
	public boolean getRegOptinAccepted()
	{
		// Opt-in defaults to true, unlike the terms flag, which defaults to false.
		return prefs.getBoolean(PREFS_KEY_REG_OPTIN_ACCEPTED, true);
	}
	
	public void setRegOptinAccepted(boolean bAccepted)
	{
		prefs.edit().putBoolean(PREFS_KEY_REG_OPTIN_ACCEPTED, bAccepted).commit();
	}
	
	public boolean getRegTAndCAccepted()
	{
		return prefs.getBoolean(PREFS_KEY_REG_T_AND_C_ACCEPTED, false);
	}
	
	public void setRegTAndCAccepted(boolean bAccepted)
	{
		prefs.edit().putBoolean(PREFS_KEY_REG_T_AND_C_ACCEPTED, bAccepted).commit();
	}
	
	public int getQuizCurrentIndex()
	{
		return prefs.getInt(PREFS_KEY_QUIZ_CURRENT_INDEX, 0);
	}
	
	public void setQuizCurrentIndex(int index)
	{
		prefs.edit().putInt(PREFS_KEY_QUIZ_CURRENT_INDEX, index).commit();
	}
	
	public boolean getRateNoThanks()
	{
		return prefs.getBoolean(PREFS_KEY_RATE_NO_THANKS, false);
	}
	
	public void setRateNoThanks(boolean noThanks)
	{
		prefs.edit().putBoolean(PREFS_KEY_RATE_NO_THANKS, noThanks).commit();
	}
	
	public int getRateAfterXGames()
	{
		// Until a value is stored, the threshold is Constants.RATE_AFTER_X_GAMES.
		return prefs.getInt(PREFS_KEY_RATE_AFTER_X_GAMES, Constants.RATE_AFTER_X_GAMES);
	}
	
	public void setRateAfterXGames(int games)
	{
		prefs.edit().putInt(PREFS_KEY_RATE_AFTER_X_GAMES, games).commit();
	}
	
	public String getMessageText()
	{
		return prefs.getString(PREFS_KEY_MESSAGE_TEXT, "");
	}
	
	public void setMessageText(String jsonString)
	{
		prefs.edit().putString(PREFS_KEY_MESSAGE_TEXT, jsonString).commit();
	}
	
	public Date getMessageLastUpdated()
	{
		// An absent key reads as 0, and any value of 0 or less is returned as null rather than as
		// a Date near the epoch.
		long longDate = prefs.getLong(PREFS_KEY_MESSAGE_LAST_UPDATED, 0);
		Date retDate = null;
		if(longDate > 0)
			retDate = new Date(longDate);
		return retDate;
	}
	
	public void setMessageLastUpdated(Date dateTime)
	{
		// A null dateTime throws NullPointerException here before anything is written.
		prefs.edit().putLong(PREFS_KEY_MESSAGE_LAST_UPDATED, dateTime.getTime()).commit();
	}
	
	public boolean getGcmNotificationOn()
	{
		// Notifications count as on until explicitly turned off.
		return prefs.getBoolean(PREFS_KEY_GCM_NOTIFICATION_KEY, true);
	}
	
	public void setGcmNotificationOn(boolean isOn)
	{
		prefs.edit().putBoolean(PREFS_KEY_GCM_NOTIFICATION_KEY, isOn).commit();
	}
	/**
	 * Sets the facebook facebookId as the social key
	 */
	public void setTiedFacebookId(String facebookId) 
	{
		// A null id is stored as an empty string, so hasTiedFacebookId then reports false.
		if (facebookId == null) facebookId = new String();
		prefs.edit().putString(PREFS_KEY_FACEBOOK, facebookId).commit();
	}

	/**
	 * @return the facebook facebookId if tied with this account
	 * or empty string if there is not facebook tied
	 */
	public String getTiedFacebookId()
	{
		return prefs.getString(PREFS_KEY_FACEBOOK, new String());
	}

	/**
	 * @return true if there is a facebook tied with this account
	 */
	public boolean hasTiedFacebookId() {
		// An id that is only whitespace also counts as not tied.
		return getTiedFacebookId().trim().length() != 0;
	}
}
