/*
 * Feeds a list of LanguageBean to an adapter view, showing each entry as a centred white TextView.
 * The list is kept by reference, so position i in the view always matches entry i of the list.
 * Changes to the list appear only after notifyDataSetChanged is called.
 */
package com.snail.mobilesdk.helper.selectlanguage;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 语言表格的适配器：每格一个显示语言名称的 TextView，顺序与列表相同
 */
public class LanguageMyAdapter extends BaseAdapter {

    private final Context context;
    private final List<LanguageBean> list;

    public LanguageMyAdapter(Context context, List<LanguageBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // Recycled TextViews are reused, and styling is applied only to new ones, so a rebind
        // changes just the text.
        if (convertView instanceof TextView) {
            textView = (TextView) convertView;
        } else {
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            // With a single argument, setTextSize uses scaled pixels, so this is 18 sp.
            textView.setTextSize(18);
            textView.setTextColor(Color.WHITE);
            // Padding values are in raw pixels, not dp.
            textView.setPadding(10, 20, 10, 20);
        }
        textView.setText(list.get(position).getDetailBean().getDisplayValue());
        return textView;
    }
}
