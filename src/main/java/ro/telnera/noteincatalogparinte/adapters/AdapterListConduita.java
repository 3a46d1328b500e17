/*
 * Lists conduct entries in a ListView. The ids array sets the row order, and the values map turns
 * each id into a map of string fields. getView reads one row's fields, picks an icon by type, and
 * writes a one-line summary, striking it through when the entry is marked consumed.
 */
package ro.telnera.noteincatalogparinte.adapters;

import android.app.Activity;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import ro.telnera.noteincatalogparinte.R;

public class AdapterListConduita extends BaseAdapter {
    private final Activity activity;
    /**
     * Maps an entry id to its fields: conduitaTime, DetaiuConduita, DenumireConduita, TipConduita,
     * Teacher and consumat.
     */
    private HashMap<Integer, HashMap<String, String>> values;
    private Integer[] ids;

    public AdapterListConduita(Activity activity, HashMap<Integer, HashMap<String, String>> values , Integer[] ids) {
        this.values = values;
        this.activity = activity;
        this.ids = ids;
    }

    public int getCount() {
        return ids.length;
    }

    public Object getItem(int position) {
        // Returns null when the id at this position has no entry in values.
        return values.get(ids[position]);
    }

    public long getItemId(int position) {
        return ids[position];
    }

    public int getItemIntId(int position) {
        return ids[position];
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater 
        if(convertView==null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.layout_oneconduita, parent, false);
        }
        // 2. Get TextView
        ImageView oneBehaviorIcon = convertView.findViewById(R.id.oneconduita_iv);
        TextView oneBehavior = convertView.findViewById(R.id.oneconduita_text);
        // Each id in ids needs an entry with numeric TipConduita and consumat strings. A missing
        // entry throws NullPointerException, and a missing or non-numeric field throws
        // NumberFormatException.
        int id = ids[position];
        HashMap<String, String> detaliiConduita = values.get(id);
        String conduitaTime = detaliiConduita.get("conduitaTime");
        String mentiuniConduita = detaliiConduita.get("DetaiuConduita");
        String valoareConduita = detaliiConduita.get("DenumireConduita");
        int tipConduita = Integer.parseInt(detaliiConduita.get("TipConduita"));
        String notedBy = detaliiConduita.get("Teacher");
        int notedTaken = Integer.parseInt(detaliiConduita.get("consumat"));
        // Types 1 to 5 each set a drawable. Any other value sets none, so the ImageView keeps
        // whatever drawable it already had.
        switch (tipConduita) {
            case 1:
                oneBehaviorIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.conduita_bila_rosie));
                break;
            case 2:
                oneBehaviorIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.conduita_bila_neagra));
                break;
            case 3:
                oneBehaviorIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.conduita_uniforma));
                break;
            case 4:
                oneBehaviorIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_plus_64));
                break;
            case 5:
                oneBehaviorIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_minus64));
                break;
        }
        // For example, time "t", name "N", details "D" and teacher "T" give " la data: t mentiuni:
        // N D, notat de T". A null or empty teacher drops the ", notat de" part.
        oneBehavior.setText(" la data: " + conduitaTime + " mentiuni: " + valoareConduita + " " + mentiuniConduita + (notedBy != null && notedBy.length()>0 ? ", notat de " + notedBy : "") );
        // Only consumat equal to 1 strikes the text through. The else clears the flag so a
        // recycled row does not keep it.
        if(notedTaken==1) {
            //nota consumata
            oneBehavior.setPaintFlags(oneBehavior.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            oneBehavior.setPaintFlags(oneBehavior.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        return convertView;
    }

}
