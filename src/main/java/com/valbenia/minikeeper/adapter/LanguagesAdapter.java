/*
 * Shows a list of language codes as rows, each with its display title and a check image visible
 * only on the row equal to the selected code. Tapping a row saves that code under the "language"
 * preference key, applies it to the app and restarts HomeActivity as the only activity in a new
 * task. The list and selected code are set once in the constructor and only read afterwards.
 */
package com.valbenia.minikeeper.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.activity.HomeActivity;
import com.valbenia.minikeeper.utils.LanguageUtil;
import com.valbenia.minikeeper.utils.SimpleSharedPreferences;

import java.util.List;

public class LanguagesAdapter extends RecyclerView.Adapter<LanguagesAdapter.LanguageViewHolder> {

    private Context mContext;
    private List<String> languages;
    private String selectedLang;

    public LanguagesAdapter(Context mContext, List<String> languages, String selectedLang) {
        this.mContext = mContext;
        this.languages = languages;
        this.selectedLang = selectedLang;
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_setting_language, parent, false);
        return new LanguageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LanguageViewHolder holder, int position) {

        holder.nameText.setText(LanguageUtil.getLanguageTitle(languages.get(position)));
        // Entries must not be null; a null selectedLang simply leaves every row unchecked, since
        // equals(null) is false.
        if (languages.get(position).equals(selectedLang)) {
            // Both branches set visibility because holders are reused, so without the else a
            // recycled row would keep an earlier check mark.
            holder.checkImage.setVisibility(View.VISIBLE);
        } else {
            holder.checkImage.setVisibility(View.GONE);
        }

        holder.layout.setOnClickListener(view -> {
            // The choice is stored before it is applied and the home screen restarted, so it is
            // already saved when the new task starts.
            SimpleSharedPreferences.putString("language", languages.get(position));
            LanguageUtil.changeAppLanguage(mContext, languages.get(position));
            Intent intent = new Intent(mContext, HomeActivity.class);
            // CLEAR_TASK only works together with NEW_TASK, and NEW_TASK also lets startActivity
            // run from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    /**
     * Looks up the three row views once per inflated row so binding does not repeat findViewById.
     */
    class LanguageViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        TextView nameText;
        ImageView checkImage;

        public LanguageViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.rl_language);
            nameText = view.findViewById(R.id.tv_language_name);
            checkImage = view.findViewById(R.id.iv_language_check);
        }
    }
}
