/*
 * Runs the app's launcher activity under Robolectric and checks that a name must be set before
 * either the server or the client button starts anything. It also checks that a set name is saved
 * under "name" in the "saves" preferences, locks the field, is shown again on the next launch, and
 * then lets the two buttons open Server_Activity and Server_Choose.
 */
package com.priberex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Finds the main activity class through the package manager's launch intent instead of naming
     * it. It then builds a new instance with that same intent, so each call starts from onCreate
     * as a real launch would.
     */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(main, intent).setup().get();
    }

    @Test
    public void nameIsNeededThenSavedLockedAndShown() throws Exception {
        Activity main = launch();
        String error = main.getString(R.string.error_name);
        // The toast is reset before each click, so getTextOfLatestToast reads only that click's
        // error. A null next activity shows that neither button opened a screen without a name.
        for (int button : new int[] { R.id.server, R.id.client }) {
            ShadowToast.reset();
            main.findViewById(button).performClick();
            assertEquals(error, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).getNextStartedActivity());
        }

        EditText name = main.findViewById(R.id.name);
        name.setText("Alice");
        main.findViewById(R.id.setname).performClick();
        assertFalse(name.isEnabled());
        assertEquals("Alice", main.getSharedPreferences("saves", 0).getString("name", null));

        // A second, separate launch shows the name comes back from the preferences and not from
        // the first activity's field.
        Activity again = launch();
        assertEquals("Alice", ((EditText) again.findViewById(R.id.name)).getText().toString());
        again.findViewById(R.id.server).performClick();
        assertEquals(Server_Activity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        again.findViewById(R.id.client).performClick();
        assertEquals(Server_Choose.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
