/*
 * Sends Google Analytics event hits for the app. Each of the four trackEvent overloads funnels
 * into the five-argument one. That one fetches the app tracker through getTracker, builds an event
 * whose category text comes from getCategoryName, and sends it. Trackers are created lazily, one
 * per TrackerType, and cached in a map that getTracker reads and fills under its lock. Failures in
 * tracker creation or sending are passed to SoodexApp.logException instead of being thrown to
 * callers.
 */
package com.valtetor.sudoku.services;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku3.R;

import java.util.HashMap;

/**
 * Responsible for handling all Google Analytics events.
 */
public class AnalyticsManager
{
    public enum TrackerType { APP_TRACKER, GLOBAL_TRACKER }
    public enum HitCategory
    {
        SOCIAL, RATER, MORE_GAMES,
        GAME_DATA, GAME_SETUP, GAME_LEVELS,
        ADS
    }

    private Context context;
    private String gaAppId = "0";
    private String gaGlobalId = "0";
    /**
     * Package-private cache from tracker type to its Tracker; getTracker is synchronized so two
     * threads do not create the same tracker twice.
     */
    HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    public AnalyticsManager(Context context)
    {
        this.context = context;

        // Both IDs come from string resources at construction and replace the field initial values
        // before any tracker can be created.
        gaAppId = this.context.getString(R.string.GA_APP_ID);
        gaGlobalId = this.context.getString(R.string.GA_SOODEX_ID);
    }

    /**
     * Gets the tracker of the given type, creating it on first use.
     */
    synchronized Tracker getTracker(TrackerType trackerType)
    {
        // If creation below throws, nothing is stored and this method returns null; the next call
        // tries to create the tracker again.
        if (!trackers.containsKey(trackerType))
        {
            try
            {
                // Any type other than APP_TRACKER, which is GLOBAL_TRACKER here, uses the global
                // ID.
                String gaId = (trackerType == TrackerType.APP_TRACKER ? gaAppId : gaGlobalId);
                Tracker newTracker = GoogleAnalytics.getInstance(context).newTracker(gaId);

                trackers.put(trackerType, newTracker);
            }
            catch (Exception e)
            {
                SoodexApp.logException(e);
            }
        }

        return trackers.get(trackerType);
    }

    /**
     * Track a new event.
     */
    public void trackEvent(HitCategory category, String action)
    {
        trackEvent(category, action, null, 0, null);
    }

    public void trackEvent(HitCategory category, String action, String label)
    {
        trackEvent(category, action, label, 0, null);
    }

    public void trackEvent(HitCategory category, String action, String label, long value)
    {
        trackEvent(category, action, label, value, null);
    }

    public void trackEvent(HitCategory category, String action, String label, long value, String screenName)
    {
        try
        {
            // A null tracker from getTracker throws a NullPointerException on first use; it is
            // caught below and logged, and the event is dropped.
            Tracker t = getTracker(TrackerType.APP_TRACKER);

            // The screen name is stored on the shared tracker, so later events sent without one
            // also carry it.
            if (screenName != null)
            {
                // Set screen name.
                t.setScreenName(screenName);
            }

            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                    .setCategory(getCategoryName(category));

            // The label is only applied together with an action; for example, trackEvent(ADS,
            // null, "x") sends a category-only event.
            if (action != null)
            {
                builder.setAction(action);

                if (label != null)
                {
                    builder.setLabel(label);
                }
            }
            // Zero and negative values are omitted, so the 0 passed by the shorter overloads means
            // the event has no value.
            if (value > 0)
            {
                builder.setValue(value);
            }

            // Build and send an Event.
            t.send(builder.build());
        }
        catch (Exception e)
        {
            SoodexApp.logException(e);
        }
    }

    /**
     * Gets category name from {@link HitCategory}.
     */
    private String getCategoryName(HitCategory category)
    {
        // A null category gives "NoCategory"; "Other" is returned only for an enum constant that
        // has no case here.
        if (category != null)
        {
            switch (category)
            {
                case SOCIAL:
                    return "Social";
                case RATER:
                    return "Rater";
                case MORE_GAMES:
                    return "MoreGames";
                case GAME_DATA:
                    return "GameData";
                case GAME_SETUP:
                    return "GameSetup";
                case GAME_LEVELS:
                    return "Levels";
                case ADS:
                    return "Ads";
                default:
                    return "Other";
            }
        }

        return "NoCategory";
    }
}
