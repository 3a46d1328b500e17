/*
 * Backs a two-row semester list: position 0 shows Sem1 and position 1 shows Sem2. Both the item
 * and its id are the position itself.
 */
package ro.telnera.noteincatalogparinte.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ro.telnera.noteincatalogparinte.R;

public class ListSemesterAdapter extends BaseAdapter {
    private final Activity activity;

    public ListSemesterAdapter(Activity activity) {
        this.activity = activity;
    }

    public int getCount() {
        // The count is fixed at two rows, matching the two switch cases in getView.
        return 2;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        if(convertView==null) {
            // The view is inflated with a null parent, so the layout root's own layout parameters
            // are not applied.
            convertView = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_onesemester, null);
        }
        // 2. Get TextView
        TextView oneSemesterText = convertView.findViewById(R.id.onesemester_name_tv);
        switch (position) {
            case 0:
                oneSemesterText.setText("Sem1");
                break;
            case 1:
                oneSemesterText.setText("Sem2");
                break;
        }
        return convertView;
    }

}
