/*
 * Shows a calibration screen for one biosensor: two horizontal carousels choose the sensor
 * position and the patient posture, an equipment card shows the device state, and a button sends
 * the calibration command. The equipment id comes from the fragment arguments. updateData reads
 * the equipment and its calibration data from the session when the view is created, when the
 * service connects and when a local broadcast arrives. It then shows a snackbar and stops, keeps
 * the progress bar visible while data is missing, or calls initViews to fill the carousels and the
 * card. On click, the centred carousel indices are mapped to protocol values and sent, and the
 * host's Listener.onResult is called.
 */
package com.philips.guardian.ui.equipment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.google.android.material.snackbar.Snackbar;
import com.philips.guardian.R;
import com.philips.guardian.comm.messages.BioSensorCalibrationMessage;
import com.philips.guardian.comm.messages.MessageFactory;
import com.philips.guardian.comm.messages.entities.BioSensorCalibrationItem;
import com.philips.guardian.equipment.BioSensorCalibrationData;
import com.philips.guardian.equipment.ConnectionState;
import com.philips.guardian.equipment.DeviceState;
import com.philips.guardian.equipment.Equipment;
import com.philips.guardian.equipment.EquipmentBatteryStatus;
import com.philips.guardian.equipment.EquipmentConnectionState;
import com.philips.guardian.equipment.EquipmentImageHelper;
import com.philips.guardian.helper.SessionSupportFragment;

import java.util.ArrayList;

/**
 * The host activity must implement Listener to learn when a calibration was sent or cannot start.
 */
public class CalibrateBioSensorFragment extends SessionSupportFragment {

    private static final String TAG = "CalibrateBioSensorFrag";

    // UI Elements
    private RelativeLayout layout;
    /**
     * Visible from storeViews until updateData finds calibration data for the equipment.
     */
    private ProgressBar progress;
    /**
     * The equipment card stays hidden until initViews fills it.
     */
    private EquipmentViewHolder equipmentViewHolder;
    /**
     * Carousel for the sensor position; its adapter is detached in onDestroyView.
     */
    private RecyclerView recyclerPosition;
    /**
     * Carousel for the patient posture; a non-null value also tells onServiceConnected that the
     * view exists.
     */
    private RecyclerView recyclerPosture;
    /**
     * Enabled only by initViews, and only while the equipment is connected.
     */
    private Button calButton;

    // Layout Managers
    private CarouselLayoutManager positionLayoutManager;
    /**
     * Both layout managers stay null until the first initViews, and the button's click reads their
     * centre positions.
     */
    private CarouselLayoutManager postureLayoutManager;

    // Broadcast receiver
    private BroadcastReceiver broadcastReceiver;

    // Arguments
    private String equipmentId;

    // Listener
    private Listener listener;

    // Lifecycle callbacks
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host does not implement Listener, listener stays null and no result is ever
        // reported.
        if (context instanceof Listener) {
            listener = (Listener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout
        View view = inflater.inflate( R.layout.fragment_calibrate_biosensor, container, false);

        // Views must be stored before updateData runs, because it uses layout, progress and
        // calButton.
        storeViews(view);

        // Registered here and unregistered in onDestroyView, so broadcasts only reach a view that
        // exists.
        registerBroadcastReceiver();

        Bundle args = getArguments();

        if (args == null)
            throw new RuntimeException("Equipment ID has to be set!");

        // A missing key falls back to the default and is rejected like missing arguments, so the
        // fragment cannot run without an equipment id.
        String tmpEquipId = args.getString("com.philips.guardian.action.BIO_SENSOR_CAL_EQUIP", "");

        if (tmpEquipId.equals(""))
            throw new RuntimeException("Equipment ID has to be set!");

        equipmentId = tmpEquipId;

        // If the service is not bound yet, onServiceConnected does the first load instead.
        if (getSession() != null)
            updateData(false);

        return view;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        // Skips the load when the service connects before onCreateView has stored the views;
        // onCreateView then loads on its own.
        if (recyclerPosture != null)
            updateData(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(broadcastReceiver);

        // Adapters are detached here, and a new onCreateView builds fresh ones, because its first
        // updateData passes updateOnly false.
        recyclerPosition.setAdapter(null);
        recyclerPosture.setAdapter(null);
    }

    private void registerBroadcastReceiver() {
        // Define broadcast listener
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A calibration data change rebuilds both carousels; equipment updates, removals
                // and list changes pass true, which refreshes only the button and the card and
                // keeps the chosen carousel positions.
                if ("com.philips.guardian.action.BIO_SENSOR_CAL_CHANGE".equals(intent.getAction())) {
                    updateData(false);
                } else {
                    updateData(true);
                }
            }
        };

        // Register broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.philips.guardian.action.BIO_SENSOR_CAL_CHANGE");
        filter.addAction("com.philips.guardian.action.EQUIPMENT_UPDATED");
        filter.addAction("com.philips.guardian.action.EQUIPMENT_REMOVED");
        filter.addAction("com.philips.guardian.action.EQUIPMENT_LIST_CHANGED");

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(broadcastReceiver, filter);
    }

