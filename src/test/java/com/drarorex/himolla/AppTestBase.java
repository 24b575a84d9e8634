package com.drarorex.himolla;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.ViewModelProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.homemenu.chairsmanagement.ChairsManagementFragment;
import com.drarorex.himolla.gui.homemenu.firmwareupdate.FirmwareUpdateFragment;
import com.drarorex.himolla.gui.homemenu.remote.RemoteDeviceFragment;
import com.drarorex.himolla.gui.pairing.PairingActivity;
import com.drarorex.himolla.gui.pairing.RemoteHelper;
import com.drarorex.himolla.model.Chair;
import com.drarorex.himolla.model.ControlUnit;
import com.drarorex.himolla.model.SharedPreference;
import com.drarorex.himolla.service.BluetoothConnector;
import com.drarorex.himolla.service.BluetoothLeService;
import com.drarorex.himolla.stubs.ChairStandIn;
import com.drarorex.himolla.stubs.StartApp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The phone and the chair for every test: Bluetooth on, the chair stand-in in range, and the
 * app's static state as after a fresh start (with no security message pending).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String ADDRESS = StartApp.CHAIR_ADDRESS;

    protected Application app;
    protected ChairStandIn chair;

    @Before
    public void setUpPhoneAndChair() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The lifecycle library keeps its view model factory, with the application it was made
        // for, in a static field; each test has an application of its own.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        // These statics outlive a test within the process, so each goes back to its starting value
        // before the next test.
        BluetoothLeService.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        BluetoothLeService.mBluetoothGatt = null;
        BluetoothLeService.massageMode = true;
        BluetoothLeService.isNewUpdated = false;
        BluetoothConnector.mDeviceAddress = null;
        HomeActivity.bluetoothGatt = null;
        ControlUnit.modelNumber = "";
        ControlUnit.firmwareVersion = -1;
        PairingActivity.isNewChair = false;
        RemoteDeviceFragment.isConnecting = false;
        RemoteDeviceFragment.isReloading = false;
        ChairsManagementFragment.isPressed = false;
        FirmwareUpdateFragment.isUpdating = false;
        FirmwareUpdateFragment.isStopped = false;
        chair = StartApp.prepareHost();
    }

    /**
     * Appends a chair with the remote model of the given row of the shipped table and makes it
     * current.
     */
    protected Chair saveChair(String name, String address, int remoteIndex) {
        // remoteIndex must be below the number of models RemoteHelper lists, or get throws.
        RemoteHelper.getInstance().createRemoteControlList(app);
        Chair saved = new Chair(name, RemoteHelper.getInstance().getRemoteControls().get(remoteIndex), address);
        ArrayList<Chair> chairs = SharedPreference.getInstance().loadChairs(app);
        // On a fresh test there is no list yet, so one is started.
        if (chairs == null) {
            chairs = new ArrayList<>();
        }
        // Appended even when the address is already saved, so equal chairs can then appear twice.
        chairs.add(saved);
        SharedPreference.getInstance().saveChairs(app, chairs);
        // The newest chair becomes current. Call setCurrentChair afterwards to pick another.
        SharedPreference.getInstance().setCurrentChair(app, saved);
        return saved;
    }

    protected HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets two seconds of queued main-thread work run, such as the connection to the chair.
        idle(2000);
        return home;
    }

    protected static void idle(long millis) {
        // The looper runs only tasks due within the window and advances its clock by it. Delayed
        // repeats and timeouts fire only when a test idles past them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Turns the phone's Bluetooth off or on, with the broadcast the system sends.
     */
    protected void bluetooth(boolean on) {
        // The adapter changes before the broadcast, so receivers that query it see the new state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_TURNING_OFF));
        idle(100);
    }

    protected static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A single event at (1,1). A DOWN with no UP leaves the view held, so a test decides how
        // long a press lasts.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /**
     * The drawable resource a view shows as its background (Robolectric records it).
     */
    protected static int backgroundOf(View view) {
        Drawable background = view.getBackground();
        // Resource ids are never 0, so 0 means no background or one not made from a resource.
        return background == null ? 0 : shadowOf(background).getCreatedFromResId();
    }
}
