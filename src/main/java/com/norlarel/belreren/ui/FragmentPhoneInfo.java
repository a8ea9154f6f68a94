/*
 * Shows how the phone can be reached and lets the user toggle mute and hotspot mode. onCreateView
 * inflates the layout and setupViews binds the views, seeds both toggles from shared preferences
 * and calls updateConInfo, which fills the text for either Bluetooth or Wi-Fi. Mute and hotspot
 * clicks flip the stored preference and update the screen; discovery, connection-settings and
 * switch clicks are passed to the host activity through PhoneInfoClickListener, which onAttach
 * requires. Analytics start and stop are paired in onStart and onStop.
 */
package com.norlarel.belreren.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norlarel.belreren.BluetoothActivity;
import com.norlarel.belreren.BluetoothService;
import com.norlarel.belreren.ServicePhone;
import com.norlarel.belreren.WifiHelper;
import com.norlarel.belreren.util.Prefs;
import com.google.analytics.tracking.android.EasyTracker;
import com.belreren.dynavox.phone.R;

/**
 * Shows the phone's connection info and settings toggles.
 * <p/>
 * Activities containing this fragment MUST implement the {@link PhoneInfoClickListener}
 * interface.
 */
public class FragmentPhoneInfo extends Fragment implements View.OnClickListener {
    /**
     * Host activity, set in onAttach; receives the ids of the three connection buttons.
     */
    private PhoneInfoClickListener mListener;
    private TextView mTxtAddress;
    private TextView mTxtPort;
    private TextView mTxtConSwitch;

    /**
     * Rows that updateConInfo shows or hides as a group depending on the connection type.
     */
    private View mHotspotParent, mDiscoveryParent;
    private CompoundButton mBtnMute;
    private CompoundButton mBtnHotspot;



    public FragmentPhoneInfo() {
    }

