/*
 * Stores the player's game and quiz scores in a local SQLite database with two tables: myscore,
 * one row per play plus one running quiz row, and setting, holding an encrypted running total of
 * scores made before registration. Each public method opens the database, does its work and closes
 * it, all through one static handle, so calls must not overlap. getPreRegisterTotal checks the
 * myscore sum against the encrypted total and yields zero when they differ. createTables must run
 * before the other methods on a new database, and it wipes existing data.
 */
package com.talvevia.kia.ao2014.object;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannetia.android.lib.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

	private final String TAG = DatabaseManager.class.getSimpleName();

	private  final int NOT_SHARED = 0;
	private  final int NOT_SUBMITTED = 0;
	private  final int SHARED = 1;
	private  final int SUBMITTED = 1;
	/**
	 * Plain text of the setting key; the stored key is its encrypted form, never this text.
	 */
	private final String TOTAL_COLUMN_NAME = "eE9_rnDi@";

	private static DatabaseManager dbManager;
	/**
	 * Shared by all calls and replaced on each openDatabase, so one method closing it ends access
	 * for any other still in progress.
	 */
	private static SQLiteDatabase database;
	private Context context;

	private DatabaseManager(Context context) {
		this.context = context;
	}

	/**
	 * Lazily created; the Context from the first call is kept and later ones are ignored.
	 */
	public static DatabaseManager getInstance(Context context) {
		if (dbManager == null) {
			dbManager = new DatabaseManager(context);
		}
		return dbManager;
	}

	/**
	 * EncryptionUtil uses a fixed key and IV, so this returns the same string on every call, which
	 * is what lets WHERE key = ? find the row.
	 */
	private String getTotalColumnName() {
		return EncryptionUtil.encrypt(TOTAL_COLUMN_NAME);
	}

	private void openDatabase() {
		database = context.openOrCreateDatabase("kia.db", Context.MODE_PRIVATE, null);
	}

	private void closeDatabase() {
		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	private Cursor rawQuery(String sql, String[] selectionArgs) {
		return database.rawQuery(sql, selectionArgs);
	}

	private void execute(String sql) {
		if (database != null) {
			database.execSQL(sql);
		}
	}

	private void execute(String sql, Object[] bindArgs) {
		if (database != null) {
			database.execSQL(sql, bindArgs);
		}
	}

	/**
	 * Pass true to open and close around the query; gamePlayed passes false because it already
	 * holds the handle, and closing here would end its later writes. Returns null when the row is
	 * missing or its value is empty.
	 */
	private Integer getTotalFromSetting(boolean openDatabase) {

		Integer total = null;

		if (openDatabase) {
			openDatabase();
		}

		String sql = "SELECT value FROM setting WHERE key = ?";
		Cursor c = rawQuery(sql, new String[] { getTotalColumnName() });

		if (c.moveToFirst()) {
			String encryptedValue = c.getString(0);

			if (encryptedValue != null && !encryptedValue.isEmpty()) {
				String decryptedValue = EncryptionUtil.decrypt(encryptedValue);
				// Decrypted text keeps the space padding, so trim is needed: 42 comes back as 42
				// followed by 14 spaces.
				total = Integer.parseInt(decryptedValue.trim());
			}

		}
		c.close();

		if (openDatabase) {
			closeDatabase();
		}

		return total;
	}

	public  List<MyScore> getMyScores() {
		List<MyScore> scores = new ArrayList<MyScore>();

		openDatabase();

		String sql = "SELECT * FROM myscore ORDER BY id DESC";
		Cursor c = rawQuery(sql, null);
		while (c.moveToNext()) {
			MyScore record = new MyScore();
			record.setId(c.getLong(c.getColumnIndex("id")));
			// time is read from the id column; quiz rows get currentTimeMillis as their id.
			record.setTime(c.getLong(c.getColumnIndex("id")));
			record.setScore(c.getInt(c.getColumnIndex("score")));
			record.setLevel(c.getString(c.getColumnIndex("level")));

			int shared = c.getInt(c.getColumnIndex("shared"));
			record.setShared(shared == SHARED);

			int submitted = c.getInt(c.getColumnIndex("submitted"));
			record.setSubmitted(submitted == SUBMITTED);

			scores.add(record);
		}
		c.close();

		closeDatabase();

		return scores;
	}

	public  void createTables() {
		openDatabase();

		// Dropping first makes this a reset: any stored scores and the encrypted total are lost.
		execute("DROP TABLE IF EXISTS myscore");

		execute("CREATE TABLE myscore (id LONG, score INTEGER, level VARCHAR, shared INTEGER, submitted INTEGER)");

		execute("DROP TABLE IF EXISTS setting");

		/* setting will have only 1 record which stores the pre-registration total encrypted. This is used to cross-check the total score */
		execute("CREATE TABLE setting (key VARCHAR, value VARCHAR)");

		closeDatabase();
	}

	/**
	 * Calculate the pre-registration total score by cross-checking the total score against the total recorded in setting table
	 * @return pre-registration total score
	 */
	public  int getPreRegisterTotal() {

		int preRegisterTotal = 0;
		int totalScore = getTotalScore(false);
		Integer totalInSetting = getTotalFromSetting(true);
		// A missing setting row counts as valid. Example: myscore sums to 120 and setting holds
		// 120, result 120; if setting holds 100, result 0.
		boolean isValidTotal = totalInSetting == null || totalScore == totalInSetting;

		Log.i(TAG, "pre-register total: " + totalScore + ", total in setting: " + totalInSetting + ", valid total: " + isValidTotal);

		if (isValidTotal) {
			preRegisterTotal = totalScore;
		}

		return preRegisterTotal;
	}

	/**
	 * SQLite total() yields 0.0 on an empty table rather than NULL, so moveToFirst always finds
	 * one row and getInt truncates the floating value.
	 */
	public  int getTotalScore(boolean submittedOnly) {
		openDatabase();

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT total(score) FROM myscore ");

		if (submittedOnly) {
			sql.append(" WHERE submitted =  1");
		}

		Cursor c = rawQuery(sql.toString(), null);
		c.moveToFirst();
		int total = c.getInt(0);
		c.close();
		closeDatabase();
		return total;
	}

	public  void gameScoreShared(long id) {
		openDatabase();
		execute("UPDATE myscore set shared = ? where id = ?", new Object[] { SHARED, id });
		closeDatabase();
	}

	public  void gameScoreSubmitted(long id) {
		openDatabase();
		execute("UPDATE myscore set submitted = ? where id = ?", new Object[] { SUBMITTED, id });
		closeDatabase();
	}

	public  void allGameScoresSubmitted() {
		openDatabase();
		execute("UPDATE myscore set submitted = ? ", new Object[] { SUBMITTED });
		closeDatabase();
	}

	/**
	 * Keeps one myscore row for the quiz, with level equal to QUIZ_CODE, adding each new point
	 * value to it. Example: stored score 5 and point 3 give 8, with id reset to the current time
	 * and shared cleared.
	 */
	public  void quizScoreSubmitted(int point) {
		openDatabase();
		int id = 0;
		int score = 0;

		String sql = "SELECT id, score FROM myscore WHERE level = ?";
		Cursor c = rawQuery(sql, new String[]{Constants.QUIZ_CODE});
		if (c != null && c.moveToFirst()) {
			id = c.getInt(0);
			score = c.getInt(1);
		}
		c.close();

		// id 0 stands for no row found, since a real row's id comes from currentTimeMillis.
		if (id == 0) { // there is no quiz record yet
			sql = "INSERT INTO myscore VALUES (?,?,?,?,?)";
			execute(sql, new Object[] { System.currentTimeMillis(), point,
                    Constants.QUIZ_CODE, NOT_SHARED, SUBMITTED });
		} else { // we have a record, updating it
			sql = "UPDATE myscore SET id = ?, score = ?, shared = ?, submitted = ? WHERE level = ?";
			execute(sql, new Object[] { System.currentTimeMillis(), score + point, NOT_SHARED, SUBMITTED, Constants.QUIZ_CODE});
		}

		closeDatabase();
	}

	/**
	 * Log the game play detail in database
	 * @param id
	 * @param score
	 * @param campaignCode
	 * @param preregister true if the user is pre-registered otherwise false
	 */
	public  void gamePlayed(long id, int score, String campaignCode,
							boolean preregister) {
		openDatabase();

		String sql = "INSERT INTO myscore VALUES (?,?,?,?,?)";

		// store the record in myscore table
		execute(sql, new Object[]{id, String.valueOf(score), campaignCode, NOT_SHARED, NOT_SUBMITTED});

		// Example: setting holds 50 and this score is 30, so 80 is encrypted and written back with
		// UPDATE; with no row yet, 30 is inserted.
		if (!preregister) { // no user found, store this score as pre-register score

			Integer total = getTotalFromSetting(false);

			boolean rowExists = total != null;

			if (!rowExists) { // not created yet ...
				total = score;
			} else {
				total += score; // update
			}

			String encryptedTotal = EncryptionUtil.encrypt(String.valueOf(total));

			if (rowExists) {
				execute("UPDATE setting set value = ? where key = ?", new Object[]{encryptedTotal, getTotalColumnName()});
			} else {
				execute("INSERT INTO setting VALUES (?,?)", new Object[]{getTotalColumnName(), encryptedTotal});
			}
		}

		closeDatabase();
	}

	public  void printAll() {
		openDatabase();

		Log.i(TAG, "Table: myscore");
		String sql = "SELECT * FROM myscore ORDER BY id DESC";
		Cursor c = rawQuery(sql, null);
		Log.i(TAG, "Columns: id, score, level, shared, submitted");
		while (c.moveToNext()) {
			long id = c.getLong(c.getColumnIndex("id"));
			int score = c.getInt(c.getColumnIndex("score"));
			String level = c.getString(c.getColumnIndex("level"));
			int shared = c.getInt(c.getColumnIndex("shared"));
			int submitted = c.getInt(c.getColumnIndex("submitted"));
			Log.i(TAG, "Row: id" + id + ", score: " + score + ", level: " + level + ", shared: " + shared + ", submitted: " + submitted);
		}
		c.close();

		sql = "SELECT total(score) FROM myscore";
		c = rawQuery(sql, null);
		c.moveToFirst();
		int allTotal = c.getInt(0);
		c.close();
		Log.i(TAG, "All total score: " + allTotal);

		sql = "SELECT total(score) FROM myscore WHERE submitted = 1 ";
		c = rawQuery(sql, null);
		c.moveToFirst();
		int submittedTotal = c.getInt(0);
		c.close();
		Log.i(TAG, "All submitted score: " + submittedTotal);

		Log.i(TAG, "Table: setting");
		sql = "SELECT * FROM setting ";
		c = rawQuery(sql, null);
		Log.i(TAG, "columns: key, value");
		if (c.moveToFirst()) {
			String encryptedKey = c.getString(c.getColumnIndex("key"));
			String encryptedValue = c.getString(c.getColumnIndex("value"));

			Log.i(TAG, "Encrypted key: " + encryptedKey + ", encrypted value: " + encryptedValue);
			String key = EncryptionUtil.decrypt(encryptedKey);
			String value = EncryptionUtil.decrypt(encryptedValue);

			Log.i(TAG, "key: " + key + ",  value: " + value);
		} else {
			Log.i(TAG, "No row for setting");
		}
		c.close();

		closeDatabase();
	}
}
