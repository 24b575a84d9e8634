/*
 * Shows the safety-warning screen with a title and a back button. The activity reference is set in
 * onAttach only when the host is a HomeActivity, and the back button relies on that reference.
 */
package com.drarorex.himolla.gui.homemenu.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;

public class WarningFragment extends Fragment {
    private TextView title;

    private HomeActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.warning_screen, container, false);
        title = view.findViewById(R.id.title);
        ImageView backButton = view.findViewById(R.id.back_button);
        // Back goes through the activity's onBackPressed, so it follows the same back-stack
        // handling as the system back key.
        backButton.setOnClickListener(v -> activity.onBackPressed());
        setToolbar();
        return view;
    }

    private void setToolbar() {
        title.setText(R.string.warning_title);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivity) {
            this.activity = (HomeActivity) context;
        }
    }
}
