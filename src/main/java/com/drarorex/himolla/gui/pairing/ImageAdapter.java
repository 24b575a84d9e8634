/*
 * Feeds a ViewPager with one padded, centred ImageView per remote control image. When the adapter
 * is clickable, tapping a page either starts pairing by opening TurnOnBluetoothFragment for that
 * remote or, in the REMOTE pairing process, swaps the current chair's remote in the saved chair
 * list and returns to the home screen. Click positions are looked up in RemoteHelper's shared
 * list, so the images list passed in must be in the same order.
 */
package com.drarorex.himolla.gui.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarorex.himolla.R;
import com.drarorex.himolla.gui.homemenu.HomeActivity;
import com.drarorex.himolla.gui.homemenu.PairingProcess;
import com.drarorex.himolla.gui.pairing.turnonbluetooth.TurnOnBluetoothFragment;
import com.drarorex.himolla.model.Chair;
import com.drarorex.himolla.model.RemoteControl;
import com.drarorex.himolla.model.SharedPreference;

import java.util.ArrayList;

public class ImageAdapter extends PagerAdapter {

    private PairingActivity activity;
    private ArrayList<RemoteControl> images;
    /**
     * When false, pages only show images and no click listener is attached.
     */
    private boolean clickable;
    private PairingProcess pairingProcess;

    public ImageAdapter(PairingActivity activity, ArrayList<RemoteControl> images, PairingProcess pairingProcess, boolean clickable) {

        this.activity = activity;
        this.images = images;
        this.clickable = clickable;
        this.pairingProcess = pairingProcess;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ImageView imageView = new ImageView(activity);

        int padding = activity.getResources().getDimensionPixelSize(R.dimen.padding_extra_huge);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(images.get(position).getImageID());
        // The view added here is also returned as the page key, which isViewFromObject compares by
        // identity and destroyItem removes again.
        container.addView(imageView, 0);

        if(clickable) {

            if (pairingProcess != PairingProcess.REMOTE)
                imageView.setOnClickListener(view -> {
                    navigateToFragment(position);
                });
            else
                imageView.setOnClickListener(view -> {
                    changeRemote(position);
                });
        }

        return imageView;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }

    private void navigateToFragment(int position) {

        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        TurnOnBluetoothFragment turnOnBluetoothFragment = new TurnOnBluetoothFragment();
        turnOnBluetoothFragment.setPairingProcess(pairingProcess);

        Bundle data = new Bundle();
        // The selected remote's id is passed as an argument under the key "Remote ID:", and the
        // same remote is stored on the activity for the later pairing steps.
        data.putString("Remote ID:", RemoteHelper.getInstance().getRemoteControls().get(position).getId());
        activity.setRemoteControl(RemoteHelper.getInstance().getRemoteControls().get(position));
        turnOnBluetoothFragment.setArguments(data);

        fragmentTransaction.replace(R.id.fragment_activity, turnOnBluetoothFragment);
        // Added to the back stack so that the activity's back handling can return to the remote
        // list.
        fragmentTransaction.addToBackStack(null).commit();
    }

    private void changeRemote(int position) {

        saveNewRemote(RemoteHelper.getInstance().getRemoteControls().get(position));
        navigateToHomeScreen();
    }

    private void navigateToHomeScreen() {

        Intent intent = new Intent(activity, HomeActivity.class);
        activity.startActivity(intent);
        // Finishing takes the pairing screens off the stack, so back from the home screen does not
        // come here again.
        activity.finish();
    }

    private void saveNewRemote(RemoteControl remote) {

        Chair currentChair = SharedPreference.getInstance().getCurrentChair(activity);
        ArrayList<Chair> chairs = SharedPreference.getInstance().loadChairs(activity);
        // indexOf relies on Chair equality to find the saved copy of the current chair; the
        // updated chair is written back at that index and the whole list is saved.
        int currentChairIndex = chairs.indexOf(currentChair);

        currentChair.setRemoteControl(remote);
        chairs.set(currentChairIndex, currentChair);
        SharedPreference.getInstance().saveChairs(activity, chairs);
    }
}
