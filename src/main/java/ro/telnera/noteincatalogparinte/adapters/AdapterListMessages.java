/*
 * Shows a message thread in a ListView. The ids array sets the row order, and values maps each id
 * to a JSONObject. Each row reads sender, recipient, text and send time from the JSON. The bubble
 * goes on one side or the other depending on whether the message is addressed to the activity's
 * selected student, and the time is reformatted for display.
 */
package ro.telnera.noteincatalogparinte.adapters;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte._activities.BaseActivity;

public class AdapterListMessages extends BaseAdapter {
    private final BaseActivity activity;
    /**
     * This is a raw map, but getView casts every value to JSONObject, so each id must map to one.
     */
    private Map values;
    private Integer[] ids;
    private SimpleDateFormat sdfFrom;
    private SimpleDateFormat sdfTo;

    public AdapterListMessages(BaseActivity activity, Map values, Integer[] ids) {
        this.values = values;
        this.activity = activity;
        this.ids = ids;
        // Both formats use the default locale, so month names from sdfTo follow the device
        // language.
        sdfFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdfTo = new SimpleDateFormat("d MMM yyyy, HH:mm");
    }

    public int getCount() {
        return ids.length;
    }

    public Object getItem(int position) {
        return values.get(ids[position]);
    }

    public long getItemId(int position) {
        return ids[position];
    }

    public int getItemIntId(int position) {
        return ids[position];
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater and get TextView
        if(convertView==null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.layout_onemessage, parent, false);
        }
        TextView oneMessageUsername = convertView.findViewById(R.id.onemessage_username);
        TextView oneMessage = convertView.findViewById(R.id.onemessage_text);
        TextView oneMessageDate = convertView.findViewById(R.id.onemessage_date);
        JSONObject detaliiMesaj = (JSONObject) values.get(ids[position]);
        int idFrom = 0;
        int idTo = 0;
        String fromName = "";
        String toName = "";
        String datesent = "";
        String text = "";
        String subiect = "";
        try {
            // An id is read only when it is present and neither empty nor the text "null";
            // otherwise it stays 0.
            if (detaliiMesaj.has("idFrom") && !(detaliiMesaj.get("idFrom").toString().length() <= 0 || detaliiMesaj.get("idFrom").toString().equals("null")))
                idFrom = detaliiMesaj.getInt("idFrom");
            if (detaliiMesaj.has("idTo") && !(detaliiMesaj.get("idTo").toString().length() <= 0 || detaliiMesaj.get("idTo").toString().equals("null")))
                idTo = detaliiMesaj.getInt("idTo");
            // These reads run in order inside one try block. The first missing key throws
            // JSONException, and every field after it keeps its empty default; for example, a
            // missing toName leaves text, date and subject empty.
            fromName = detaliiMesaj.get("fromName").toString();
            toName = detaliiMesaj.get("toName").toString();
            text = detaliiMesaj.get("TextMessage").toString();
            datesent = detaliiMesaj.get("sentDate").toString();
            subiect = detaliiMesaj.get("subject").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A message counts as addressed to the student only when idTo equals the selected
        // student's id. It gets the right bubble aligned to start, and any other message gets the
        // left bubble aligned to end. The sender name is shown in both cases.
        if (idTo == activity.getSelectedUser().getIdStudent()) {
            // addressed to the selected student
            oneMessageUsername.setText(fromName);
            // The casts need layout_onemessage's root to be a RelativeLayout. Gravity is set in
            // both branches because rows are recycled.
            oneMessage.setBackgroundResource(R.drawable.message_bubble_right);
            oneMessage.setGravity(Gravity.START);
            ((RelativeLayout) convertView).setGravity(Gravity.START);
        } else {
            oneMessageUsername.setText(fromName);
            oneMessage.setBackgroundResource(R.drawable.message_bubble_left);
            oneMessage.setGravity(Gravity.END);
            ((RelativeLayout) convertView).setGravity(Gravity.END);
        }
        oneMessage.setText(text);

        try {
            // A sentDate in yyyy-MM-dd HH:mm:ss form is shown as d MMM yyyy, HH:mm. An empty value
            // is skipped, and an unparseable one is shown as received.
            if (datesent.length() > 0) {
                Date dataSent = sdfFrom.parse(datesent);
                datesent = sdfTo.format(dataSent);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        oneMessageDate.setText(datesent);

        return convertView;
    }

}
