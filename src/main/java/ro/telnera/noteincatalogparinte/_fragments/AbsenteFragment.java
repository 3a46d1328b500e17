/*
 * Shows the selected student's absences in an expandable list, grouped by subject. onCreateView
 * binds the views and the semester spinner. A spinner selection or a database-synced EventBus
 * event calls populateList, which runs prepareListData to query the local database into
 * listDataHeader and listDataChild and then hands both to a new AbsenceExpandableAdapter. Both
 * collections are fields that are replaced on every call and shared by the two methods, so
 * prepareListData must run before the adapter is built.
 */
package ro.telnera.noteincatalogparinte._fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.telnera.noteincatalogparinte.MyApplication;
import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte._activities.BaseActivity;
import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte.adapters.AbsenceExpandableAdapter;
import ro.telnera.noteincatalogparinte.adapters.ListSemesterAdapter;
import ro.telnera.noteincatalogparinte.misc.C;

public class AbsenteFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private BaseActivity activity;
    private ExpandableListView absenceElv;
    private Spinner semSpn;
    private TextView emptyView;
    AbsenceExpandableAdapter absenceAdapter;
    /**
     * Maps each subject name in listDataHeader to its formatted absence lines, in the same order
     * the rows arrive.
     */
    HashMap<String, List<String>> listDataChild;
    List<String> listDataHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerView, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_note_absente, containerView, false);
        activity = (BaseActivity) getActivity();
        absenceElv = view.findViewById(R.id.note_elv);
        semSpn = view.findViewById(R.id.nota_sem_spn);
        emptyView = view.findViewById(R.id.empty_list);


        emptyView.setText(activity.getString(R.string.profesorii_nu_au_inregistrat, "absente"));
        // The list shows emptyView whenever the adapter has no groups.
        absenceElv.setEmptyView(emptyView);

        ListSemesterAdapter semSpnAdapter = new ListSemesterAdapter(activity);
        semSpn.setAdapter(semSpnAdapter);
        semSpn.setOnItemSelectedListener(this);
        // The list is not filled here; it is filled later by onItemSelected or by a sync event.
        semSpn.setSelection(MainActivity.currentSemester);


        return view;
    }

    /**
     * Runs on the main thread because populateList touches views; only a bundle whose KEY_ACTION
     * is ACTION_DATABASE_SYNCED rebuilds the list, and any other bundle is ignored.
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
        // Registering in onStart and unregistering in onStop means sync events reach the fragment
        // only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    /**
     * Rebuilds headers and children from the selected student's absences. A new header starts
     * whenever the subject differs from holderString, which holds the last non-null subject seen.
     */
    private void prepareListData() {


        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        // Adding child data


        String q = "SELECT DISTINCT isMotivated, absenttime, matters.Name AS Materie, valid, addedDateTime FROM catalogabsent " +
                "LEFT JOIN (SELECT DISTINCT matters.* FROM matters) matters ON catalogabsent.matterID = matters.idMatters " +
                "WHERE (catalogabsent.semester = '" + (semSpn.getSelectedItemPosition() + 1) + "' OR 1=1) " +
                "AND catalogabsent.studentID = '" + activity.getSelectedUser().getIdStudent() + "' " +
                "ORDER BY matters.Name ASC, absenttime DESC";


        // The spinner position plus one goes into the semester value, so position 0 gives '1'.
        // Sorting by subject name keeps each subject's rows adjacent, which the grouping below
        // depends on, and within a subject newer absences come first.
        Cursor curAbsence = MyApplication.myDb.select(q);
        // Starts as a list that is not in the map; a row with a null subject is appended to
        // whatever list this currently holds, either the previous subject's list or this unstored
        // one.
        List<String> absenceInfo = new ArrayList<>();

        String holderString = "";
        // j counts the headers added so far, so listDataHeader.get(j) is the subject that was just
        // appended.
        int j = 0;
        while (curAbsence.moveToNext()) {
            String curAbsenceTime = curAbsence.getString(curAbsence.getColumnIndex("absenttime"));

            String curSubject = curAbsence.getString(curAbsence.getColumnIndex("Materie"));

            int curIsMotivated = curAbsence.getInt(curAbsence.getColumnIndex("isMotivated"));
            int curValid = curAbsence.getInt(curAbsence.getColumnIndex("valid"));

            // Example: for subjects Fizica, Fizica, Istorie, the first row adds header 0 with a
            // new list, the second row reuses that list, and the third row adds header 1.
            if (curSubject != null && !curSubject.equals(holderString)) {

                listDataHeader.add(curSubject);
                absenceInfo = new ArrayList<>();
                listDataChild.put(listDataHeader.get(j), absenceInfo);
                j++;
                holderString = curSubject;
            }

            // If parsing fails, the raw absenttime text is kept and shown unchanged.
            try {
                Date date = MyApplication.sdfDateTime.parse(curAbsenceTime);
                curAbsenceTime = MyApplication.sdfNoteDate.format(date);

            } catch (ParseException e) {
                e.printStackTrace();

            }


            // Example: isMotivated 1 and valid 1 give "Data:  <date>  - motivata"; isMotivated 0
            // and valid 0 give "Data:  <date>  " followed by the escaped marker character.
            String absenceTime = "Data:  " + curAbsenceTime +
                    "  " + (curIsMotivated == 1 ? "- motivata" : "") + (curValid == 0 ? "\u02d7" : "");
            absenceInfo.add(absenceTime);




        }
        curAbsence.close();




    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Refreshes only when the selected view is non-null and its parent carries the spinner's
        // id; otherwise the selection is ignored.
        if  ( view != null && view.getParent() != null && ((View) view.getParent()).getId() == R.id.nota_sem_spn)
            populateList();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void populateList() {
        prepareListData();
        // A new adapter is built each time, because prepareListData replaced the collections the
        // old adapter was given.
        absenceAdapter = new AbsenceExpandableAdapter(activity, listDataHeader, listDataChild);
        absenceElv.setAdapter(absenceAdapter);
    }
}
