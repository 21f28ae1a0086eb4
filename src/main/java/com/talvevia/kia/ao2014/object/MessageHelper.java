/*
 * Manages a rotating list of in-game messages, each shown a set number of times. setMessages loads
 * and sorts the list from JSON, either fresh or from the copy retrieveList reads back; getMessage
 * picks the first message with a count left, and gamePlayed uses up one count of it. doOnPause
 * saves the list with its remaining counts to preferences, so the rotation resumes later. It also
 * maps icon names to drawables and stores the last update time.
 */
package com.talvevia.kia.ao2014.object;

import android.content.Context;

import com.lannetia.android.lib.util.Log;
import com.talvevia.kia.ao2014.Preferences;
import com.talvevia.kia.ao2014.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHelper {

	private static final String TAG = MessageHelper.class.getSimpleName();

	private static MessageHelper helper;
	private static Preferences prefs;

	/**
	 * Default count for a message without numRemain, and the value all counts are reset to.
	 */
	private final int NUM_REMAINING = 1;
	private final String JSON_KEY_ID = "id";
	private final String JSON_KEY_MESSAGE = "message";
	private final String JSON_KEY_ICON = "icon";
	private final String JSON_KEY_TYPE = "type";
	private final String JSON_KEY_NUM_REMAIN = "numRemain";

	private final String ICON_CAR = "message_car";
	private final String ICON_KIA = "message_kia";
	private final String ICON_SEVEN = "message_seven_year";
	private final String ICON_PRIZE = "message_prize";


	// Local member
	private List<Message> messages;
	/**
	 * Last message handed out; gamePlayed decrements it, and getMessage returns it unchanged when
	 * nothing new is chosen, including when the list is empty.
	 */
	private Message current;

	private MessageHelper() {

	}

	public static MessageHelper getInstance(Context ctx) {
		
		if (helper == null) {
			helper = new MessageHelper();
			prefs = Preferences.getInstance(ctx);
		}
		return helper;
	}

	/**
	 * Get the first Message that still has displays remaining, resetting all counts once every message was displayed.
	 * Null will be returned if no list retrieved.
	 * @return current Message object 
	 */
	public Message getMessage() {

		Message msg;

		if (messages != null) {

			// Once every count is 0, all are reset; with A and B both at 0, both become 1 and the
			// loop below picks A.
			if (isAllDisplayed()) {
				for (Message message : messages) {
					message.setNumberRemaining(NUM_REMAINING);
				}
			} 

			// Picks the first in sorted order, so with A and B at 1, A is shown until gamePlayed
			// takes its count to 0, then B.
			for (int i = 0; i < messages.size(); i++) {

				msg = messages.get(i);

				if (msg.getNumberRemaining() > 0) {
					current = msg;
					break;
				}		
			}
		} 

		return current;
	}

	public void gamePlayed() {
		
		if (current != null) {
			current.setNumberRemaining(current.getNumberRemaining() - 1);  
		}
		
	}
	
	public void doOnPause() {
		if (messages != null)  {
			JSONArray jsonArray = new JSONArray();
			
			for (Message m : messages) {
				JSONObject json = new JSONObject();
				
				try {
					// Empty fields are left out, and numRemain is always written, so setMessages
					// restores each count rather than defaulting it to 1.
					if (m.getId() > 0) {
						json.put(JSON_KEY_ID, m.getId());
					}
					if (m.getMessage() != null && !m.getMessage().isEmpty()) {
						json.put(JSON_KEY_MESSAGE, m.getMessage());
					}
					if (m.getIcon() != null && !m.getIcon().isEmpty()) {
						json.put(JSON_KEY_ICON, m.getIcon());
					}
					if (m.getType() != null) {
						json.put(JSON_KEY_TYPE, m.getType().toString().toUpperCase());
					}
					json.put(JSON_KEY_NUM_REMAIN, m.getNumberRemaining());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				jsonArray.put(json);
			}
			
			String jsonString = jsonArray.toString();
			Log.i(TAG, "JSON String: " + jsonString);
			prefs.setMessageText(jsonString);
		}
	}
	
	/**
	 * Keep the list of Message for the current game session
	 * @param jsonArray - array of Message objects in json string format
	 */
	public void setMessages(JSONArray jsonArray) {
		
		// A null array keeps the previous list; an element that fails to parse is skipped.
		if (jsonArray != null) {
			messages = new ArrayList<Message>();

			for (int i = 0; i < jsonArray.length(); i++) {
					
				try {
					JSONObject jo = jsonArray.getJSONObject(i);
					Message m = new Message();
					m.setId(jo.optLong(JSON_KEY_ID));
					m.setMessage(jo.optString(JSON_KEY_MESSAGE));
					m.setIcon(jo.optString(JSON_KEY_ICON));
					m.setTypeByName(jo.optString(JSON_KEY_TYPE));
					int numRemaining = NUM_REMAINING;
					if (jo.has(JSON_KEY_NUM_REMAIN)) {
						numRemaining = jo.getInt(JSON_KEY_NUM_REMAIN);
					}
					m.setNumberRemaining(numRemaining);
					
					messages.add(m);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} 
		
		if (messages != null && messages.size() > 0) {
			// Sorted by Message's own ordering, which decides the display order in getMessage.
			Collections.sort(messages);
		}
		
		Log.i(TAG, "list: " + messages);
		
	}
	
	
	/**
	 * Returns null when nothing is stored or the stored text is not a JSON array.
	 */
	public JSONArray retrieveList() {
		
		JSONArray jsonArray = null;
		
		String json = prefs.getMessageText();
		
		if (json != null && !json.isEmpty()) {
			
			try {
				jsonArray = new JSONArray(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		return jsonArray;
		
	}
	
	/**
	 * True for a null or empty list, so the reset in getMessage does nothing there.
	 */
	private boolean isAllDisplayed() {
		boolean allDone = true;
		
		if (messages != null) {
			
			for (Message m : messages) {
				if (m.getNumberRemaining() > 0) {
					allDone = false;
					break;
				}
			}
		}
		
		return allDone;
	}

	
	/**
	 * Returns -1 when the icon is null or not one of the four known names.
	 */
	public int getIconId(Message message) {
		int drawableId = -1;
		
		String icon = message.getIcon();
		
		if (icon != null) {
			
			if (icon.equals(ICON_CAR)) {
				
				drawableId = R.drawable.message_car; 
				
			} else if (icon.equals(ICON_KIA)) {
				
				drawableId = R.drawable.message_kia;
				
			} else if (icon.equals(ICON_SEVEN)) {
				
				drawableId = R.drawable.message_seven;
				
			} else if (icon.equals(ICON_PRIZE)) {
				
				drawableId = R.drawable.message_prize;
				
			}
			
		}
		
		return drawableId;
	}
	
	public void setLastUpdate(Date date) {
		prefs.setMessageLastUpdated(date);
	}
	
	public Date getLastUpdate() {
		return prefs.getMessageLastUpdated();
	}

	public boolean hasMessages() {
		return messages != null && messages.size() > 0; 
	}
}
