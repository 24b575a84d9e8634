package com.drarorex.himolla.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The app's stored state: the paired chairs, which of them is current, and the vibration switch.
 * The chair list is kept serialized; the current chair by its address, so that it is always read
 * back as last saved in the list.
 */
public class SharedPreference {

    private static final String PREFS_NAME = "chair_remote";
    private static final String CHAIRS = "chairs";
    private static final String CURRENT_CHAIR = "current_chair";
    private static final String VIBRATION = "vibration";

    /**
     * One shared instance. It holds no state of its own; every value lives in the preferences
     * file.
     */
    private static final SharedPreference instance = new SharedPreference();

    private SharedPreference() {}

    public static SharedPreference getInstance() {
        return instance;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveChairs(Context context, ArrayList<Chair> chairs) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(chairs);
            out.close();
            // apply writes to disk in the background but updates the in-memory values at once, so
            // a load right after sees the new list.
            getPreferences(context).edit().putString(CHAIRS, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
        } catch (IOException e) {
            // Failures surface as an unchecked exception rather than a lost save.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null while no chair was ever saved.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<Chair> loadChairs(Context context) {
        String stored = getPreferences(context).getString(CHAIRS, null);
        if (stored == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT)))) {
            return (ArrayList<Chair>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Stored text that no longer decodes to a chair list throws instead of returning null,
            // so it is never taken for "no chairs".
            throw new IllegalStateException(e);
        }
    }

    public void setCurrentChair(Context context, Chair chair) {
        // Only the address is kept, so renaming the current chair or changing its remote keeps it
        // current.
        getPreferences(context).edit().putString(CURRENT_CHAIR, chair.getBluetoothMacAddress()).apply();
    }

    /**
     * The current chair as last saved in the list; the first chair if none was made current.
     */
    public Chair getCurrentChair(Context context) {
        ArrayList<Chair> chairs = loadChairs(context);
        if (chairs == null || chairs.isEmpty()) {
            return null;
        }
        // The probe matches by address alone. Example: the stored address of the second of three
        // chairs gives index 1. An address no longer in the list gives -1, so the first chair.
        int index = chairs.indexOf(new Chair(null, null, getPreferences(context).getString(CURRENT_CHAIR, null)));
        return chairs.get(Math.max(index, 0));
    }

    public boolean getVibrationState(Context context) {
        // Vibration is on until switched off.
        return getPreferences(context).getBoolean(VIBRATION, true);
    }

    public void setVibrationState(Context context, boolean isOn) {
        getPreferences(context).edit().putBoolean(VIBRATION, isOn).apply();
    }
}
