/*
 * Runs a background job while the hosting Activity shows a loading dialog, then reports a boolean
 * outcome to a listener. onPreExecute shows the dialog, progress updates store a message and show
 * the dialog again, and onPostExecute dismisses the dialog and calls the listener with this task.
 * attach and detach swap the Activity and listener that these callbacks use.
 */
package psv.apps.expmanager.core.async;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;

@SuppressLint("NewApi")
public abstract class ExpManAsyncTask
        extends AsyncTask<Void, String, Boolean>
{
    /**
     * The same id is passed to showDialog and dismissDialog, so the Activity's dialog creation
     * must handle this id.
     */
    public static final int LOADING_DIALOG_ID = 1010;

    protected String message="";
    protected String errorMessage = "";

    private Activity activity;
    private OnLoadTaskCompleteListener completeListener;

    public ExpManAsyncTask(Activity activity, OnLoadTaskCompleteListener completeListener) {
        this.activity = activity;
        this.setCompleteListener(completeListener);
    }

    @Override
    protected void onPreExecute() {
        activity.showDialog(LOADING_DIALOG_ID);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first progress value is kept; subclasses or the Activity can then read it
        // through getMessage.
        this.message = values[0];
        activity.showDialog(LOADING_DIALOG_ID);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        activity.dismissDialog(LOADING_DIALOG_ID);
        // The task passes itself, so the listener can read getMessage and getErrorMessage after
        // the run.
        getCompleteListener().OnLoadComplete(this, result);
    }

    public void attach(Activity activity, OnLoadTaskCompleteListener completeListener){
        this.activity = activity;
        this.setCompleteListener(completeListener);
    }

    /**
     * After this call both references are null, and the pre, progress and post callbacks use them
     * without checks, so attach must run again before any of those callbacks fires.
     */
    public void detach(){
        this.activity = null;
        this.setCompleteListener(null);
    }

    protected abstract void setMessage();

    public String getMessage(){
        return message;
    }

    public String getErrorMessage(){
        return errorMessage;
    }

    protected Activity getActivity() {
        return activity;
    }

    public OnLoadTaskCompleteListener getCompleteListener() {
        return completeListener;
    }

    public void setCompleteListener(OnLoadTaskCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    public static interface OnLoadTaskCompleteListener{
        public void OnLoadComplete(ExpManAsyncTask loadTask, boolean success);
    }
}
