/*
 * Lists the selected student's conduct entries, newest first, in a ListView. A semester spinner
 * selection or a database-synced EventBus event calls populateList. populateList runs
 * prepareListData to fill the ids array and the values map from the local database, then builds a
 * new AdapterListConduita from them. ids keeps the display order, while values holds each entry's
 * fields as strings keyed by its catalog id, so both must be rebuilt together before the adapter
 * is created.
 */
package ro.telnera.noteincatalogparinte._fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.telnera.noteincatalogparinte.MyApplication;
import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte._activities.BaseActivity;
import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte.adapters.AdapterListConduita;
import ro.telnera.noteincatalogparinte.adapters.ListSemesterAdapter;
import ro.telnera.noteincatalogparinte.misc.C;

public class ConduitaFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private BaseActivity activity;
    private ListView conduitaLv;
    private Spinner semSpn;
    private TextView emptyView;
    /**
     * Holds entry ids in query order; each element is also a key of values.
     */
    Integer[] ids;
    /**
     * Holds each entry's column values, all stored as strings, keyed by idcatalogconduita.
     */
    HashMap<Integer, HashMap<String, String>> values;
    AdapterListConduita conduitaAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerView, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conduita, containerView, false);
        activity = (BaseActivity) getActivity();
        conduitaLv = view.findViewById(R.id.conduita_lv); // list
        semSpn = view.findViewById(R.id.conduita_sem_spn); // spinner
        emptyView = view.findViewById(R.id.empty_list);


        conduitaLv.setEmptyView(emptyView);


        ListSemesterAdapter semSpnAdapter = new ListSemesterAdapter(activity);
        semSpn.setAdapter(semSpnAdapter);
        semSpn.setOnItemSelectedListener(this);
        // The list is not filled here; onItemSelected or a sync event fills it later.
        semSpn.setSelection(MainActivity.currentSemester);

        return view;
    }

    /**
     * Runs on the main thread so populateList can set the adapter; only a bundle whose KEY_ACTION
     * is ACTION_DATABASE_SYNCED triggers a rebuild.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMultipleActions(Bundle bundle) {
        if (bundle.containsKey(C.KEY_ACTION)) {
            String action = bundle.getString(C.KEY_ACTION);

            if (action.equals("ACTION_DATABASE_SYNCED")) {
                populateList();
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop, because registration is tied to those two
        // callbacks.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    /**
     * Reads one row per conduct group and converts each row into an ids slot and a values entry.
     */
    private void prepareListData() {


        String q = "SELECT DISTINCT idcatalogconduita, conduitaTime, a_d_conduita.BilaNeagraDetaliu AS DetaiuConduita, " +
                " GROUP_CONCAT(a_nom_conduita.Denumire,', ') AS DenumireConduita, a_nom_conduita.Type AS TipConduita ,teacher.TeacherName AS Teacher, catalogconduita.consumat AS consumat, catalogconduita.addedDateTime FROM catalogconduita " +
                "LEFT JOIN a_d_conduita ON catalogconduita.addedDateTimeTAB = a_d_conduita.cc_addedDateTimeTAB " +
                "LEFT JOIN (SELECT DISTINCT a_nom_conduita.* FROM a_nom_conduita) a_nom_conduita ON a_d_conduita.idnomconduita = a_nom_conduita.idnomconduita " +
                "LEFT JOIN (SELECT DISTINCT teacher.* FROM teacher) teacher ON teacher.idteacher = catalogconduita.teacherID " +
                "WHERE (catalogconduita.semester = '" + (semSpn.getSelectedItemPosition() + 1) + "' OR 1=1)  " +
                "AND catalogconduita.studentID = '" + activity.getSelectedUser().getIdStudent() + "' " +
                "AND a_nom_conduita.Type > 0 AND a_nom_conduita.Type < 4 " +
                "GROUP BY a_d_conduita.cc_addedDateTimeTAB " +
                "ORDER BY conduitaTime DESC";

        // Rows are grouped by cc_addedDateTimeTAB, and GROUP_CONCAT joins the names of all items
        // in a group with ', '. The Type range keeps types 1 to 3; because a NULL Type fails both
        // comparisons, it also drops records whose LEFT JOIN found no nomenclature row.
        Cursor conduitaCursor = MyApplication.myDb.select(q);

        // The array is sized from the row count, so index i never runs past its end. If two rows
        // share an id, values keeps the later one while ids lists that id twice.
        ids = new Integer[conduitaCursor.getCount()];
        values = new HashMap<>();

        int i = 0;

        while (conduitaCursor.moveToNext()) {
            String conduitaTime = conduitaCursor.getString(conduitaCursor.getColumnIndex("conduitaTime"));
            String detaiuConduita = conduitaCursor.getString(conduitaCursor.getColumnIndex("DetaiuConduita"));
            String denumireConduita = conduitaCursor.getString(conduitaCursor.getColumnIndex("DenumireConduita"));
            int tipConduita = conduitaCursor.getInt(conduitaCursor.getColumnIndex("TipConduita"));
            int idcatalogconduita = conduitaCursor.getInt(conduitaCursor.getColumnIndex("idcatalogconduita"));
            String teacherConduita = conduitaCursor.getString(conduitaCursor.getColumnIndex("Teacher"));
            int consumat = conduitaCursor.getInt(conduitaCursor.getColumnIndex("consumat"));

            try {
                // Parses with sdfDate, a date-only format; if parsing fails, the raw conduitaTime
                // text is stored.
                Date date = MyApplication.sdfDate.parse(conduitaTime);
                conduitaTime = MyApplication.sdfNoteDate.format(date);

            } catch (ParseException e) {
                e.printStackTrace();

            }

            HashMap<String,String> hashEntry = new HashMap<>();

            hashEntry.put("conduitaTime", conduitaTime);
            hashEntry.put("DetaiuConduita", detaiuConduita);
            hashEntry.put("DenumireConduita", denumireConduita);
            // Numbers are stored as strings because the map holds only strings; for example, type
            // 2 becomes "2".
            hashEntry.put("TipConduita", tipConduita + "");
            hashEntry.put("Teacher", teacherConduita);
            hashEntry.put("consumat", consumat + "");

            // ids[i] records the row's position, because the HashMap does not keep the query's
            // descending time order.
            ids[i] = idcatalogconduita;
            values.put(idcatalogconduita, hashEntry);

            i++;

        }


        conduitaCursor.close();
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Refreshes only for a non-null selected view whose parent has the spinner's id.
        if (view != null && view.getParent() != null
                && ((View) view.getParent()).getId() == R.id.conduita_sem_spn)
            populateList();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void populateList() {

        prepareListData();

        // A fresh adapter is created because ids and values were just replaced.
        conduitaAdapter = new AdapterListConduita(activity, values, ids);

        // fill the list
        conduitaLv.setAdapter(conduitaAdapter);

    }

}
