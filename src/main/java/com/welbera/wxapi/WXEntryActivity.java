/*
 * Activity whose creation only runs the base Activity setup and adds nothing of its own.
 */
package com.welbera.wxapi;

import android.app.Activity;
import android.os.Bundle;

public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
