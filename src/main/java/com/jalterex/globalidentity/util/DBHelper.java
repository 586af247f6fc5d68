package com.jalterex.globalidentity.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton helper that copies a prebuilt database from assets into the app's databases folder on
 * first run. Opens are reference-counted so that the last caller's close releases the shared
 * handle.
 */
public class DBHelper extends SQLiteOpenHelper {

	// The Android's default system path of your application database.
	private static String DB_PATH = "/data/data/com.jalterex.globalidentity/databases/";
	/**
	 * This is also the asset name read by copyDataBase, so the asset file must carry this name.
	 */
	private static String DB_NAME = "database.sqlite";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which runs updateVersion4.
	 */
	private static final int DATABASE_VERSION = 2;
	private SQLiteDatabase myDataBase;
	private final Context myContext;
	private AtomicInteger mOpenCounter = new AtomicInteger();
	
	/**
	 * Constructor Takes and keeps a reference of the passed context in order to access to the application assets and
	 * resources.
	 * 
	 * @param context
	 */
	private DBHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		this.myContext = context;
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
	}

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to access to the application assets and
	 * resources.
	 * 
	 * @param context
	 */
	private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.myContext = context;
	}

	private static DBHelper instance;

	/**
	 * Builds the singleton and makes sure the database file exists. Further calls do nothing once
	 * an instance is set.
	 */
	public static synchronized void initializeInstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(context);
			try {
				instance.createDataBase();
			} catch (IOException ioe) {
				instance = null;
				throw new Error("Unable to initialize database");
			}
		}
	}

	/**
	 * Throws until initializeInstance has completed.
	 */
	public static synchronized DBHelper getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DBHelper.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
		}

		return instance;
	}

	/**
	 * Only the first of overlapping callers opens the file, and all of them get the same handle.
	 * Pair every call with one closeDatabase.
	 */
	public SQLiteDatabase openDatabase() {
        if(mOpenCounter.incrementAndGet() == 1) {
			instance.openDataBase();
        }
        return myDataBase;
    }

    /**
     * The shared handle is closed when the count returns to zero.
     */
    public void closeDatabase() {
	   if(mOpenCounter.decrementAndGet() == 0) {
			close();
       }
    }

	/**
	 * Left empty because tables come from the copied asset file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	/**
	 * updateVersion4 checks before adding anything, so running it again leaves an existing row and
	 * table alone.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		updateVersion4();
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean databaseExist() {
	    File dbFile = new File(DB_PATH + DB_NAME);
	    return dbFile.exists();

	}

	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	private void createDataBase() throws IOException {
		// On API 8 to 10, existence is tested by file presence. Elsewhere it is tested by opening
		// read-write, so any open failure counts as missing.
		boolean dbExist = Build.VERSION.SDK_INT > 7 && Build.VERSION.SDK_INT < 11 ? databaseExist() : checkDataBase();

		if (!dbExist) {
			// By calling this method and empty database will be created into the default system path
			// of your application so we are gonna be able to overwrite that database with our database.
			this.getReadableDatabase();
			try {
				copyDataBase();
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		try {
			String myPath = DB_PATH + DB_NAME;
			// An SQLiteException here means no usable database. The handle only proves the file
			// opens and is closed at once.
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			// database don't exist yet.
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null ? true : false;
	}

	/**
	 * Copies your database from your local assets-folder to the just created empty database in the system folder, from
	 * where it can be accessed and handled. This is done by transferring byte stream.
	 * 
	 * @throws IOException
	 * */
	private void copyDataBase() throws IOException {
		// Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(DB_NAME);
		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;
		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * Fills the shared handle that openDatabase hands out.
	 */
	private void openDataBase() throws SQLException {
		// Open the database
		String myPath = DB_PATH + DB_NAME;
		myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Closes the shared handle as well as any connection the base helper opened, such as the one
	 * from getReadableDatabase.
	 */
	@Override
	public synchronized void close() {

		if (myDataBase != null)
			myDataBase.close();

		super.close();
	}

	/**
	 * Needs the database open and a settings row for the key. Only the first matching row is read.
	 */
	public String getSettingValueForkey(String settingsKey) {
		String value = "";
		Cursor c = myDataBase.rawQuery("select value from settings where key = ?", new String[] { settingsKey });
		if (c != null) {
			c.moveToFirst();
			value = c.getString(c.getColumnIndex("value"));
			c.close();
		}
		
		return value;
	}

	/**
	 * Keeps one settings row per key: inserts on first use, then updates the value.
	 */
	public void setSettingValue(String key, String value) {
		if(!existsKey(key)) {
			myDataBase.execSQL("Insert into settings (key, value) Values (?,?)", new String[]{key, value});
		} else {
			myDataBase.execSQL("Update settings Set value = ? where key = ?", new String[]{value, key});
		}
	}

	/**
	 * True when at least one settings row has this key, whatever its value.
	 */
	private boolean existsKey(String key) {
		boolean value = false;
		Cursor c = myDataBase.rawQuery("select value from settings where key = ?", new String[] { key });
		if (c != null) {
			if(c.getCount() > 0) {
				value = true;
			}
			c.close();
		}
		
		return value;
	}
	
	/**
	 * Logged in means the userName setting holds a non-empty value. That row must exist.
	 */
	public boolean IsUserLoggedIn()
	{		
		boolean value = false;
		Cursor c = myDataBase.rawQuery("select value from settings where key = ?", new String[] { Model.SettingKeys.userName.toString() });
		if (c != null) {
			c.moveToFirst();
			String userName = c.getString(c.getColumnIndex("value"));
			if(userName.length() > 0) {
				value = true;
			}
			c.close();
		}
		
		return value;
	}

	public String getCountryNameForCode(String code)
	{		
		String value = "";
		// Code must match a country row. The first match's name is returned.
		Cursor c = myDataBase.rawQuery("select Name from country where Code = ?", new String[] { code });
		if (c != null) {
			c.moveToFirst();
			value = c.getString(c.getColumnIndex("Name"));
			c.close();
		}
		
		return value;
	}

	/**
	 * Returns countries sorted by name, or an empty list when the table has no rows.
	 */
	public List<Model.Country> getAllCountries()
	{		
		List<Model.Country> countries = new ArrayList<Model.Country>();
		Cursor c = myDataBase.rawQuery("Select Code, Name From Country Order By Name", null);
		
		if (c != null) {

			c.moveToFirst();
			// moveToFirst returns false on zero rows, so the loop body never runs then.
			if (c.moveToFirst()) {
				do {
					Model.Country nm = new Model.Country();
					nm.CountryCode = c.getString(c.getColumnIndex("Code"));
					nm.CountryName = c.getString(c.getColumnIndex("Name"));
					countries.add(nm);

				} while (c.moveToNext());
			}
			
			c.close();
		}
		
		return countries;
	}
	
	/**
	 * Migration that can run repeatedly. It adds the userId setting with an empty value and the
	 * userdetails table only when each is missing.
	 */
	public void updateVersion4()
	{
		 if(!existsKey("userId")) {
			myDataBase.execSQL("Insert into settings (key, value) Values ('userId','')");
		}

		 // The query fails when the userdetails table is missing
		 boolean isTableExists = false;
		 try {
		  // Probe query. Any exception means the table or one of these columns is absent, which
		  // leaves isTableExists false.
		  Cursor cursor = myDataBase.rawQuery("Select userid, name,imageurl From userdetails", null);
		  if (cursor != null) {
		   cursor.moveToFirst();
		   isTableExists = true;
		   cursor.close();
		  }
		 } catch (Exception e) {
		 }
		 
		 if(!isTableExists) {
			 myDataBase.execSQL("CREATE TABLE `userdetails` (" +
			 		"`userid`\tINTEGER," +
			 		"`name`\tTEXT," +
			 		"`imageurl`\tTEXT," +
			 		"PRIMARY KEY(userid)" +
			 		");");
			 
		 }
	}

	/**
	 * Index 0 holds latitude and index 1 longitude, both as stored text.
	 */
	public String[] getLongLatForCountryCode(String countryCode) {
		String[] latlong = new String[2];
		Cursor c = myDataBase.rawQuery("Select Latitude, Longitude From Country where code = ?", new String[]{countryCode});
		if (c != null) {

			c.moveToFirst();
			latlong[0] = c.getString(c.getColumnIndex("Latitude"));
			latlong[1] = c.getString(c.getColumnIndex("Longitude"));
			c.close();
		}
		return latlong;
	}

	/**
	 * When the user is not cached locally, returns a new response with every field at its default.
	 */
	public Model.GetUserNameImageResponse getUserDetails(int fromUserId) {
		Model.GetUserNameImageResponse userDetails = new Model.GetUserNameImageResponse();
		Cursor c = myDataBase.rawQuery("Select userid, name,imageurl From userdetails where userid = ?", new String[]{String.valueOf(fromUserId)});
		
		if (c != null) {

			c.moveToFirst();
			if (c.getCount() > 0) {
				userDetails.FullName = c.getString(c.getColumnIndex("name"));
				userDetails.UserId = c.getInt(c.getColumnIndex("userid"));
				userDetails.ProfileImageUrl = c.getString(c.getColumnIndex("imageurl"));
			}
			c.close();
		}
		return userDetails;
	}

	/**
	 * userid is the primary key, so adding the same UserId twice fails the constraint and execSQL
	 * throws.
	 */
	public void addUserDetails(Model.GetUserNameImageResponse resp) {
		myDataBase.execSQL("Insert into userdetails (userid, name,imageurl) Values (?,?,?)", new String[]{String.valueOf(resp.UserId), resp.FullName, resp.ProfileImageUrl});
	}

}
