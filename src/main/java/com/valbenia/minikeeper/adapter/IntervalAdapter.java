/*
 * Lists interval choices given in seconds, marks the currently selected one with a check, and
 * returns the tapped value to the calling Activity as its result. Rows reuse the language-setting
 * item layout and its view ids.
 */
package com.valbenia.minikeeper.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.minikeeper.R;

import java.text.MessageFormat;
import java.util.List;

public class IntervalAdapter extends RecyclerView.Adapter<IntervalAdapter.IntervalViewHolder> {

    private Context mContext;

    private List<Integer> intervalList;

    /**
     * Compared by value against each list entry; if it matches none, no row shows a check.
     */
    private int selectedInterval;

    /**
     * 构造函数
     *
     * @param context
     */
    public IntervalAdapter(Context context, List<Integer> intervalList, int selectedInterval) {
        this.mContext = context;
        this.intervalList = intervalList;
        this.selectedInterval = selectedInterval;
    }

    @NonNull
    @Override
    public IntervalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View intervalView = LayoutInflater.from(mContext).inflate(R.layout.item_setting_language, parent, false);
        return new IntervalViewHolder(intervalView);
    }

    @Override
    public void onBindViewHolder(@NonNull IntervalViewHolder holder, int position) {
        // Multiples of 60 are shown in minutes and other values in seconds. 300 becomes "5" plus
        // the minute string, 90 stays "90" plus the seconds string, and 0 counts as a multiple, so
        // it shows as 0 minutes.
        if (this.intervalList.get(position) % 60 == 0) {
            //分钟
            holder.nameText.setText(MessageFormat.format("{0}{1}", this.intervalList.get(position) / 60, mContext.getString(R.string.device_setting_interval_min)));
        } else {
            //秒
            holder.nameText.setText(MessageFormat.format("{0}{1}", this.intervalList.get(position), mContext.getString(R.string.device_setting_interval_s)));
        }
        // List entries are Integer objects. Comparing with == against the int field unboxes them,
        // so values are compared rather than references, and a null entry would throw.
        if (this.intervalList.get(position) == this.selectedInterval) {
            holder.checkImage.setVisibility(View.VISIBLE);
        } else {
            holder.checkImage.setVisibility(View.GONE);
        }
        holder.layout.setOnClickListener(view -> {
            // The result carries the raw seconds under "interval". This relies on the context being
            // the hosting Activity.
            Intent intent = new Intent();
            intent.putExtra("interval", this.intervalList.get(position));
            ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
            ((Activity) mContext).finish();
        });
    }

    @Override
    public int getItemCount() {
        return this.intervalList.size();
    }

    class IntervalViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout layout;
        TextView nameText;
        ImageView checkImage;

        public IntervalViewHolder(@NonNull View itemView) {
            super(itemView);
            // These ids come from the language item layout that this adapter inflates for every
            // row.
            this.layout = itemView.findViewById(R.id.rl_language);
            this.nameText = itemView.findViewById(R.id.tv_language_name);
            this.checkImage = itemView.findViewById(R.id.iv_language_check);
        }
    }
}
