/*
 * Shows the stored traffic and satellite flags in two switches and writes a flag back as soon as
 * its switch is toggled, so nothing has to be saved when the screen closes.
 */
package com.pelmebex.badgermap.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.utils.BadgerPreferences;

/**
 * Map layers: traffic and satellite. Each switch stores "1" for on and "0" for off, which
 * MapFragment applies when it resumes.
 */
public class LayersActivity extends AppCompatActivity {
    Toolbar toolbar;
    SwitchCompat switchTraffic, switchSatellite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layers);
        initUi();

        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___close);
        // A null or unknown stored value counts as off.
        switchTraffic.setChecked("1".equals(BadgerPreferences.getTraffic(this)));
        switchSatellite.setChecked("1".equals(BadgerPreferences.getSatellite(this)));

        // The listeners are attached only after the switches are set, so restoring the stored
        // state does not write it back.
        initListener();
    }

    private void initListener() {
        toolbar.setNavigationOnClickListener(v -> finish());
        switchTraffic.setOnCheckedChangeListener((buttonView, isChecked) ->
                BadgerPreferences.setTraffic(this, isChecked ? "1" : "0"));
        switchSatellite.setOnCheckedChangeListener((buttonView, isChecked) ->
                BadgerPreferences.setSatellite(this, isChecked ? "1" : "0"));
    }

    private void initUi() {
        toolbar = findViewById(R.id.toolbarLayers);
        switchTraffic = findViewById(R.id.switchTraffic);
        switchSatellite = findViewById(R.id.switchSatellite);
    }
}
