package psv.apps.expmanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import psv.apps.expmanager.core.classmodel.DataBaseHelper;

/**
 * Singleton over one SQLite file opened by path. Its schema comes from the bundled asset copy and
 * UpgradeDB, not from the helper callbacks.
 */
public final class DataBase extends DataBaseHelper {
	
	private static final String DB_NAME = "database.sqlite";
	private static String DB_PATH;
	private SQLiteDatabase _sqlDataBase;
	private Context mContext;
	
	// Database Version
	private static final int DATABASE_VERSION = 7;
	
	@SuppressWarnings("RedundantCast")
	private static volatile DataBase instance = null;
	
	/**
	 * Double-checked locking. The instance is published only once it is open, and the volatile
	 * field makes other threads see it fully built. Only the context from the first call is kept.
	 */
	public static DataBase getInstance(Context context){
		if(instance == null) {
			synchronized (DataBase.class) {
				if(instance == null) {
					DataBase db = new DataBase(context);
					db.openDataBase();
					instance = db;
				}
			}
		}
		return instance;
	}
	
	/**
	 * The constructor leaves the file present and upgraded, so openDataBase in getInstance can
	 * open it read-write.
	 */
	private DataBase(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		mContext = context;
		// The app's own folder, where the helper keeps its databases.
		DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
		
		try {
			createDataBase();
		} catch (IOException e) {e.printStackTrace();}
	}
	
	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	public void createDataBase() throws IOException{		
		boolean dbExist = checkDataBase();
		
		if(!dbExist){
			// Opening through the helper creates the databases directory and an empty file. It is
			// closed at once so copyDataBase can overwrite that file.
			SQLiteDatabase db_Read = this.getReadableDatabase();
			db_Read.close();
			try {
				copyDataBase();
				SQLiteDatabase createdDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
				// The copied asset carries its own user_version, so it is brought up to
				// DATABASE_VERSION here.
				UpgradeDB(createdDB, createdDB.getVersion(), DATABASE_VERSION);
				
				createdDB.close();
			} catch (IOException e) {
				// The helper's empty file would pass for a database on the next start.
				new File(DB_PATH + DB_NAME).delete();
				throw e;
			}
		}		
	}
	
	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * It opens without creating, so a missing file is not made here.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase(){
        SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) {/*database doesn't exist yet.*/}		
		if(checkDB != null){
			// An existing file is checked on every construction. UpgradeDB does nothing once the
			// stored version reaches DATABASE_VERSION.
			UpgradeDB(checkDB, checkDB.getVersion(), DATABASE_VERSION);
			checkDB.close();
		}		
		return checkDB != null;
	}
	
	/**
	 * Copies your database from your local assets-folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transferring bytestream.
	 * */
	private void copyDataBase() throws IOException{
		
		//Open your local db as the input stream
		InputStream myInput = mContext.getAssets().open(DB_NAME);
		
		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;
		
		try {
			//Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);
			try {
				//transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[1024];
				int length;
				// read returns -1 at end of stream, so the loop stops there.
				while ((length = myInput.read(buffer))>0){
					myOutput.write(buffer, 0, length);
				}
			} finally {
				//Close the streams, on a failed copy too
				myOutput.close();
			}
		} finally {
			myInput.close();
		}
	}
	
	public void openDataBase() throws SQLException {
		String myPath = DB_PATH + DB_NAME;
		// Reopens only when closed, so beginTransaction can call this before every transaction.
		if(_sqlDataBase == null || !_sqlDataBase.isOpen()){
			_sqlDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);
		}
	}
	
	public boolean isOpen() {
		return _sqlDataBase.isOpen();
	}
	
	@Override
	public synchronized void close() {
		if(_sqlDataBase != null) {
			_sqlDataBase.close();
		}
		super.close();
	}
	
	public Cursor select(String sql){
		return _sqlDataBase.rawQuery(sql, null);
	}
	
	public void exec(String sql) {
		_sqlDataBase.execSQL(sql);
	}
	
	public long insert(String table, ContentValues values) {
		return _sqlDataBase.insert(table, null, values);
	}
	
	public void delete(String sql) {
		_sqlDataBase.execSQL(sql);
	}
	
	public void update(String sql) {
		_sqlDataBase.execSQL(sql);
	}
	
	public void update(String sql, Object[] bindArgs) {
		_sqlDataBase.execSQL(sql, bindArgs);
	}
	
	public void beginTransaction() {
		openDataBase();
		_sqlDataBase.beginTransaction();
	}
	
	public void setTransactionSuccessful() {
		_sqlDataBase.setTransactionSuccessful();
	}
	
	public void endTransaction() {
		_sqlDataBase.endTransaction();
	}
	
	/**
	 * Left empty because the schema comes from the copied asset and UpgradeDB.
	 */
	@Override
	public void onCreate(SQLiteDatabase db){}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){}
	
	//DB UPDATER//
	public void UpgradeDB(SQLiteDatabase db,int oldVersion, int newVersion){
		// Steps run in order inside one transaction. For example, going from 4 to 7 runs steps 5,
		// 6 and 7. If one step fails, the loop stops and the transaction rolls back, leaving the
		// stored version unchanged, so the next start retries from the same version. The version
		// written is DATABASE_VERSION, and both callers pass that as newVersion.
		if(newVersion > oldVersion){
			db.beginTransaction();
			boolean success = true;
			
			for (int i=oldVersion;i<newVersion;i++){
				// i+1 is the version being reached. A version with no case leaves success as it
				// was.
				switch (i+1) {
					case 2:
						success = upgradeToVersion2(db);
						break;
					case 3:
						success = upgradeToVersion3(db);
						break;
					case 4:
						success = upgradeToVersion4(db);
						break;
					case 5:
						success = upgradeToVersion5(db);
						break;
					case 6:
						success = upgradeToVersion6(db);
						break;
					case 7:
						success = upgradeToVersion7(db);
						break;
				}
				if (!success) break;
			}
			if (success) {
				db.setVersion(DATABASE_VERSION);
				db.setTransactionSuccessful();
			}
			db.endTransaction();
		}
	}
	
	/**
	 * Clearing sqlite_sequence after the tables makes AUTOINCREMENT ids start again from 1.
	 */
	public void clearDB(){
		delete("DELETE FROM ACCOUNTS");
		delete("DELETE FROM CATEGORYGROUPS");
		delete("DELETE FROM CATEGORIES");
		delete("DELETE FROM OPERATIONS");
		delete("DELETE FROM BUDGETS");
		delete("DELETE FROM TASKS");
		delete("DELETE FROM REPORTSAVES");
		delete("DELETE FROM sqlite_sequence");
	}
	
	@SuppressWarnings("ConstantConditions")
	private boolean upgradeToVersion2(SQLiteDatabase db){
		boolean result =false;
		try {
			db.execSQL("ALTER TABLE CATEGORIES ADD COLUMN ISDEFAULT BOOL NOT NULL DEFAULT false");
			db.execSQL("ALTER TABLE ACCOUNTS ADD COLUMN ISDEFAULT BOOL NOT NULL DEFAULT false");
			Log.i("DB", "Database to version 2 updated!");
			result = true;
		} catch (SQLException ignored) {}
		return result;
	}
	
	@SuppressWarnings("ConstantConditions")
	private boolean upgradeToVersion3(SQLiteDatabase db){
		boolean result =false;
		try {
			db.execSQL("ALTER TABLE ACCOUNTS ADD COLUMN ISTOTALINCLUDE BOOL NOT NULL DEFAULT 1");
			Log.i("DB", "Database to version 3 updated!");
			result = true;
		} catch (SQLException ignored) {}
		return result;
	}
	
	@SuppressWarnings("ConstantConditions")
	private boolean upgradeToVersion4(SQLiteDatabase db){
		boolean result =false;
		try {
			db.execSQL("ALTER TABLE OPERATIONS ADD COLUMN ISSCHEDULED BOOL NOT NULL DEFAULT 0");
			db.execSQL("CREATE TABLE TASKS (" +
					"ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
					"OBJECT_TYPE INTEGER NOT NULL , " +
					"OBJECT_ID INTEGER NOT NULL , " +
					"LASTACTIV_DATE DATETIME NOT NULL , " +
					"ACTIV_COUNT INTEGER NOT NULL  DEFAULT 0, " +
					"PERIOD INTEGER NOT NULL , " +
					"PERIOD_VALUE INTEGER NOT NULL , " +
					"FINISH INTEGER NOT NULL , " +
					"FINISH_COUNT INTEGER NOT NULL , " +
					"FINISH_DATE DATETIME NOT NULL , " +
					"NOTIFICATION INTEGER NOT NULL , " +
					"NOTIFICATION_TIME VARCHAR NOT NULL , " +
					"ISREPORTFUTURE BOOL NOT NULL )");
			Log.i("DB", "Database to version 4 updated!");
			result = true;
		} catch (SQLException ignored) {}
		return result;
	}
	
	@SuppressWarnings("ConstantConditions")
	private boolean upgradeToVersion5(SQLiteDatabase db){
		boolean result =false;
		try {
			db.execSQL("CREATE TABLE BUDGETS (" +
					"ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
					"NAME VARCHAR, " +
					"START_DATE DATETIME NOT NULL , " +
					"FINISH_DATE DATETIME NOT NULL , " +
					"BYDATERANGE INTEGER NOT NULL , " +
					"SUM DOUBLE NOT NULL , " +
					"CLEAR_SUM DOUBLE NOT NULL , " +
					"ACCOUNTS VARCHAR, " +
					"TYPES VARCHAR, " +
					"GROUPS VARCHAR, " +
					"CATEGORIES VARCHAR, " +
					"PERIOD INTEGER, " +
					"CURRENCY INTEGER, " +
					"ISSCHEDULED INTEGER NOT NULL  DEFAULT 0, " +
					"NOTIFYEXCEED INTEGER NOT NULL  DEFAULT 1)");
			Log.i("DB", "Database to version 5 updated!");
			result = true;
		} catch (SQLException ignored) {}
		return result;
	}
	
	@SuppressWarnings("ConstantConditions")
	private boolean upgradeToVersion6(SQLiteDatabase db){
		boolean result =false;
		try {
			db.execSQL("ALTER TABLE REPORTSAVES ADD COLUMN REPORT_TYPE INTEGER NOT NULL DEFAULT 0");
			db.execSQL("ALTER TABLE REPORTSAVES ADD COLUMN CHART_STACK VARCHAR DEFAULT ''");
			Log.i("DB", "Database to version 6 updated!");
			result = true;
		} catch (SQLException ignored) {}
		return result;
	}
	@SuppressWarnings("ConstantConditions")
	private boolean upgradeToVersion7(SQLiteDatabase db) {
		boolean result =false;
		try {
			db.execSQL("ALTER TABLE CATEGORIES ADD COLUMN CATEGORY_TYPE_ID INTEGER NOT NULL DEFAULT 0");
			// Must follow the ADD COLUMN. If a category has no matching group, the subquery yields
			// NULL and the NOT NULL column rejects the UPDATE, so the upgrade rolls back.
			db.execSQL("UPDATE CATEGORIES SET CATEGORY_TYPE_ID=(SELECT TYPE_ID FROM CATEGORYGROUPS WHERE ID=CATEGORIES.GROUP_ID)");
			Log.i("DB", "Database to version 7 updated!");
			result = true;
		} catch (SQLException ignored) {}
		return result;
	}
}
