/*
 * Shows a splash screen while a background AsyncTask runs the startup steps, animating a progress
 * bar under a hint or a first-start or upgrade message, then hands an integer result to
 * MainActivity.handleNavigationResult. Each start goes through a java.util.Timer: DelayedStartTask
 * fires after 10 ms and creates LoadTask on the UI thread only when the fragment is added, not
 * paused and no task is running. If the fragment is not added, startPending makes onAttach retry.
 * onPause cancels a running task, and a result that arrives while paused or detached is kept in
 * pendingResult for onResume to deliver.
 */
package com.valtetor.sudoku.gui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valtetor.library.CommonUtils;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku3.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SplashFragment extends Fragment {

    /**
     * Set when doInBackground begins. Non-forced pauses sleep only during the first 4000 ms after
     * this time.
     */
    private long lastStartTime=0;
    private String startMessage = null;
    /**
     * Indexed by the step number, the second publishProgress value. Slots 1 to 5 are filled in
     * initErrorMessages and slot 0 stays null.
     */
    private String[] errorMessages = new String[6];
    private boolean paused=false;
    /**
     * Holds a result that openMainScreen could not deliver. onResume passes it on once loadTask
     * reports FINISHED.
     */
    private int pendingResult=0;
    private LoadTask loadTask;
    /**
     * Written from the timer thread in DelayedStartTask and read in onAttach.
     */
    private boolean startPending=false;
    // One thread for every delayed start, cancelled in onDestroy.
    private final Timer startTimer=new Timer();


    //region Overrides

    @Override
    public View onCreateView (LayoutInflater inflater,
                              @Nullable ViewGroup container,
                              Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_splash, container, false);
        // A retained instance keeps loadTask, paused and pendingResult across activity recreation,
        // so a task started before a rotation can still report to the new activity.
        setRetainInstance(true);
        return view;
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyBackground(view);
        initErrorMessages();
    }

    @Override
    public void onPause () {
        super.onPause();
        paused=true;
        // Only a running task is cancelled, and the reference is dropped so onResume() schedules a fresh
        // start rather than delivering a result.
        if (loadTask!=null && loadTask.getStatus()==AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask=null;        }
    }

    @Override
    public void onResume () {
        super.onResume();
        paused=false;

        // A task that finished while the fragment was paused delivers its kept result here. In
        // every other case a fresh start is scheduled 10 ms later on the timer thread.
        if (loadTask!=null && loadTask.getStatus()== AsyncTask.Status.FINISHED)
            ((MainActivity)getActivity()).handleNavigationResult(pendingResult);
        else
            startTimer.schedule(new DelayedStartTask(), 10);

    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);

        // startPending is set when DelayedStartTask found isAdded() false; attaching retries the start.
        if (startPending)
            startTimer.schedule(new DelayedStartTask(), 10);
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        // Cancelling ends the timer thread and discards any DelayedStartTask still waiting. The
        // timer accepts no new schedules after this.
        startTimer.cancel();
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();

        try {
            // Any exception from recycling the root view is ignored, and System.gc() is requested
            // either way.
            CommonUtils.recycleView(getView().findViewById(R.id.splash_rootView));

        } catch (Exception e) {
        } finally {
            System.gc();
        }


    }

    //endregion

    //region Privados

    private void applyBackground(View view) {
        // The splash background drawable is scaled to the display's full pixel size before it is
        // set on the root view.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        view.findViewById(R.id.splash_rootView).setBackground(CommonUtils.createScaledDrawable(getResources(), R.drawable.bgnd_splash, displayMetrics.widthPixels, displayMetrics.heightPixels));
    }

    private void initErrorMessages () {

        errorMessages[1]=(String) getText(R.string.splash_msg10Error);
        errorMessages[2]=(String) getText(R.string.splash_msg20Error);
        errorMessages[3]=(String) getText(R.string.splash_msg25Error);
        errorMessages[4]=(String) getText(R.string.splash_msg30Error);
        errorMessages[5]=(String) getText(R.string.splash_msg40Error);

        try {
            // "sp1" holds the last stored version number, and the default of -1 here means no
            // value was stored, which gives the first-start text. With stored 5 and current 7 the
            // upgrade text is chosen. An equal or higher stored value leaves startMessage null, so
            // LoadTask shows a random hint instead.
            int oldVersion=SoodexApp.createPrefsManager(getActivity()).getInt("sp1",-1);

            if (oldVersion<0)
                startMessage=(String) getText(R.string.splash_msg00FirstStart);
            else if (oldVersion< SoodexApp.getVersionNumber())
                startMessage=(String) getText(R.string.splash_msg01Upgrade);


        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    private void resetUserProperties () {

        SoodexApp.setUserProperty("useRewardedAds","False");
        SoodexApp.setUserProperty("usesPlayAccount","False");
        SoodexApp.setUserProperty("starsRate","0");


    }

    public boolean checkVersionChange() {

        // A new prefs manager is obtained for each read and write below, and only this first one
        // is null-checked.
        if (SoodexApp.createPrefsManager(getActivity())!=null) {

            // Here the default is 0, and 0 is treated as a first run: the current version is
            // stored and the user properties reset, so the loop below does nothing.
            int oldVersion=SoodexApp.createPrefsManager(getActivity()).getInt("sp1",0);
            int newVersion= SoodexApp.getVersionNumber();

            if (oldVersion==0) {
                SoodexApp.createPrefsManager(getActivity()).putInt("sp1", newVersion);
                resetUserProperties();
                oldVersion=newVersion;
            }

            // Se incrementa la versión guardada de a uno hasta alcanzar la actual.
            while (oldVersion<newVersion) {
                oldVersion++;
                SoodexApp.createPrefsManager(getActivity()).putInt("sp1", oldVersion);
            }

            return true;
        }

        // With no prefs manager nothing is written, and the call reports false after logging.
        SoodexApp.logException(new Exception("SPMgr Nulo! en Splash->checkVersionChange()"));
        return false;
    }

    //endregion

    //region Clases privadas

    private class LoadTask extends AsyncTask<Void, Integer,Integer> {

        @Override
        protected void onPreExecute () {
            super.onPreExecute();

            String msg;

            if (startMessage==null) {
                int minVal = 1;
                int maxVal = Integer.valueOf(getString(R.string.splash_hintTotal));

                // The hint number is uniform over 1..splash_hintTotal. With a total of 12,
                // nextInt(12) gives 0..11, plus 1 gives 1..12, and the string is looked up by
                // name, such as "splash_hint7", in the app package.
                int numHint = minVal + (new Random()).nextInt(maxVal - minVal + 1);
                msg = getString(SplashFragment.this.getResources().getIdentifier("splash_hint" + String.valueOf(numHint), "string", SoodexApp.getAppPackageName()));
            }
            else
                msg=startMessage;

            ((TextView_Soodex) getView().findViewById(R.id.splash_tvProgressDesc)).setText(msg);
        }

        @Override
        protected Integer doInBackground (Void... params) {

            lastStartTime=System.currentTimeMillis();

             // Each progress triple is target percent, step index into errorMessages, and error
             // flag.
             publishProgress(20,1,0);
            pauseBriefly();

            // Every isCancelled check ends the task with -1. onPause cancels with interruption, so
            // a sleep cut short falls through to the next check.
            if (isCancelled())
                return -1;


            // If the app is already initialized, all steps are skipped and progress jumps straight
            // to 100.
            if (!SoodexApp.isInitialized()) {


                if (isCancelled())
                    return -1;

                checkVersionChange();


                if (isCancelled()) {
                    return -1;
                }

                publishProgress(40,2,0);
                // Called for its effect only, so the shared database helper is obtained here off
                // the UI thread.
                DatabaseHelper.getInstance();
                pauseBriefly();

                if (isCancelled())
                    return -1;


                try {

                    // When the "sp13" flag is true, step 2's error text is shown in red at 45
                    // percent. The task then sleeps a forced 5000 ms and returns 25 without
                    // marking the app initialized. A prefs failure is logged and startup goes on.
                    if (SoodexApp.createPrefsManager(SplashFragment.this.getActivity()).getBoolean("sp13", false)) {
                        publishProgress(45,2,1);
                        pauseConditionally(true,5000);
                        return 25;
                    }

                } catch (Exception e) {
                    SoodexApp.logException(e);
                }



                if (isCancelled()) {
                    return -1;
                }

                publishProgress(60,3,0);
                pauseBriefly();

                publishProgress(80,4,0);
                pauseBriefly();

            }

            publishProgress(100,5,0);
            // The following forced 500 ms pause equals the progress animation's length, so the bar
            // can reach 100 before navigation.
            SoodexApp.setInitialized(true);

            pauseStep(true);

            return 0;
         }

        private void pauseBriefly() {
            pauseStep(false);
        }

        private void pauseStep(boolean force) {
            pauseConditionally(force, 500);
        }

        private void pauseConditionally(boolean force, long delayMillis) {
            // Example: at 4200 ms after start, non-forced pauses no longer sleep, while forced
            // ones always do. An interrupted sleep is swallowed.
            if ((System.currentTimeMillis() - lastStartTime <4000) || force) {
                try {
                    Thread.sleep(delayMillis);

                } catch (Exception e) {
                }
            }
        }

        @Override
        protected void onPostExecute (Integer result) {
            openMainScreen(result);
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        protected void updateProgress(Integer ... args) {

            // Updates are dropped once the view is gone or the task is cancelled.
            if (getView()==null)
                return;

            if (isCancelled())
                return;

            
            try {
                ProgressBar pb = ((ProgressBar) getView().findViewById(R.id.splash_pbProgressBar));

                // Si hubo un error, lo muestro en rojo
                if (args[2] != 0) {
                    TextView_Soodex tv = ((TextView_Soodex) getView().findViewById(R.id.splash_tvProgressDesc));
                    tv.setText(errorMessages[args[1]]);
                    tv.setTextColor(Color.RED);
                }


                // The bar only animates forward. Going from 20 to 40, it moves over 500 ms, and a
                // target at or below the current value is ignored.
                if (Integer.valueOf(pb.getProgress()) < args[0]) {
                    ValueAnimator animation = new ValueAnimator();
                    animation.setObjectValues(pb.getProgress(), args[0]);
                    animation.setDuration(500);
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            pb.setProgress(Integer.valueOf(animation.getAnimatedValue().toString()));
                        }
                    });

                    animation.start();
                }

            } catch (Exception e) {
                SoodexApp.logException(e);
            }
        }

        protected void openMainScreen (Integer result) {

            try {
                // A result is not delivered while the task is cancelled, the activity is detached
                // or the fragment is paused.
                if (isCancelled() || getActivity()==null || paused) {
                    // A result that cannot be delivered now is kept here; onResume() hands it on once the
                    // task reports FINISHED.
                    pendingResult=result;
                    return;
                }
                else
                    ((MainActivity)getActivity()).handleNavigationResult(result);


            } catch (Exception e) {
                // If navigation fails, the error is logged and the hosting activity is closed.
                SoodexApp.logException(e);

                Log.e(SoodexApp.getAppLabel(),  e.getMessage());
                getActivity().finish();
            }
        }
    }

    //endregion

    class DelayedStartTask extends TimerTask {
        /**
         * Runs on the timer thread. The LoadTask is created and executed through runOnUiThread
         * because AsyncTask must be started from the main thread.
         */
        public void run() {

            if (isAdded()) {
                startPending=false;
                SplashFragment.this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // No start while paused (onResume schedules one) or while a task runs.
                        if (paused || (loadTask!=null && loadTask.getStatus()==AsyncTask.Status.RUNNING))
                            return;
                        loadTask=new LoadTask();
                        loadTask.execute();
                    }
                });
            }
            else
                startPending=true;
        }
    }
}
