/*
 * Lets the user rename a saved chair, and only while Bluetooth is on and a chair is connected. The
 * chair arrives in the fragment arguments. On save, the typed name is trimmed and validated, sent
 * to the device through the view model, written back into the saved chair list, and reported to
 * the notifier before the screen goes back. The view model passes this fragment to its scanner and
 * connector as their listener, so their callbacks can show or hide the Bluetooth banner.
 * `onAttach` must set `activity` before the view is created, because the key listener, the back
 * button and the save button all use it.
 */
package com.drarorex.himolla.gui.homemenu.chair_rename;

import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.model.Chair;
import com.drarorex.himolla.model.SharedPreference;
import com.drarorex.himolla.service.BluetoothLeService;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Implements `RenameChairListener` so that Bluetooth events reported by the view model's scanner
 * and connector can toggle the banner in `bleErrorTextView`.
 */
public class ChairRenameFragment extends Fragment implements RenameChairListener {
    /**
     * Called back once the new name has been saved, so the host can refresh whatever shows chair
     * names.
     */
    public interface ViewEvents {
        void onChairNameChanged();
    }

    private HomeActivity activity;
    private EditText editText;
    private TextView errorText;
    private TextView bleErrorTextView;
    private ViewEvents notifier;
    private ChairRenameViewModel chairRenameViewModel;
    private Chair currentChair;
    /**
     * Holds the name the chair had when the screen opened. It is read before `setName` changes
     * `currentChair`, and it lets save reject a name equal to the old one, ignoring case.
     */
    private String oldName;

    public ChairRenameFragment() {
    }

    /**
     * Must be set before a save succeeds, because the save path calls `onChairNameChanged` on it
     * without checking for null.
     */
    public void setNotifier(ViewEvents notifier) {
        this.notifier = notifier;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chair_rename, container, false);
        // `ViewModelProviders.of(this)` scopes the view model to this fragment. The listener is
        // set and the receivers registered before the service is bound; `onDestroy` unregisters
        // the receivers.
        chairRenameViewModel = ViewModelProviders.of(this).get(ChairRenameViewModel.class);
        chairRenameViewModel.setListener(this);
        chairRenameViewModel.registerReceiver();
        chairRenameViewModel.bindService();

