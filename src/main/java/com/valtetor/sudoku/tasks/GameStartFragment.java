/*
 * A retained headless fragment that, once created, runs a single background server check and
 * reports progress, result or cancellation to its host activity through ResultCallback. The host
 * must implement that interface, because onAttach casts it. Since the instance is retained, the
 * task outlives configuration changes; the listener is cleared on detach and set again on the next
 * attach, and callbacks that arrive while detached are dropped. The check fetches the user status,
 * stores the server start time and any newer-version name in prefs, and marks the server as
 * checked for the process.
 */
package com.valtetor.sudoku.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.data.ServerResponse;
import com.valtetor.sudoku.services.WebServiceClient;

public class GameStartFragment extends CallbackFragment
{
    private CallbackFragment.ResultCallback listener;
    private LoadGameTask loadTask;
    /**
     * Holds the server's error code from a -3 result; it is sent with every result and stays 0
     * otherwise.
     */
    private int errorCode = 0;

    // the hosting activity receives the task callbacks
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement ResultCallback.
        listener = (CallbackFragment.ResultCallback)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		// Because the fragment is retained, onCreate runs once per instance, so rotation does not
		// start a second task.
		setRetainInstance(true);

        loadTask = new LoadGameTask();
        loadTask.execute();
    }

    // drop the reference to the hosting activity
    @Override
    public void onDetach(){
        super.onDetach();
        listener = null;
    }

    /**
     * Result codes: 0 offline or already checked, -4 request threw, -1 cancelled, -2 no response, -3
     * server error, 3 newer version with a name, 2 newer version without a usable name, 100
     * otherwise.
     */
    private class LoadGameTask extends AsyncTask<Void,Void,Integer>{

        @Override
        protected Integer doInBackground(Void... params) {
            return checkServer(params);
        }

        @Override
        protected void onProgressUpdate(Void... values){
            onProgress(values);
        }

        @Override
        protected void onPostExecute(Integer result){
            deliverResult(result);
        }

        protected Integer checkServer(Void... params){

            // Returns early without a request when offline or when a check already succeeded in
            // this process.
            if ((!SoodexApp.isNetworkConnected() || SoodexApp.isServerChecked())) {
                return 0;
            }

            ServerResponse.PuzzleResponse puzzleResponse;
            int returnStatus = 100;

            WebServiceClient wsClient = new WebServiceClient();

            // Triggers onProgressUpdate on the UI thread, so the listener hears onProgress before
            // the request starts.
            publishProgress();

            try {
                puzzleResponse = wsClient.fetchUserStatus();
            } catch (Exception e) {
                SoodexApp.logException(e);
                return -4;
            }

            // Cancellation is checked only after the request has returned.
            if (isCancelled())
                return -1;

            if (puzzleResponse == null)
                return -2;

            // error code 30 is handled like a successful response
            if (puzzleResponse.errorCode != 0 && puzzleResponse.errorCode != 30) {
                errorCode = puzzleResponse.errorCode;
                return -3;
            }

            // A version number of 0 is read as "package info not loaded yet".
            if (SoodexApp.getVersionNumber() == 0)
                SoodexApp.loadPackageInfo();

            // An update is reported only when the local version is above 1; for example, server 12
            // against local 10 enters this branch, while a local version of 0 or 1 never does.
            if (puzzleResponse.info.versionCode > SoodexApp.getVersionNumber() && SoodexApp.getVersionNumber() > 1)
            {
                // The name must be at least 2 characters long to be kept.
                if ( !(puzzleResponse.info.name == null || puzzleResponse.info.name.length() <= 1 )) {
                    SoodexApp.getPrefsManager().putString("sp_np001", puzzleResponse.info.name);
                    // Returning here skips storing the start time and setting the checked flag, so
                    // the next check asks the server again.
                    return 3;
                }
                else
                {
                    // A stale name from an earlier check is removed, and the start time is still
                    // stored below.
                    SoodexApp.getPrefsManager().remove("sp_np001");
                    returnStatus = 2;
                }
            }

            // The start time is stored as epoch milliseconds, then the flag makes later checks
            // return 0.
            SoodexApp.getPrefsManager().putLong("sp4", puzzleResponse.getCalendar().getTimeInMillis());
            SoodexApp.setServerChecked(true);

            return returnStatus;
        }

        protected void onProgress(Void... values){
            if (listener != null)
                listener.onProgress();
        }

        /**
         * When the task is cancelled, AsyncTask calls this instead of onPostExecute, so onResult
         * is not called.
         */
        @Override
        protected void onCancelled()
        {
            if (listener != null)
                listener.onCancelled();
        }

        /**
         * Forwards the result together with the last server error code; the result is dropped if
         * no activity is attached.
         */
        protected void deliverResult(Integer result){
            if (listener != null)
                listener.onResult(result, errorCode, "TFwsSU");
        }
    }
}
