/*
 * Lists history records as rows of time, temperature and humidity. Each row has up or down arrows
 * measured against the following record, and an icon that reports a remark edit through the
 * HistoryLogCallback. Readings are stored as integers in hundredths and shown with two decimals,
 * switching to Fahrenheit when SimpleTools reports the unit as "F". An empty list is shown as a
 * single placeholder row: getItemCount and getItemViewType both test for size 0, so the count of 1
 * pairs with the empty view type. isHaveHum decides once, at construction, whether any row shows
 * humidity.
 */
package com.valbenia.minikeeper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.bean.HistoryMergeBean;
import com.valbenia.minikeeper.utils.SimpleTools;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class HistoryLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private HistoryLogCallback callback;

    private List<HistoryMergeBean> list;

    private boolean isHaveHum;

    private static final int HISTORY_EMPTY = 0;
    private static final int HISTORY_ITEM = 1;

    /**
     * 构造函数
     *
     * @param context
     */
    public HistoryLogAdapter(Context context, HistoryLogCallback callback, List<HistoryMergeBean> list, boolean isHaveHum) {
        this.context = context;
        this.callback = callback;
        this.list = list;
        this.isHaveHum = isHaveHum;
    }

    @Override
    public int getItemViewType(int position) {
        // With no records, the single row reported by getItemCount is position 0, which gets the
        // empty type. Otherwise every position is a record.
        if (list.size() == 0) {
            return HISTORY_EMPTY;
        }
        return HISTORY_ITEM;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == HISTORY_EMPTY) {
            View emptyView = LayoutInflater.from(context).inflate(R.layout.item_history_log_empty, parent, false);
            return new EmptyViewHolder(emptyView);
        }
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_history_log, parent, false);
        return new HistoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The empty placeholder needs no binding, so only record rows are filled in.
        if (holder instanceof HistoryViewHolder) {
            int temp = this.list.get(position).getTempValue();
            int hum = this.list.get(position).getHumValue();
            long time = this.list.get(position).getDateline();

            // Trends compare this record with the one at position + 1. The final record has no
            // neighbour, so both of its arrows are hidden.
            if (position < this.list.size() - 1) {
                int lastTemp = this.list.get(position + 1).getTempValue();
                int lastHum = this.list.get(position + 1).getHumValue();
                // Example: 2350 here against 2310 in the next record shows the up arrow. Equal
                // values hide the arrow with INVISIBLE, which keeps its space in the row.
                if (temp > lastTemp) {
                    ((HistoryViewHolder) holder).tempTrend.setVisibility(View.VISIBLE);
                    ((HistoryViewHolder) holder).tempTrend.setImageResource(R.mipmap.ic_history_log_arrow_up);
                } else if (temp < lastTemp) {
                    ((HistoryViewHolder) holder).tempTrend.setVisibility(View.VISIBLE);
                    ((HistoryViewHolder) holder).tempTrend.setImageResource(R.mipmap.ic_history_log_arrow_down);
                } else {
                    ((HistoryViewHolder) holder).tempTrend.setVisibility(View.INVISIBLE);
                }
                if (hum > lastHum) {
                    ((HistoryViewHolder) holder).humTrend.setVisibility(View.VISIBLE);
                    ((HistoryViewHolder) holder).humTrend.setImageResource(R.mipmap.ic_history_log_arrow_up);
                } else if (hum < lastHum) {
                    ((HistoryViewHolder) holder).humTrend.setVisibility(View.VISIBLE);
                    ((HistoryViewHolder) holder).humTrend.setImageResource(R.mipmap.ic_history_log_arrow_down);
                } else {
                    ((HistoryViewHolder) holder).humTrend.setVisibility(View.INVISIBLE);
                }
            } else {
                ((HistoryViewHolder) holder).tempTrend.setVisibility(View.INVISIBLE);
                ((HistoryViewHolder) holder).humTrend.setVisibility(View.INVISIBLE);
            }

            ((HistoryViewHolder) holder).timeText.setText(new SimpleDateFormat("HH:mm").format(time));
            // Temperature is raw / 100 in Celsius. For "F" it becomes C * 1.8 + 32, so 2500 is
            // shown as 25.00 or 77.00, and humidity 4550 is shown as 45.50. Locale.ENGLISH keeps a
            // dot as the decimal separator whatever the device language is.
            String tempUnit = SimpleTools.getTempUnit();
            if (tempUnit.equals("F")) {
                ((HistoryViewHolder) holder).tempText.setText(String.format(Locale.ENGLISH, "%.2f", ((float) temp / 100f) * 1.8f + 32));
            } else {
                ((HistoryViewHolder) holder).tempText.setText(String.format(Locale.ENGLISH, "%.2f", (float) temp / 100f));
            }
            ((HistoryViewHolder) holder).humText.setText(String.format(Locale.ENGLISH, "%.2f", (float) hum / 100f));
            ((HistoryViewHolder) holder).tempUnitText.setText(SimpleTools.getTemperatureUnitString(tempUnit));
            // A non-null, non-empty remark switches the row to the mark icon. Null and an empty
            // string both count as no remark and show the edit icon.
            if (this.list.get(position).getRemark() != null && !this.list.get(position).getRemark().isEmpty()) {
                ((HistoryViewHolder) holder).editImage.setImageResource(R.mipmap.ic_history_log_mark);
            } else {
                ((HistoryViewHolder) holder).editImage.setImageResource(R.mipmap.ic_history_log_edit);
            }
            // isHaveHum is fixed per adapter, so all rows show or hide humidity together. GONE
            // removes the layout's space entirely.
            if (isHaveHum) {
                ((HistoryViewHolder) holder).humLayout.setVisibility(View.VISIBLE);
            } else {
                ((HistoryViewHolder) holder).humLayout.setVisibility(View.GONE);
            }
            ((HistoryViewHolder) holder).editImage.setOnClickListener(view -> {
                // Passes the bind-time position, which indexes list, so the handler can find the
                // record to annotate.
                this.callback.remarkClick(position);
            });
        }
    }

    @Override
    public int getItemCount() {
        // Reports one row for an empty list so the placeholder layout appears instead of a blank
        // view.
        if (list.size() == 0) {
            return 1;
        }
        return list.size();
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {

        TextView tempText;
        TextView tempUnitText;
        TextView humText;
        TextView timeText;
        ImageView tempTrend;
        ImageView humTrend;
        ImageView editImage;
        LinearLayout humLayout;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            this.tempText = itemView.findViewById(R.id.history_logger_tv_temp);
            this.tempUnitText = itemView.findViewById(R.id.history_logger_tv_temp_unit);
            this.humText = itemView.findViewById(R.id.history_logger_tv_hum);
            this.timeText = itemView.findViewById(R.id.history_logger_tv_time);
            this.tempTrend = itemView.findViewById(R.id.history_logger_temp_trend);
            this.humTrend = itemView.findViewById(R.id.history_logger_hum_trend);
            this.editImage = itemView.findViewById(R.id.history_logger_iv_edit);
            this.humLayout = itemView.findViewById(R.id.layout_hum);
        }
    }

    /**
     * Holds the empty-state layout only; it has no views to bind.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Implemented by the host to react when a row's edit icon is tapped; index is the row position
     * in list.
     */
    public interface HistoryLogCallback {
        public void remarkClick(int index);
    }
}
