package com.Qualenix.BGMobil.common;

import android.content.Intent;
import android.os.Bundle;

import com.Qualenix.BGMobil.Activities.Welcome;
import com.Qualenix.BGMobil.utils.LOGGING;

import java.util.Timer;
import java.util.TimerTask;

public class SessionHandler extends CommonActivity implements LogoutListener {

    /**
     * Static, so one timer and one listener are shared by all instances. The activity resumed last
     * receives the logout.
     */
    private static Timer timer;
    private static LogoutListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerSessionListener(this);
        startUserSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerSessionListener(this);
        startUserSession();
    }

    /**
     * The listener's timer ends with it; a session screen resumed later starts a new one.
     */
    @Override
    protected void onDestroy() {
        if (listener == this) {
            stopTimer();
            listener = null;
        }
        super.onDestroy();
    }
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        onUserInteracted();
    }

    public void onUserInteracted() {
        startUserSession();
    }

    @Override
    public void onSessionLogout() {
        finish();
        LOGGING.LogMessage("Timer", "On Timeout..huzzah");
        startActivity(new Intent(this, Welcome.class));
    }

    public static void stopTimer() {
        if(timer!= null) {
            timer.cancel();
            timer = null;
        }
    }

    public void startUserSession() {
        // Cancels the previous timer so only one timeout is ever pending. 1000*60*60*4 =
        // 14,400,000 ms, which fits in an int.
        stopTimer();

        timer = new Timer();

        // Log out after four hours without user interaction
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, not the main thread.
                listener.onSessionLogout();
            }
        }, 1000 * 60 * 60 * 4);
    }

    public void registerSessionListener(LogoutListener listener) {
        SessionHandler.listener = listener;
    }
}
