/*
 * Runs the safety-instruction step of pairing. It inflates its layout, blocks the hardware back
 * key and sets up the host activity's action bar. A disabled seek bar serves as a step indicator.
 * The proceed button replaces this fragment in the activity's fragment container with the
 * complete-setup step. onAttach must store the PairingActivity before onCreateView runs, because
 * setActionBar and navigateToFragment both read it.
 */
package com.drarorex.himolla.gui.pairing.safetyInstruction;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.pairing.PairingActivity;
import com.drarorex.himolla.gui.pairing.completesetup.CompleteSetupFragment;

public class SafetyInstructionFragment extends Fragment
{
    /**
     * Set only in onAttach and only when the host is a PairingActivity; it stays null for any
     * other host.
     */
    private PairingActivity activity;
    private SeekBar seekBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.safety_instruction_screen, container, false);

        // The root view must have focus for its key listener to receive the back key, which is why
        // disableBackPressed requests it.
        disableBackPressed(view);
        setActionBar();
        // The seek bar must be found before setSeekBar runs, since that method uses the field
        // directly.
        seekBar = view.findViewById(R.id.seekbar);
        setSeekBar();

        Button proceedButton = view.findViewById(R.id.proceed_button);
        proceedButton.setOnClickListener(v -> navigateToFragment());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setActionBar() {
        // Hides the activity's cancel button for this step.
        activity.hideCancelButton();

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_background_bar));
            actionBar.setTitle(R.string.title_safety_instruction);
            actionBar.show();
        }
    }

    /**
     * Fills the indicator: progress equals max (4 of 4), whereas the select-devices screen sets 2
     * of 4.
     */
    public void setSeekBar()
    {
        // Disabled so the user cannot drag it; it only shows how far pairing has come.
        seekBar.setEnabled(false);
        seekBar.setMax(4);
        seekBar.setProgress(4);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof PairingActivity) activity = (PairingActivity) context;
    }

    public void navigateToFragment()
    {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        CompleteSetupFragment completeSetupFragment = new CompleteSetupFragment();
        transaction.replace(R.id.fragment_activity, completeSetupFragment);
        // Pushed to the back stack without a name, so popping the stack brings this screen back.
        transaction.addToBackStack(null).commit();
    }

    public void disableBackPressed(View view) {
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Returns true only for a back-key press (ACTION_DOWN), which consumes it; other keys and
        // the back key's release return false and pass on.
        view.setOnKeyListener((v, keyCode, event) -> event.getAction() == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_BACK);
    }
}
