/*
 * Shows one screen, built only from the conflict layout resource.
 */
package edu.umich.imlc.mydesk.test.service;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class ConflictActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // The layout is inflated after the base class finishes its setup.
        setContentView(R.layout.conflict_activity_layout);
    }
}