    // Private Helpers
    private void updateData(boolean updateOnly) {

        // Before the service is bound there is no session, so nothing is loaded and the progress
        // bar stays up.
        if (getSession() == null) return;

        Equipment equipment = getSession().getEquipmentCache().get(equipmentId);

        // The equipment is missing or not assigned to the selected patient. The snackbar reports
        // onResult when it is dismissed, and the views are not set up.
        if (equipment == null
                || equipment.getAssignedToPatient() == null
                || equipment.getAssignedToPatient().isEmpty()
                || getSession().getSelectedPatient() == null
                || !equipment.getAssignedToPatient()
                .equals(getSession().getSelectedPatient().getPatientId())) {
            String message = getString(R.string.bs_calib_not_assigned);
            Log.w(TAG, message);

            // The snackbar is anchored to the root layout, so storeViews must have run first.
            Snackbar snack = Snackbar.make(layout, message, Snackbar.LENGTH_SHORT);
            snack.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snack, int event) {
                    if (listener != null) {
                        listener.onResult();
                    }
                }
            });

            snack.show();
            // Keeps calibration from being sent for equipment that does not belong to the selected
            // patient.
            calButton.setEnabled(false);
            return;
        }

        // Calibration data may arrive later, and the BIO_SENSOR_CAL_CHANGE broadcast then calls
        // back here to hide the progress bar.
        BioSensorCalibrationData data = getSession().getBioSensorCalibrationData(equipmentId);

        if (data == null || equipment == null) {
            progress.setVisibility(View.VISIBLE);
            return;
        }

        initViews(updateOnly, data, equipment);

        progress.setVisibility(View.GONE);
    }

    private void storeViews(View view) {
        // Basic Views
        layout = view.findViewById(R.id.bs_cal_layout);
        progress = view.findViewById(R.id.bs_cal_progress);
        // Starts in the loading state with the button disabled, until updateData finds usable
        // data.
        progress.setVisibility(View.VISIBLE);
        calButton = view.findViewById(R.id.bs_cal_Button);
        calButton.setEnabled(false);

        // Recycler Views
        recyclerPosition = view.findViewById(R.id.bs_cal_list1);
        recyclerPosture = view.findViewById(R.id.bs_cal_list2);

        // Equipment View
        equipmentViewHolder = new EquipmentViewHolder(view.findViewById(R.id.bs_cal_eq));
        equipmentViewHolder.layout.setVisibility(View.GONE);
    }

    /**
     * Sets the button's handler and its enabled state, builds the carousels when needed and fills
     * the equipment card. Example: the user has scrolled the posture carousel to item 1 when an
     * EQUIPMENT_UPDATED broadcast arrives; updateOnly is true and both managers exist, so the
     * carousels are left untouched and only the button and card change.
     */
    private void initViews(boolean updateOnly, BioSensorCalibrationData data, Equipment equip) {

        // Add button click handler
        calButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the layout managers at click time. These are created by the first call,
                // or by any call with updateOnly = false.
                int centerPosition = positionLayoutManager.getCenterItemPosition();
                int centerPosture = postureLayoutManager.getCenterItemPosition();

                calibrate(equip,
                        getPatientPositionValueFromIndex(centerPosition),
                        getPatientPostureValueFromIndex(centerPosture));
            }
        });

        // Connected?
        if (equip.getEquipmentStatus().getConnectionState() == ConnectionState.Connected){
            calButton.setEnabled(true);
        } else {
            calButton.setEnabled(false);
        }

        // Do not re-add items if only updating an equipment
        if (!updateOnly || positionLayoutManager == null || postureLayoutManager == null) {
            // Setup position carousel
            positionLayoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, true);
            positionLayoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
            recyclerPosition.setLayoutManager(positionLayoutManager);
            recyclerPosition.setHasFixedSize(true);
            // The position carousel shows data.CalibrationItems, and its centred index is later
            // turned into a value by getPatientPositionValueFromIndex.
            recyclerPosition.setAdapter(new MyAdapter(getSession().getContext().getResources(), data.CalibrationItems));
            recyclerPosition.addOnScrollListener(new CenterScrollListener());

            // Setup posture carousel
            postureLayoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, true);
            postureLayoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
            recyclerPosture.setLayoutManager(postureLayoutManager);
            recyclerPosture.setHasFixedSize(true);
            // The posture carousel shows data.PostureItems, and its centred index goes through
            // getPatientPostureValueFromIndex.
            recyclerPosture.setAdapter(new MyAdapter(getSession().getContext().getResources(), data.PostureItems));
            recyclerPosture.addOnScrollListener(new CenterScrollListener());
        }

        // Setup and show equipment card
        equipmentViewHolder.layout.setVisibility(View.VISIBLE);
        // The card takes the fragment root's background and has no elevation.
        equipmentViewHolder.layout.setBackground(layout.getBackground());
        equipmentViewHolder.base.setCardElevation(0);
        equipmentViewHolder.label.setText(equip.getEquipmentLabel());
        // The device image is left as it is when there is no state image or the fragment has no
        // context.
        if (equip.getStateImage() != null && getContext() != null)
            equipmentViewHolder.deviceIcon.setImageDrawable(new BitmapDrawable(getContext().getResources(), equip.getStateImage()));
        // The battery and connection percentages are first turned into enum levels, and those
        // levels choose the icon resources.
        equipmentViewHolder.batteryIcon.setImageResource(EquipmentImageHelper.getBatteryImage(
                EquipmentBatteryStatus.fromInteger(equip.getEquipmentStatus().getBatteryStateInPercent()))
        );
        equipmentViewHolder.connectionIcon.setImageResource(EquipmentImageHelper.getConnectionImage(
                EquipmentConnectionState.getByValue(equip.getEquipmentStatus().getConnectionQualityInPercent())));
        equipmentViewHolder.demoIcon.setImageResource(EquipmentImageHelper.getDemoImage(equip.getEquipmentStatus().getCurrentDeviceState() == DeviceState.Demo));
    }

    /**
     * Maps the centred posture index to a protocol value: 0 gives Supine, 1 gives Sitting, and any
     * other index, such as 2 or -1, gives Unknown.
     */
    private int getPatientPostureValueFromIndex(int index) {
        if (index == 0) return BiosensorEnums.PatientPosture.Supine.value();
        if (index == 1) return BiosensorEnums.PatientPosture.Sitting.value();

        return BiosensorEnums.PatientPosture.Unknown.value();
    }

    /**
     * Maps the centred position index the same way: 0 gives Upper, 1 gives Lower, and anything
     * else gives Unknown.
     */
    private int getPatientPositionValueFromIndex(int index) {
        if (index == 0) return BiosensorEnums.SensorPosition.Upper.value();
        if (index == 1) return BiosensorEnums.SensorPosition.Lower.value();

        return BiosensorEnums.SensorPosition.Unknown.value();
    }

    /**
     * Builds and sends the calibration command. Apart from the missing-session return, it always
     * ends by calling onResult, whether or not a message went out.
     */
    private void calibrate(Equipment equip, int patientPosition, int patientPosture) {

        if (getSession() == null)
            return;

        Log.i(TAG, String.format("Starting BioSensor Calibration with Position: %1$s and Posture: %2$s",  patientPosition, patientPosture));

        // send command
        try {
            // The message is addressed by the equipment's device id, not by equipmentId.
            BioSensorCalibrationMessage msg = MessageFactory.createBioSensorCalibrationMessage(
                    patientPosition,
                    patientPosture,
                    equip.getDeviceId());

            // Without a server the message is not sent, and onResult below still fires.
            if (getSession() != null && getSession().getServer() != null)
                getSession().getServer().sendMessage(msg);

        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught; it is logged and the method still reports a
            // result.
            Log.e(TAG, e.toString());
        }

        // finished
        if (listener != null)
            listener.onResult();
    }

    // Internal Types and Classes
    interface Listener {
        void onResult(); // Error or success
    }

    // Inner classes
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        private final ArrayList<BioSensorCalibrationItem> mItems;
        private final Resources mResources;

        // Provide a suitable constructor (depends on the kind of dataset)
        MyAdapter(Resources resources, ArrayList<BioSensorCalibrationItem> items) {
            mItems = items;
            mResources = resources;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
            // create a new view
            int imageSize = parent.getMeasuredHeight();
            // imageSize is the parent's measured height at the time the holder is created, and
            // onBindViewHolder uses it as the largest image side allowed.
            return new MyViewHolder((LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_biosensor_calibration, parent, false)), imageSize);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            BioSensorCalibrationItem item = mItems.get(position);

            // Each item shows only its image, placed above an empty text.
            holder.textView.setText("");

            BitmapDrawable drawable = new BitmapDrawable(mResources, item.getImage());

            // Images taller than imageSize are scaled to an imageSize square whatever their width,
            // e.g. a drawable 300 high in a list measured at 200 becomes 200 by 200.
            if ((drawable.getIntrinsicHeight() > holder.imageSize)){
                drawable = new BitmapDrawable(mResources, Bitmap.createScaledBitmap(item.getImage(), holder.imageSize, holder.imageSize, true));
            }
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mItems.size();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        class MyViewHolder extends RecyclerView.ViewHolder {

            TextView textView;
            int imageSize;

            MyViewHolder(View v, int size) {
                super(v);

                textView = v.findViewById(R.id.bs_calibration_view);
                imageSize = size;
            }
        }
    }


}
