/*
 * Plugs Nordic's firmware-update service into the app, sending taps on its notifications to
 * PairingActivity.
 */
package com.drarorex.himolla.service;

import android.app.Activity;

import com.drarorex.himolla.gui.pairing.PairingActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget(){
        return PairingActivity.class;
    }
}
