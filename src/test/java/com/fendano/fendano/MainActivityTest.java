package com.fendano.fendano;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends Phone {
    @Test
    public void launcherShowsLoginControls() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (int id : new int[]{R.id.editTextEmail, R.id.editTextPassword, R.id.btn_log_in,
                R.id.btn_fb_log_in, R.id.textViewForgotPass, R.id.btn_sign_up}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar_fragment).getVisibility());
    }
}
