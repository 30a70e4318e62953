/*
 * Shows a list of places as rows with an icon and a name, and lets the user pick one row as the
 * current choice. Binding highlights the row whose position equals selectIndex. A tap stores that
 * position, passes the tapped PlaceBean to the PlaceCallBack, and redraws every row so the
 * highlight moves. The caller reads the choice back through getSelectIndex.
 */
package com.valbenia.minikeeper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.bean.PlaceBean;
import com.valbenia.minikeeper.utils.PlaceType;

import java.util.List;

/**
 * 添加设备选择地点适配器
 */
public class AddDevicePlaceAdapter extends RecyclerView.Adapter<AddDevicePlaceAdapter.PlaceViewHolder> {

    private Context mContext;

    private List<PlaceBean> placeBeans;

    private PlaceCallBack callBack;

    /**
     * Position of the highlighted row. As an int field it starts at 0, so the first row is
     * highlighted before any tap, and getSelectIndex returns 0 even if the user never chooses.
     */
    private int selectIndex;

    public int getSelectIndex() {
        return selectIndex;
    }

    /**
     * 构造函数
     *
     * @param context
     * @param placeBeans
     * @param callBack
     */
    public AddDevicePlaceAdapter(Context context, List<PlaceBean> placeBeans, PlaceCallBack callBack) {
        this.mContext = context;
        // Only the list reference is stored, so the row count and contents follow whatever the
        // caller later does to that list, once the adapter is notified.
        this.placeBeans = placeBeans;
        this.callBack = callBack;
    }

    @NonNull
    @Override
    public PlaceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View placeView = LayoutInflater.from(mContext).inflate(R.layout.item_add_device_place, parent, false);
        return new PlaceViewHolder(placeView);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaceViewHolder holder, int position) {
        holder.iconImage.setImageResource(getPlaceImageResId(placeBeans.get(position).getType()));
        holder.nameText.setText(placeBeans.get(position).getName());
        // One row gets the normalBackground colour and all others are reset to normalWhite. The
        // reset matters because recycled row views keep the colour from their last bind.
        if (this.selectIndex == position) {
            holder.layout.setBackgroundResource(R.color.normalBackground);
        } else {
            holder.layout.setBackgroundResource(R.color.normalWhite);
        }
        holder.layout.setOnClickListener(view -> {
            // position is the value captured at bind time, so the stored index and the bean passed
            // out match the row as it was last bound.
            this.selectIndex = position;
            callBack.clickPlace(placeBeans.get(position));
            // A full refresh rebinds all rows, which clears the old highlight and draws the new
            // one.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return placeBeans.size();
    }

    class PlaceViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout layout;
        ImageView iconImage;
        TextView nameText;

        public PlaceViewHolder(@NonNull View itemView) {
            super(itemView);
            this.layout = itemView.findViewById(R.id.rl_place);
            this.iconImage = itemView.findViewById(R.id.iv_place_icon);
            this.nameText = itemView.findViewById(R.id.tv_place_title);
        }
    }

    public interface PlaceCallBack {
        public void clickPlace(PlaceBean placeBean);
    }

    /**
     * Maps a place type to its icon. A null or unlisted type keeps the house icon, the same one
     * INDOOR gets.
     */
    private int getPlaceImageResId(PlaceType type) {
        int placeImageResId = R.mipmap.ic_place_house;
        if (type == PlaceType.INDOOR) {
            placeImageResId = R.mipmap.ic_place_house;
        } else if (type == PlaceType.OUTDOOR) {
            placeImageResId = R.mipmap.ic_place_outdoor;
        } else if (type == PlaceType.CHILD) {
            placeImageResId = R.mipmap.ic_place_child;
        } else if (type == PlaceType.CAR) {
            placeImageResId = R.mipmap.ic_place_car;
        } else if (type == PlaceType.DRUG) {
            placeImageResId = R.mipmap.ic_place_drug;
        } else if (type == PlaceType.CLOTHES) {
            placeImageResId = R.mipmap.ic_place_clothes;
        } else if (type == PlaceType.WINE) {
            placeImageResId = R.mipmap.ic_place_wine;
        } else if (type == PlaceType.PET) {
            placeImageResId = R.mipmap.ic_place_pet;
        } else if (type == PlaceType.FRUIT) {
            placeImageResId = R.mipmap.ic_place_fruit;
        } else if (type == PlaceType.OTHER) {
            placeImageResId = R.mipmap.ic_place_other;
        }
        return placeImageResId;
    }

}
