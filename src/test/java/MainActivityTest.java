/*
 * Checks that the package's launcher intent names MainActivity, and that once setup() has run
 * onCreate, the engine's static GameActivity.getInstance() and getContext() both hand out that
 * same activity, which the Bluetooth and ad code reach through the engine.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belvaren.FireAndIce.MainActivity;

import org.haxe.nme.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIntentOpensMainActivityThatTheEngineHandsOut() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.belvaren.FireAndIce");

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertSame(activity, GameActivity.getInstance());
        assertSame(activity, GameActivity.getContext());
    }
}
