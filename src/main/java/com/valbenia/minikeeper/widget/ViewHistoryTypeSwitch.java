/*
 * A two-icon toggle between a temperature mode and a humidity mode. Each switch method gives the
 * chosen icon its colored image and the other icon its gray image, so after either call exactly
 * one icon looks active. The class only swaps images: it registers no click handling and keeps no
 * record of the active mode, so the caller decides which method to call. Until one of them runs,
 * the icons show whatever the layout sets.
 */
package com.valbenia.minikeeper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valbenia.minikeeper.R;

public class ViewHistoryTypeSwitch extends RelativeLayout {

    public ImageView imageView_ic_btn_temp;
    public ImageView imageView_ic_btn_hum;

    public ViewHistoryTypeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_history_type_switch, this, true);
        imageView_ic_btn_temp = (ImageView) findViewById(R.id.ic_btn_temp);
        imageView_ic_btn_hum = (ImageView) findViewById(R.id.ic_btn_hum);
    }
    public void switchToTemp(){
        setBtnGrayTemp(false);
        setBtnGrayHum(true);
    }
    public void switchToHum(){
        setBtnGrayTemp(true);
        setBtnGrayHum(false);
    }
    private void setBtnGrayTemp(boolean gray){
        if(gray){
            imageView_ic_btn_temp.setImageResource(R.mipmap.ic_history_btn_temp_gray);
        }
        else{
            imageView_ic_btn_temp.setImageResource(R.mipmap.ic_history_btn_temp);
        }
    }
    private void setBtnGrayHum(boolean gray){
        if(gray){
            imageView_ic_btn_hum.setImageResource(R.mipmap.ic_history_btn_hum_gray);
        }
        else{
            imageView_ic_btn_hum.setImageResource(R.mipmap.ic_history_btn_hum);
        }
    }

}
