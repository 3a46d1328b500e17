/*
 * Lists test listings in a ListView in the order of the given list. Each row shows the test's
 * name, its question count and its date, and the row id is the listing's instance id rather than
 * its position.
 */
package ro.telnera.noteincatalogparinte.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte.pojo._other.TestListing;

public class AdapterListTeste extends BaseAdapter {
    private final Activity activity;
    private List<TestListing> values;
    SimpleDateFormat inputParser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public AdapterListTeste(Activity activity, List<TestListing> values) {
        this.values = values;
        this.activity = activity;
    }

    public int getCount() {
        return values.size();
    }

    public Object getItem(int position) {
        return values.get(position);
    }

    public long getItemId(int position) {
        // Row ids come from getIdInstance, so an item click listener receives the instance id.
        return values.get(position).getIdInstance();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater and get TextView
        if(convertView==null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.layout_onetest, parent, false);
        }
        TextView oneTestText = convertView.findViewById(R.id.onetest_text);
        TextView oneTestNum = convertView.findViewById(R.id.onetest_num_tv);
        TextView oneTestDate = convertView.findViewById(R.id.onetest_date_tv);
        // String.valueOf turns the count into text, since setText with a bare int would be taken
        // as a string resource id.
        oneTestNum.setText(String.valueOf(values.get(position).getQuestionsNum()));
        oneTestText.setText(values.get(position).getName());
        oneTestDate.setText(String.valueOf(values.get(position).getDataTest()));
        return convertView;
    }

}
