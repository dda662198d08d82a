/*
 * Supplies the rows of an Android list, one per TerminalDetailBean, through the BaseAdapter
 * contract. getView inflates item_ter only when no recycled row is passed in, keeps its child
 * views in a Holder stored as the view's tag, and then fills in the upload time, actual data and
 * sensor type. It also maps the bean's status string to a background drawable and a label. refresh
 * swaps in a new list and redraws.
 */
package com.cyberen.secufire.securityfire.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyberen.secufire.securityfire.R;
import com.cyberen.secufire.securityfire.activity.TerminalDetailBean;

import java.util.List;

public class TerminaStatusAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, so edits to this list appear only after notifyDataSetChanged runs, as
     * refresh does.
     */
    private List<TerminalDetailBean> terminalDetailBeanArrayList;

    public TerminaStatusAdapter(Context context, List<TerminalDetailBean> terminalDetailBeanArrayList) {
        this.context = context;
        this.terminalDetailBeanArrayList = terminalDetailBeanArrayList;
    }

    @Override
    public int getCount() {
        return terminalDetailBeanArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return terminalDetailBeanArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Holder holder;
        // Views are looked up only on first inflation, and reused rows get their Holder back from
        // the tag.
        if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.item_ter, null);
            holder = new Holder();
            holder.status_text = view.findViewById(R.id.status_text);
            holder.uploadTime = view.findViewById(R.id.uploadTime);
            holder.actualData = view.findViewById(R.id.actualData);
            holder.sensorType = view.findViewById(R.id.sensorType);
            holder.status = view.findViewById(R.id.status);
            holder.select = view.findViewById(R.id.select);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        holder.uploadTime.setText(terminalDetailBeanArrayList.get(position).getUploadTime());
        holder.actualData.setText(terminalDetailBeanArrayList.get(position).getActualData());
        holder.sensorType.setText(terminalDetailBeanArrayList.get(position).getSensorType());
        // Hidden first so that a recycled row that last showed status "2" does not keep select
        // visible.
        holder.select.setVisibility(View.GONE);
        // "0" maps to 正常 (normal) with terzhengchang, "1" and "2" to 告警 (alarm) with tergaojing,
        // "3" to 短路 (short circuit) and "4" to 断路 (open circuit) with terguzhang, and "11" and
        // "12" to 预警 (early warning) with teryujin. Any other code sets neither field, so a reused
        // row keeps its earlier status.
        if (terminalDetailBeanArrayList.get(position).getStatus().equals("0")) {
            holder.status.setBackgroundResource(R.drawable.terzhengchang);
            holder.status_text.setText("正常");
        } else if (terminalDetailBeanArrayList.get(position).getStatus().equals("1")) {
            holder.status.setBackgroundResource(R.drawable.tergaojing);
            holder.status_text.setText("告警");
        } else if (terminalDetailBeanArrayList.get(position).getStatus().equals("2")) {
            holder.status.setBackgroundResource(R.drawable.tergaojing);
            holder.status_text.setText("告警");

            holder.select.setVisibility(View.VISIBLE);
        } else if (terminalDetailBeanArrayList.get(position).getStatus().equals("3")) {
            holder.status.setBackgroundResource(R.drawable.terguzhang);
            holder.status_text.setText("短路");
        } else if (terminalDetailBeanArrayList.get(position).getStatus().equals("4")) {
            holder.status.setBackgroundResource(R.drawable.terguzhang);
            holder.status_text.setText("断路");
        } else if (terminalDetailBeanArrayList.get(position).getStatus().equals("11")) {
            holder.status.setBackgroundResource(R.drawable.teryujin);
            holder.status_text.setText("预警");
        } else if (terminalDetailBeanArrayList.get(position).getStatus().equals("12")) {
            holder.status.setBackgroundResource(R.drawable.teryujin);
            holder.status_text.setText("预警");
        }

        return view;
    }

    /**
     * Replaces the list reference and then notifies, so the list calls getCount and getView again.
     */
    public void refresh(List<TerminalDetailBean> list) {
        this.terminalDetailBeanArrayList = list;
        this.notifyDataSetChanged();
    }

    /**
     * Caches the views of one row so that scrolling avoids repeated findViewById calls.
     */
    public static class Holder {
        public TextView uploadTime;
        public TextView actualData;
        public TextView sensorType;
        public ImageView select;
        public TextView status_text;
        public LinearLayout status;
    }
}
