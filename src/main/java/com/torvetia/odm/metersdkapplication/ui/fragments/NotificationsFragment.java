/*
 * Shows the stored push notifications as a list, newest first, and lets the user swipe an item
 * left to delete it, with a snackbar that offers undo. Each reload marks every notification read
 * and writes the list back through PushNotificationsUtil, and each delete or undo saves again, so
 * storage follows what the screen shows. The list field is the same instance handed to the
 * adapter, so it is cleared and refilled in place and never replaced. onAttach must store the
 * activity, and onCreateView must build the views and the list before onResume or updateData run,
 * since both use them without null checks.
 */
package com.torvetia.odm.metersdkapplication.ui.fragments;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.models.PushNotification;
import com.torvetia.meter.utilities.PushNotificationsUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.adapters.BottomNavigationViewHelper;
import com.torvetia.odm.metersdkapplication.adapters.NotificationsListAdapter;
import com.torvetia.odm.metersdkapplication.adapters.RecyclerItemTouchHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * Acts as the swipe listener for its own rows and reports NOTIFICATIONS_SCREEN as its type.
 */
public class NotificationsFragment extends FragmentBase implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    private final String TAG = "NMS:" + NotificationsFragment.class.getSimpleName();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final PushNotificationsUtil pushNotificationsUtil = PushNotificationsUtil.getInstance();
    private final String ON_SWIPED = "onSwiped";
    private final String LOAD_NOTIFICATIONS = "loadNotifications";
    private Activity mActivity;
    private RecyclerView recyclerView;
    private TextView notificationsTitle, emptyView;
    private List<PushNotification> notificationsList;
    private NotificationsListAdapter mAdapter;

    /**
     * Orders notifications by their timestamp strings parsed as longs, descending: for timestamps
     * "100" and "200", compare(item 100, item 200) is Long.compare(200, 100) = 1, so the 200 item
     * sorts first. A timestamp that is not a decimal long throws NumberFormatException out of the
     * sort in loadNotifications.
     */
    private class NotificationsComparator implements Comparator<PushNotification> {
        @Override
        public int compare(final PushNotification notification1, final PushNotification notification2) {
            // newest first
            return Long.compare(Long.parseLong(notification2.getTimestamp()), Long.parseLong(notification1.getTimestamp()));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the context for string lookups, loading and saving, because those run in later
        // callbacks.
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FDL.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.notifications_fragment, container, false);

        final TextView panelTitle = rootView.findViewById(R.id.title);
        panelTitle.setText(eulaUtil.getString(mActivity, R.string.nielsen_mobile_panel));

        // business unit is compared but the result is not used
        final MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();
        meterSdkParams.getStringPref(mActivity, "x-odm-business-unit", MeterSdk.getBusinessUnit(mActivity)).compareToIgnoreCase("NPM");

        notificationsTitle = rootView.findViewById(R.id.notifications_title);
        emptyView = rootView.findViewById(R.id.notifications_empty_view);

        notificationsTitle.setText(eulaUtil.getString(mActivity, R.string.my_notifications_title));
        emptyView.setText(eulaUtil.getString(mActivity, R.string.my_notifications_empty_text));

        recyclerView = rootView.findViewById(R.id.recycler_view);

        // The adapter holds this exact list, so loadNotifications and the swipe handlers work on
        // the same data the adapter draws.
        notificationsList = new ArrayList<>();
        mAdapter = new NotificationsListAdapter(getActivity(), notificationsList);

        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Adds the bottom-margin dimension, in pixels, below each row.
        final VerticalSpaceItemDecoration decoration = new VerticalSpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.notification_item_bottom_margin));
        recyclerView.addItemDecoration(decoration);

        recyclerView.setAdapter(mAdapter);

        // Left swipes reach this fragment's onSwiped; ACTION_STATE_IDLE is the constant 0 and is
        // passed as the first flag argument.
        final ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new RecyclerItemTouchHelper(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        FDL.d(TAG, "onResume");
        // Loading comes before updateViews so the empty view reflects the fresh list; removeBadge
        // needs getView(), which exists by the time onResume runs.
        loadNotifications();
        removeBadge();
        updateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        FDL.d(TAG, "onPause");
    }

    /**
     * Public refresh that reloads and toggles visibility without clearing the badge; it relies on
     * onCreateView having run, because the list and views are used directly.
     */
    public void updateData() {
        loadNotifications();
        updateViews();
    }

    ///////////////////////
    // Events
    ///////////////////////

    private void loadNotifications() {
        FDL.d(TAG, LOAD_NOTIFICATIONS);
        // Cleared first so a reload replaces the contents rather than appending to them.
        notificationsList.clear();
        final List<PushNotification> list = pushNotificationsUtil.loadNotifications(mActivity.getApplicationContext());
        if (!list.isEmpty()) {
            final int size = list.size();
            for (int i = 0; i < size; i++) {
                final PushNotification notification = list.get(i);
                // Marked read before saveNotificationsList below, so the read state is persisted;
                // when nothing is loaded, nothing is saved and the list stays empty.
                notification.markRead();
                notificationsList.add(notification);
            }
            saveNotificationsList();
        }
        // The sort runs after the save, so storage keeps the loaded order while the screen shows
        // newest first.
        Collections.sort(notificationsList, new NotificationsComparator());
        // A full refresh, since the whole content may have changed.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        FDL.d(TAG, ON_SWIPED);
        // Swipes on any other holder type are ignored.
        if (viewHolder instanceof NotificationsListAdapter.NotificationViewHolder) {
            // backup of removed item for undo purpose
            final PushNotification deletedItem = notificationsList.get(viewHolder.getAdapterPosition());
            // The item and its index are captured before removeItem so the undo listener can put
            // the same object back at the same position.
            final int deletedIndex = viewHolder.getAdapterPosition();
            mAdapter.removeItem(viewHolder.getAdapterPosition());
            // Saved at once, so the deletion persists even if undo is never tapped; updateViews
            // shows the empty view if this was the last item.
            saveNotificationsList();
            updateViews();

            // showing snack bar with Undo option
            final Snackbar snackbar = Snackbar.make(getView(), eulaUtil.getString(mActivity, R.string.notification_removed), Snackbar.LENGTH_LONG);
            snackbar.setAction(eulaUtil.getString(mActivity, R.string.undo), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // undo is selected, restore the deleted item
                    mAdapter.restoreItem(deletedItem, deletedIndex);
                    // Undo saves again so the restored item is written back, and updateViews swaps
                    // the empty view back for the list.
                    saveNotificationsList();
                    updateViews();
                }
            });
            snackbar.setActionTextColor(getResources().getColor(R.color.nielsen_gold));
            snackbar.show();
        }
    }

    ///////////////////////
    // Functions
    ///////////////////////

    private void removeBadge() {
        // getRootView climbs to the top of the window's view hierarchy, so the bottom navigation
        // is found in the activity's layout rather than inside this fragment's view.
        final BottomNavigationView navigation = getView().getRootView().findViewById(R.id.navigation);
        BottomNavigationViewHelper.getInstance().removeBadge(navigation, R.id.action_notifications);
    }

    private void saveNotificationsList() {
        pushNotificationsUtil.saveNotifications(mActivity, notificationsList);
    }

    /**
     * Switches visibility only when the current state is the opposite one, checking emptyView for
     * the empty case and recyclerView for the non-empty case. Example: deleting the last item
     * empties the list while emptyView is GONE, so the title and list hide and the empty text
     * shows; undo then finds recyclerView GONE and reverses it.
     */
    private void updateViews() {
        if (notificationsList.isEmpty()) {
            if (emptyView.getVisibility() == View.GONE) {
                notificationsTitle.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (recyclerView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.GONE);
                notificationsTitle.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public FragmentType getType() {
        return FragmentType.NOTIFICATIONS_SCREEN;
    }

    /**
     * Sets only the bottom offset, to the same gap for every row, the last one included.
     */
    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int verticalSpaceHeight;

        public VerticalSpaceItemDecoration(final int verticalSpaceHeight) {
            this.verticalSpaceHeight = verticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
            outRect.bottom = verticalSpaceHeight;
        }
    }
}
