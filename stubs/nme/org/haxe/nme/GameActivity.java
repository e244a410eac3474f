package org.haxe.nme;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the NME engine's GameActivity, which is not in this repository: only the members
 * that the game's Java code calls. Once created, the activity is what getInstance() and
 * getContext() hand out.
 */
public class GameActivity extends Activity {

    private static GameActivity activity;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        activity = this;
    }

    public static GameActivity getInstance() {
        return activity;
    }

    public static Context getContext() {
        return activity;
    }
}