        // The views and the toolbar are wired only when arguments are present.
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The chair is read as a Serializable under the key "chair_rename". Later, save finds
            // it in the saved list with `indexOf`, which relies on `Chair`'s `equals`.
            currentChair = (Chair) bundle.getSerializable("chair_rename");
            oldName = (currentChair != null) ? currentChair.getName() : null;
            editText = view.findViewById(R.id.inputEditText);
            errorText = view.findViewById(R.id.error_text);
            ImageView clearTextButton = view.findViewById(R.id.clear_text);
            bleErrorTextView = view.findViewById(R.id.ble_error_text);
            // Key events from the name field go to the host activity.
            editText.setOnKeyListener(activity);
            // The current name is shown as a hint, so the field starts empty.
            editText.setHint(currentChair.getName());
            clearTextButton.setOnClickListener(v -> editText.setText(""));
            setToolbar(view);
        }
        return view;
    }

    private void setToolbar(View view) {
        TextView titleTextView = view.findViewById(R.id.title);
        titleTextView.setText(getString(R.string.rename_chair_title));
        ImageView backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(v -> {
            hideKeyboard();
            activity.onBackPressed();
        });
        Button saveButton = view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(v -> {
            if (isConnected()) {
                // Only leading and trailing whitespace is stripped; inner spaces stay. For
                // example, "  Living Room " becomes "Living Room".
                String inputText = editText.getText().toString().replaceAll("^\\s+|\\s+$", "");
                ArrayList<Chair> chairs = SharedPreference.getInstance().loadChairs(activity);
                // The checks run in order: empty, then length and allowed characters, then name
                // already taken. Only the first failure is shown.
                if (inputText.isEmpty()) {
                    displayError(getString(R.string.input_text_empty));
                } else if (inputText.length() > 25 ||
                    !Pattern.matches("[a-zA-Z0-9 ]*[A-Za-z][a-zA-Z0-9 ]*", inputText)) {
                    // A name must be at most 25 characters, contain only ASCII letters, digits and
                    // spaces, and include at least one letter. So "Chair 2" passes, while "123"
                    // and "Chair-2" are rejected.
                    displayError(getString(R.string.input_text_invalid));
                } else if (isChairNameUsed(chairs, inputText) ||
                    inputText.toLowerCase().equals(oldName.toLowerCase())) {
                    // Names are compared ignoring case, against every saved chair and the old
                    // name. Changing only the case, such as "chair" to "CHAIR", is therefore also
                    // rejected.
                    displayError(getString(R.string.input_text_taken));
                } else {
                    // `chairs.set` needs the chair to be in the loaded list. `indexOf` returns -1
                    // when it is not.
                    int index = chairs.indexOf(currentChair);
                    // The device rename is only requested here; it returns nothing. The local list
                    // is updated right after, whatever happens on the device.
                    renameBleDevice(inputText);
                    currentChair.setName(inputText);
                    chairs.set(index, currentChair);
                    SharedPreference.getInstance().saveChairs(activity, chairs);
                    notifier.onChairNameChanged();
                    hideKeyboard();
                    activity.onBackPressed();
                }
            } else {
                // `isConnected` has already shown the Bluetooth or disconnected banner, so the
                // field only shakes.
                shakeTextField();
            }
            // Runs after every save press, whatever the outcome.
            hideKeyboard();
        });
    }

    /**
     * The inline error is set and the field shaken only while the Bluetooth banner is hidden, so
     * at most one message explains a failed save.
     */
    private void displayError(String errorText) {
        if (bleErrorTextView.getVisibility() != View.VISIBLE) {
            this.errorText.setText(errorText);
            shakeTextField();
        }
    }

    /**
     * Returns true only when Bluetooth is on and the shared connection state of
     * `BluetoothLeService` is `STATE_CONNECTED`. Bluetooth off shows the turn-on message; on but
     * not connected shows the disconnected message.
     */
    private boolean isConnected() {
        if (chairRenameViewModel.isBleEnabled()) {
            if (BluetoothLeService.mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                showConnectionErrorMessage();
                return false;
            }
            return true;
        }
        showBleErrorMessage();
        return false;
    }

    /**
     * A linear, case-insensitive scan. "Office" matches a saved "office".
     */
    private boolean isChairNameUsed(ArrayList<Chair> chairs, String text) {
        for (Chair chair : chairs) {
            String chairName = chair.getName();
            if (chairName.toLowerCase().equals(text.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host is not a `HomeActivity`, `activity` stays null.
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the `registerReceiver` call made in `onCreateView`.
        chairRenameViewModel.unregisterReceiver();
    }

    private void renameBleDevice(String newChairName) {
        chairRenameViewModel.renameBleDevice(newChairName);
    }

    /**
     * Uses the window token of the focused view. Nothing happens when no view has focus.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentView = activity.getCurrentFocus();
        if (currentView != null) {
            inputManager.hideSoftInputFromWindow(currentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void shakeTextField() {
        // Loaded again on each call, so every failed attempt replays the shake from the start.
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        editText.startAnimation(shake);
    }

    @Override
    public void showBleErrorMessage() {
        bleErrorTextView.setVisibility(View.VISIBLE);
        bleErrorTextView.setText(R.string.turn_on_bluetooth_message);
    }

    /**
     * This and `hideConnectionErrorMessage` hide the same view, so either one clears whichever
     * banner text is showing.
     */
    @Override
    public void hideErrorMessage() {
        bleErrorTextView.setVisibility(View.GONE);
    }

    @Override
    public void hideConnectionErrorMessage() {
        bleErrorTextView.setVisibility(View.GONE);
    }

    @Override
    public void showConnectionErrorMessage() {
        // Does not replace a visible banner, so the "turn on Bluetooth" text stays when both
        // conditions apply.
        if (bleErrorTextView.getVisibility() != View.VISIBLE) {
            bleErrorTextView.setVisibility(View.VISIBLE);
            bleErrorTextView.setText(R.string.disconnected);
        }
    }
}
