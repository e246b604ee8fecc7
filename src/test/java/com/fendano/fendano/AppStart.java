/*
 * Resolves the launcher activity through the package manager instead of naming a class, and runs
 * it through its full startup lifecycle. It then walks the content view tree depth first, printing
 * one line per view with its id name, its text or hint, and whether it is hidden. The phone and
 * server setup, and the teardown, come from PhoneSetup.
 */
package com.fendano.fendano;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start, run by the README's start command: Robolectric is the phone. It starts the server
 *  stand-in, launches the activity that the manifest's MAIN/LAUNCHER intent resolves to, and
 *  prints what the login screen shows. */
public class AppStart extends PhoneSetup {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        // Making the intent explicit means the built activity receives the same intent a launcher
        // would send.
        launch.setClassName(launcher.packageName, launcher.name);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started " + launcher.name + " (" + activity.getTitle() + "), server at " + app.getString(R.string.serverDomain));
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // Views without an id print no name, so getResourceEntryName is only called for a real id.
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        // Empty text falls back to the hint, so an empty input field prints its placeholder.
        String text = view instanceof TextView ? " \"" + (((TextView) view).getText().length() > 0
                ? ((TextView) view).getText() : ((TextView) view).getHint()) + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + shown);
        // The instanceof test in the loop condition ends the loop at once for leaf views. Each
        // level of children indents two more spaces.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