    /**
     * Same as calling the public constructor; no arguments are stored.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static FragmentPhoneInfo newInstance() {
        return new FragmentPhoneInfo();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The host's menu must contain options_phone_clear_log, since findItem's result is used
        // without a null check; the item stays hidden while this fragment prepares the menu.
        menu.findItem(R.id.options_phone_clear_log).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.phone_settings_fragment, container, false);
        setupViews(v);
        return v;
    }

    private void setupViews(View v) {
        mTxtAddress = (TextView) v.findViewById(R.id.phone_address);
        mTxtPort = (TextView) v.findViewById(R.id.phone_port);
        mTxtConSwitch = (TextView) v.findViewById(R.id.phone_con_switch_text);

        mBtnMute = (CompoundButton) v.findViewById(R.id.toggle_mute);
        // Toggles are seeded from preferences, false when unset, so a recreated view matches the
        // stored state.
        boolean isMute = Prefs.getSharedPreferences(getActivity()).getBoolean(getString(R.string.PREFS_MUTE), false);
        mBtnMute.setChecked(isMute);
        mBtnMute.setOnClickListener(this);
        // The whole row and the button share one listener, so a tap on either toggles; onClick
        // takes the new state from the stored preference.
        v.findViewById(R.id.toggle_mute_parent).setOnClickListener(this);

        mHotspotParent = v.findViewById(R.id.toggle_hotspot_parent);
        mBtnHotspot = (CompoundButton) v.findViewById(R.id.toggle_hotspot);
        boolean isHotspot = Prefs.getSharedPreferences(getActivity()).getBoolean(getString(R.string.PREFS_HOTSPOT), false);
        mBtnHotspot.setChecked(isHotspot);
        mBtnHotspot.setOnClickListener(this);
        v.findViewById(R.id.toggle_hotspot_parent).setOnClickListener(this);

        mDiscoveryParent = v.findViewById(R.id.phone_discover_parent);
        v.findViewById(R.id.phone_discover).setOnClickListener(this);
        v.findViewById(R.id.phone_con_settings).setOnClickListener(this);
        v.findViewById(R.id.phone_con_switch).setOnClickListener(this);


        // Must run after every field above is assigned, since updateConInfo touches each text view
        // and parent row.
        updateConInfo(0);
    }

    /**
     * Needs the views bound by onCreateView. Bluetooth mode shows discovery and the Bluetooth
     * name; any other type shows the port and hotspot toggle and, unless hotspot mode is on, the
     * IP address.
     */
    public void updateConInfo(int state) {
        String address;

        // connection type 1 is bluetooth
        if (Prefs.getPreferences(getActivity()).getConType() == 1) {
            mTxtPort.setVisibility(View.GONE);
            mHotspotParent.setVisibility(View.GONE);
            mDiscoveryParent.setVisibility(View.VISIBLE);
            mTxtAddress.setVisibility(View.VISIBLE);

            String btName = BluetoothActivity.getBTName();
            // With no Bluetooth name the label ends after the colon.
            if (btName != null) {
                address = "Phone BT Name: " + btName;
            } else {
                address = "Phone BT Name: ";
            }
            mTxtConSwitch.setText("Switch to Wifi");
        } else {
            mTxtPort.setVisibility(View.VISIBLE);
            mHotspotParent.setVisibility(View.VISIBLE);
            mDiscoveryParent.setVisibility(View.GONE);

            boolean isHotspot = Prefs.getSharedPreferences(getActivity()).getBoolean(getString(R.string.PREFS_HOTSPOT), false);
            // Re-syncs the toggle with the preference in case it changed since setupViews ran.
            mBtnHotspot.setChecked(isHotspot);
            mTxtPort.setText("Port: " + Prefs.getPreferences(getActivity()).getPort());

            // Hotspot mode hides the address; otherwise it shows.
            mTxtAddress.setVisibility(isHotspot ? View.GONE : View.VISIBLE);
            int ip = WifiHelper.getIp(getActivity());
            // -1 from getIp leaves "Phone IP: " with no address; any other value is formatted by
            // getIpString.
            if (ip != -1) {
                address = "Phone IP: " + WifiHelper.getIpString(ip);
            } else {
                address = "Phone IP: ";
            }
            mTxtConSwitch.setText("Switch to Bluetooth");
        }
        mTxtAddress.setText(address);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toggle_mute_parent:
            case R.id.toggle_mute: {
                String key = getString(R.string.PREFS_MUTE);
                // The new state inverts the stored preference, not the button's checked state,
                // which a tap on the button may already have flipped; setChecked then forces the
                // button to match. Example: stored false, tap the button, isMute becomes true, the
                // button is checked and true is saved.
                boolean isMute = !Prefs.getSharedPreferences(getActivity()).getBoolean(key, false);
                mBtnMute.setChecked(isMute);
                SharedPreferences.Editor editor = Prefs.getSharedPreferences(getActivity()).edit();
                // commit writes the new value before the service command below is sent.
                editor.putBoolean(key, isMute).commit();

                Intent intent = new Intent(getActivity(), ServicePhone.class);
                // The service receives the toggle command under the key onStartCmd whether mute
                // was turned on or off.
                intent.putExtra("onStartCmd", BluetoothService.CMD_TOGGLE_MUTE);
                getActivity().startService(intent);
                if (!isMute) {
                    Toast.makeText(getActivity(), "Notification sounds enabled", Toast.LENGTH_SHORT).show();
                } else {

                    Toast.makeText(getActivity(), "Notification sounds automatically disabled ONLY when phone is connected to tablet", Toast.LENGTH_LONG).show();
                }

                break;
            }
            case R.id.toggle_hotspot_parent:
            case R.id.toggle_hotspot: {
                String key = getString(R.string.PREFS_HOTSPOT);
                boolean isHotspot = !Prefs.getSharedPreferences(getActivity()).getBoolean(key, false);
                mBtnHotspot.setChecked(isHotspot);
                // Same inversion as mute, but no service is started; only the address visibility
                // changes, matching what updateConInfo does in hotspot mode.
                Prefs.getSharedPreferences(getActivity()).edit().putBoolean(key, isHotspot).commit();

                if (isHotspot) {
                    Toast.makeText(getActivity(), "Hotspot compatability enabled.", Toast.LENGTH_SHORT).show();
                    mTxtAddress.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getActivity(), "Hotspot compatability disabled.", Toast.LENGTH_SHORT).show();
                    mTxtAddress.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.phone_discover:
            case R.id.phone_con_settings:
            case R.id.phone_con_switch: {
                // Passes the clicked view id so the host can tell the three buttons apart.
                mListener.onPhoneInfoClick(v.getId());
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (PhoneInfoClickListener) activity;
        } catch (ClassCastException e) {
            // Fails at attach time with a message naming the activity, instead of on the first
            // button click.
            throw new ClassCastException(activity.toString()
                    + " must implement PhoneInfoClickListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics start, paired with activityStop in onStop.
        EasyTracker.getInstance().activityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(getActivity());
    }

    /**
     * Implemented by the host; viewId is phone_discover, phone_con_settings or phone_con_switch.
     */
    public interface PhoneInfoClickListener {
        void onPhoneInfoClick(int viewId);
    }
}
