/*
 * First pairing screen: its start button swaps in SelectRemoteFragment, and while it is resumed
 * the host's action bar is hidden. The activity reference comes from onAttach and is set only when
 * the host is a PairingActivity.
 */
package com.drarorex.himolla.gui.pairing;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.pairing.selectremote.SelectRemoteFragment;

public class WelcomeFragment extends Fragment {

    private PairingActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.welcome_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        Button startButton = view.findViewById(R.id.start_button);

        startButton.setOnClickListener(v -> {

            // The replacement is not added to the back stack, so back from the remote list does
            // not return to this screen.
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_activity, new SelectRemoteFragment())
                    .commit();
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PairingActivity)
            activity = (PairingActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = activity.getSupportActionBar();

        // Hidden on each resume, because the first-chair path of PairingActivity does not hide it
        // itself.
        if (actionBar != null)
            actionBar.hide();
    }
}
