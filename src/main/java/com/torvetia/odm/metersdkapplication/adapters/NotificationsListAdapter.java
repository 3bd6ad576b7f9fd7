/*
 * Binds a list of PushNotification items to RecyclerView rows whose text is rendered from HTML.
 * Link spans in that text are replaced so that taps go through NavigationUtil. The adapter keeps
 * the list reference it was given, and removeItem and restoreItem edit that list in place and
 * notify the RecyclerView of the position. Each row holder exposes foreground and background
 * layouts, and the background carries a localized delete label.
 */
package com.torvetia.odm.metersdkapplication.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.models.PushNotification;
import com.torvetia.odm.R;
import com.torvetia.odm.utilities.NavigationUtil;

import java.util.List;

public class NotificationsListAdapter extends RecyclerView.Adapter<NotificationsListAdapter.NotificationViewHolder>
{
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private List<PushNotification> notificationsList;
    private Context context;

    /**
     * This is an inner (non-static) class because it reads the adapter's context and eulaUtil, so
     * holders can only be created through an adapter instance.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder
    {
        public TextView notificationText;
        public RelativeLayout viewBackground, viewForeground;

        public NotificationViewHolder(View view)
        {
            super(view);
            notificationText = (TextView) view.findViewById(R.id.notification_text);
            viewBackground = (RelativeLayout) view.findViewById(R.id.view_background);
            viewForeground = (RelativeLayout) view.findViewById(R.id.view_foreground);
            TextView deleteText = (TextView) view.findViewById(R.id.delete_text);
            // The label uses the context given to the adapter, not the row view's own context.
            deleteText.setText(eulaUtil.getString(context, R.string.delete));
        }
    }

    public NotificationsListAdapter(Context context, List<PushNotification> notificationsList) {
        this.context = context;
        this.notificationsList = notificationsList;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_list_item, parent, false);

        return new NotificationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final NotificationViewHolder holder, final int position) {
        PushNotification notification = notificationsList.get(position);
        setTextViewHTML(holder.notificationText, notification.getText());
    }

    @Override
    public int getItemCount() {
        return notificationsList.size();
    }

    /**
     * The position must be inside the list, or List.remove throws before any notification is sent.
     */
    public void removeItem(int position) {
        notificationsList.remove(position);
        // notify the item removed by position
        notifyItemRemoved(position);
    }

    /**
     * The position may range from 0 to the current size. For example, restoreItem(item, 2) right
     * after removeItem(2) puts the item back in the same slot.
     */
    public void restoreItem(PushNotification item, int position) {
        notificationsList.add(position, item);
        // notify item added by position
        notifyItemInserted(position);
    }

    /**
     * Puts a ClickableSpan on the same range with the same flags and then drops the URLSpan, so
     * taps go to NavigationUtil instead of the URLSpan's own click handling.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                NavigationUtil.getInstance().handleActionView(context, Uri.parse(span.getURL()));
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    private void setTextViewHTML(final TextView text, final String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // getSpans returns an array, so removing spans inside the loop does not disturb the
        // iteration.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpans.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
