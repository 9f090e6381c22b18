package com.pelvono.wivi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Forwards to the actual MainActivity class.
 */
public class MainActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fully qualified because this class shares the simple name MainActivity.
        startActivity(new Intent(this, com.pelvono.wivi.activity.MainActivity.class));
        // Finished so that Back from the main screen does not return to this empty one.
        finish();
    }
}
