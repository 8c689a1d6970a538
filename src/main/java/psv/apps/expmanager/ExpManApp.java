/*
 * Sets up crash reporting, opens the shared DataBase when the process starts and keeps a static
 * reference to itself, so other classes reach the database through ExpManApp.self().getDb().
 */
package psv.apps.expmanager;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import psv.apps.expmanager.database.DataBase;

@ReportsCrashes(formKey="YOUR_ACRA_FORM_KEY",mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text)
public class ExpManApp extends Application{

    public static final String AF="psv.apps.expmanager.AF";
    private static ExpManApp instance;
    
    private DataBase db;

    @Override
    public void onCreate() {
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        super.onCreate();
        db=DataBase.getInstance(this);
        db.openDataBase();
        // Assigned only after the database is open, so self() returns null until onCreate has
        // finished.
        instance = this;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The database is closed and dropped here, so getDb() returns null after termination.
        db.close();
        db=null;
    }
    
    public static ExpManApp self() {
        return instance;
    }

    public DataBase getDb() {
        return db;
    }
}
