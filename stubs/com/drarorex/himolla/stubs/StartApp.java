// The start command (see README): Robolectric stands for the phone. It starts the app from its
// launcher activity with the chair stand-in in range and prints what the screen shows. It is not
// one of the tests: run it with -Dtest=StartApp; -Dchair=saved saves a chair paired with the
// stand-in first.
package com.drarorex.himolla.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drarorex.himolla.gui.StartActivity;
import com.drarorex.himolla.gui.pairing.RemoteHelper;
import com.drarorex.himolla.model.Chair;
import com.drarorex.himolla.model.ControlUnit;
import com.drarorex.himolla.model.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static final String CHAIR_ADDRESS = "C0:FF:EE:00:00:01";

    /**
     * The phone: Bluetooth on, location on, a camera with a flash, the permissions granted; and
     * the chair stand-in in range, reporting a CU165 model with up-to-date firmware.
     */
    public static ChairStandIn prepareHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ChairStandIn chair = new ChairStandIn(CHAIR_ADDRESS, "Recliner", ControlUnit.newCu165ModelNumber, String.valueOf(ControlUnit.lastVersion));
        chair.switchOn();
        return chair;
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        prepareHost();
        if ("saved".equals(System.getProperty("chair"))) {
            RemoteHelper.getInstance().createRemoteControlList(app);
            Chair chair = new Chair("Recliner", RemoteHelper.getInstance().getRemoteControls().get(0), CHAIR_ADDRESS);
            SharedPreference.getInstance().saveChairs(app, new ArrayList<>(Collections.singletonList(chair)));
            SharedPreference.getInstance().setCurrentChair(app, chair);
        }

        Robolectric.buildActivity(StartActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        System.out.println("== " + screen.getSimpleName());
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                && ((AppCompatActivity) activity).getSupportActionBar().isShowing()) {
            System.out.println("[action bar] " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Each text on screen, with the drawable a control shows as its state where it has one.
     */
    private static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text instanceof EditText && text.length() == 0 ? "(" + text.getHint() + ")" : String.valueOf(text.getText());
            String state = "";
            if (view.getBackground() != null && shadowOf(view.getBackground()).getCreatedFromResId() > 0) {
                state = " [" + view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId()) + "]";
            }
            System.out.println(view.getClass().getSimpleName() + ": " + shown + state + (view.isEnabled() && view.getAlpha() == 1f ? "" : " (dimmed)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
