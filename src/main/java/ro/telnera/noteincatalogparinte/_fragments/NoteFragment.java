/*
 * Shows the selected student's grades, thesis grades and certain conduct entries grouped by
 * subject in an expandable list, with a semester spinner above it. The list is rebuilt by
 * populateList, which is called when a spinner selection arrives or when an ACTION_DATABASE_SYNCED
 * bundle comes over EventBus. populateList runs prepareListData to refill listDataHeader,
 * listDataChild and gradesHm from the local database, then sets a new NoteExpandableAdapter built
 * on those three fields. The fragment is registered on EventBus only between onStart and onStop. A
 * long press on the logo opens a password dialog that starts DebugActivity when the entry matches.
 */
package ro.telnera.noteincatalogparinte._fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.telnera.noteincatalogparinte.GradesModel;
import ro.telnera.noteincatalogparinte.MyApplication;
import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte._activities.BaseActivity;
import ro.telnera.noteincatalogparinte._activities.DebugActivity;
import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte.adapters.ListSemesterAdapter;
import ro.telnera.noteincatalogparinte.adapters.NoteExpandableAdapter;
import ro.telnera.noteincatalogparinte.helpers.ExceptionHelper;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.misc.Functions;
import ro.telnera.noteincatalogparinte.pojo.OneGradeDisplayModel;

/**
 * The fragment is its own spinner listener, so semester changes arrive in onItemSelected and
 * onNothingSelected below.
 */
@SuppressWarnings("deprecation")
public class NoteFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * A new adapter is created on every populateList call rather than updated in place.
     */
    NoteExpandableAdapter noteAdapter;
    private TextView emptyView;
    private ExpandableListView noteElv;
    /**
     * Subject names in the order they first appear in the query cursor; each one is a key of
     * listDataChild.
     */
    List<String> listDataHeader;
    /**
     * Maps each subject name to the rows shown under it; a list is stored here first and then
     * filled while later cursor rows are read.
     */
    HashMap<String, List<OneGradeDisplayModel>> listDataChild;
    private BaseActivity activity;
    /**
     * Per-subject summary (grades, thesis grade, hours, absences, average display) keyed by
     * subject name, passed to the adapter with the list data; a row with no subject name is kept
     * under the null key.
     */
    private HashMap<String, GradesModel> gradesHm;
    /**
     * The selected position plus one is the semester number used in prepareListData.
     */
    private Spinner semSpn;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_note_absente, container, false);
        // The cast requires the host to be a BaseActivity, because every query reads
        // getSelectedUser from it.
        activity = (BaseActivity) getActivity();
        noteElv = root.findViewById(R.id.note_elv);
        semSpn = root.findViewById(R.id.nota_sem_spn);

        emptyView = root.findViewById(R.id.empty_list);
        // Fills the empty-list message in the layout with the word for grades.
        emptyView.setText(activity.getString(R.string.profesorii_nu_au_inregistrat, "note"));
        // The list view shows emptyView by itself whenever the adapter has no groups.
        noteElv.setEmptyView(emptyView);

        ListSemesterAdapter listSemesterAdapter = new ListSemesterAdapter(activity);
        semSpn.setAdapter(listSemesterAdapter);
        semSpn.setOnItemSelectedListener(this);
        // onCreateView never calls populateList itself; the list is first filled when the spinner
        // reports a selection or a sync event arrives.
        semSpn.setSelection(MainActivity.currentSemester);

        root.findViewById(R.id.logo_iv).setOnLongClickListener(v -> {
            showPasswordDialog();
            // Returning false leaves the long click unconsumed.
            return false;
        });

        return root;
    }

    /**
     * Builds a dialog with a masked text field; on OK the entry is hashed with
     * Functions.SHA1Encode and compared with a fixed hex digest.
     */
    private void showPasswordDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle("Enter Password");

        // Set an EditText view to get user input
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(input);

        alert.setPositiveButton("OK", (dialog, whichButton) -> {
            String password = input.getText().toString();
            // Lowercasing keeps the comparison independent of the letter case of the hex string
            // that SHA1Encode returns.
            String encryptedPassword = Functions.SHA1Encode(password).toLowerCase();

            if (encryptedPassword.equals("cae3c067343f42c2d8c384bb79ede07ef41239f2")) {
                // Intent to start DebugActivity
                Intent debugIntent = new Intent(getActivity(), DebugActivity.class);
                startActivity(debugIntent);
            } else {
                // Show an error
                Toast.makeText(activity, "Incorrect Password", Toast.LENGTH_SHORT).show();
            }
        });

        // Cancel only closes the dialog and starts nothing.
        alert.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.cancel());

        alert.show();
    }

    /**
     * Delivered on the main thread, so populateList can touch the views directly; bundles without
     * C.KEY_ACTION or with any other action are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMultipleActions(Bundle extras) {
        if (extras.containsKey(C.KEY_ACTION)) {
            String action = extras.getString(C.KEY_ACTION);
            // If the key is present with a null value, this assert stops it when assertions are
            // enabled; otherwise equals throws a NullPointerException.
            assert action != null;
            if (action.equals("ACTION_DATABASE_SYNCED")) {
                populateList();
            }
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        // Register and unregister are paired with onStart and onStop so sync events reach the
        // fragment only while it is started; EventBus rejects a second registration of the same
        // subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /*
     * Preparing the list data
     */

    private void prepareListData() {
        // New containers on each call, so groups from an earlier semester or sync are never merged
        // into the new list.
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();


        String grades;
        // Spinner positions start at 0, so position 0 becomes semester 1.
        int semNum = semSpn.getSelectedItemPosition() + 1;

        // Regular grades, tagged TipNota 1. A NecesarNote stored as the text 'null' becomes 99,
        // and NumarAbsente counts catalogabsent rows per class, student and subject. The column
        // list and order must match grades2 and grades4, because the three queries are joined with
        // UNION ALL.
        String grades1 = ("SELECT DISTINCT classes.ClassYear AS ClassYear, classes.ClassLetter AS ClassLetter, note, DATE(noteTime) AS noteTime, matters.Name AS Materie, " +
                "'1' AS TipNota, catalognote.semester AS sem, classmatterthesetype.isMatterModul AS isMatterModul, valid, '0' AS ConduitaType , catalognote.addedDateTime, matters.idMatters AS idMatters, classes.idclasses AS idclasses, catalognote.AddedDateTime AS AddedDateTime, " +
                "CASE WHEN NecesarNote = 'null'  THEN 99 " +
                " ELSE NecesarNote " +
                " END AS NecesarNote, necesar_note.TotalOre AS TotalOre, " +
                "join_catalogabsent.Total AS NumarAbsente " +
                "FROM catalognote " +
                "LEFT JOIN (SELECT DISTINCT matters.* FROM matters) matters " +
                " ON catalognote.matterID = matters.idMatters " +
                "LEFT JOIN classes " +
                "ON catalognote.classID = classes.idclasses " +
                "LEFT JOIN classmatterthesetype " +
                "ON catalognote.classID = classmatterthesetype.classID AND catalognote.matterID = classmatterthesetype.matterID " +
                "LEFT JOIN necesar_note " +
                "ON necesar_note.matterID = catalognote.matterID AND necesar_note.classID = catalognote.classID " +
                "LEFT JOIN (SELECT classID, studentID, matterID, COUNT(*) AS Total " +
                "FROM catalogabsent GROUP BY classID, studentID, matterID) AS join_catalogabsent " +
                "    ON join_catalogabsent.matterID = catalognote.matterID AND join_catalogabsent.classID = catalognote.classID AND join_catalogabsent.studentID = catalognote.studentID " +
                "WHERE catalognote.studentID = '" + activity.getSelectedUser().getIdStudent() + "'");

        // Thesis grades, tagged TipNota 2. Fixed values for NecesarNote (99), hours (0) and
        // absences (0) give it the same column set as grades1.
        String grades2 = ("SELECT DISTINCT classes.ClassYear AS ClassYear, classes.ClassLetter AS ClassLetter,  theseNote AS note, DATE(theseTime) AS noteTime, matters.Name AS Materie, '2' AS TipNota, catalogthesis.semester AS sem, classmatterthesetype.isMatterModul AS isMatterModul, catalogthesis.valid AS valid, '0' AS ConduitaType , catalogthesis.theseTime, matters.idMatters AS idMatters, classes.idclasses AS idclasses, catalogthesis.theseTime AS AddedDateTime," +
                " '99' AS NecesarNote, '0' AS TotalOre, '0' AS NumarAbsente " +
                "FROM catalogthesis " +
                "LEFT JOIN (SELECT DISTINCT matters.* FROM matters) matters " +
                "ON catalogthesis.matterID = matters.idMatters " +
                "LEFT JOIN classes " +
                "ON catalogthesis.classID = classes.idclasses " +
                "LEFT JOIN classmatterthesetype " +
                "ON catalogthesis.classID = classmatterthesetype.classID AND catalogthesis.matterID = classmatterthesetype.matterID " +
                "WHERE (catalogthesis.semester = '" + semNum + "' OR 1=1) AND catalogthesis.studentID = '" + activity.getSelectedUser().getIdStudent() + "'");

        // Conduct entries of type 4, 5 or 6 that are not consumed, tagged TipNota 5, with note
        // fixed at 99 and valid at 1. Because this ORDER BY ends the compound query, it sorts the
        // whole UNION ALL result by subject name and then by date, newest first.
        String grades4 = ("SELECT DISTINCT classes.ClassYear AS ClassYear, classes.ClassLetter AS ClassLetter,  '99' AS note, DATE(conduitaTime) AS noteTime, matters.Name AS Materie " +
                ", '5' AS TipNota, catalogconduita.semester AS sem, '0' AS isMatterModul, '1' AS valid, " +
                "a_nom_conduita.Type AS ConduitaType " +
                ", catalogconduita.addedDateTime, matters.idMatters AS idMatters, classes.idclasses AS idclasses " +
                ", catalogconduita.AddedDateTime AS AddedDateTime, " +
                "'99' AS NecesarNote, '0' AS TotalOre, '0' AS NumarAbsente FROM catalogconduita " +
                "LEFT JOIN (SELECT DISTINCT matters.* FROM matters) matters " +
                "ON catalogconduita.matterID = matters.idMatters " +
                "LEFT JOIN classes ON catalogconduita.classID = classes.idclasses " +
                "LEFT JOIN a_d_conduita ON catalogconduita.addedDateTimeTAB = a_d_conduita.cc_addedDateTimeTAB " +
                "LEFT JOIN a_nom_conduita ON a_d_conduita.idnomconduita = a_nom_conduita.idnomconduita " +
                "WHERE (catalogconduita.semester = '" + semNum + "' OR 1=1) AND catalogconduita.studentID = '" + activity.getSelectedUser().getIdStudent() + "' " +
                "AND (a_nom_conduita.Type = 4 OR a_nom_conduita.Type = 5 OR a_nom_conduita.Type = 6) " +
                "AND catalogconduita.consumat = 0 " +
                "ORDER BY matters.Name ASC, noteTime DESC");

        // The grouping loop below relies on that final ORDER BY to put all rows of one subject
        // next to each other.
        grades = (grades1 + " UNION ALL " + grades2 + " UNION ALL " + grades4);
        Cursor c = MyApplication.myDb.select(grades);

        List<OneGradeDisplayModel> modelArrayList = new ArrayList<>();
        gradesHm = new HashMap<>();
        int i = 0;
        String previousMatterName = "";
        String matterName;

        // Reads the catalog's IgnoraInfoPentruMedii flag to decide noAverageException, which is
        // later copied onto subject summaries.
        String q = "SELECT IgnoraInfoPentruMedii FROM catalogs WHERE idCatalogs = '" + activity.getSelectedUser().getIdCatalog() + "'";
        Cursor c2 = MyApplication.myDb.select(q);

        boolean noAverageException = false;
        // With no catalog row, noAverageException stays false. A positive flag hides the average
        // outright. A flag of 0 or less defers to exceptii_medie, where any row for the student
        // hides it: flag 0 with two exception rows gives true, and flag 0 with none gives false.
        if (c2.moveToNext()) {
            int ignoreException = c2.getInt(c2.getColumnIndexOrThrow("IgnoraInfoPentruMedii"));

            if (ignoreException <= 0) {
                // Check the exceptii_medie table for the student ID
                String qException = "SELECT * FROM exceptii_medie WHERE studentID = '" + activity.getSelectedUser().getIdStudent() + "'";
                Cursor cException = MyApplication.myDb.select(qException);
                if (cException.getCount() > 0) {
                    noAverageException = true;
                } else {
                    noAverageException = false;
                }
                cException.close();
            } else {
                noAverageException = true;
            }
        }
        c2.close();

        while (c.moveToNext()) {
            int idmatter = c.getInt(c.getColumnIndexOrThrow("idMatters"));
            int idclass = c.getInt(c.getColumnIndexOrThrow("idclasses"));
            // Conduct rows carry the literal 99 here, not a grade.
            int tnota = c.getInt(c.getColumnIndexOrThrow("note"));
            String ndatetime = c.getString(c.getColumnIndexOrThrow("noteTime"));
            matterName = c.getString(c.getColumnIndexOrThrow("Materie"));
            int ttipnota = c.getInt(c.getColumnIndexOrThrow("TipNota"));
            int classYear = c.getInt(c.getColumnIndexOrThrow("ClassYear"));
            String classLetter = c.getString(c.getColumnIndexOrThrow("ClassLetter"));
            int isMatterModul = c.getInt(c.getColumnIndexOrThrow("isMatterModul"));
            int sem = c.getInt(c.getColumnIndexOrThrow("sem"));
            int valid = c.getInt(c.getColumnIndexOrThrow("valid"));
            int conduitaType = c.getInt(c.getColumnIndexOrThrow("ConduitaType"));
            int necesarNote = c.getInt(c.getColumnIndexOrThrow("NecesarNote"));
            int totalOre = c.getInt(c.getColumnIndexOrThrow("TotalOre"));
            int numarAbsente = c.getInt(c.getColumnIndexOrThrow("NumarAbsente"));

            OneGradeDisplayModel modelTmp = new OneGradeDisplayModel(tnota, ndatetime, matterName, ttipnota, isMatterModul, sem, valid, classYear, classLetter, conduitaType);


            // A new header starts whenever the subject differs from the previous row's, so with
            // sorted rows each subject gets exactly one header. Rows with a null subject never
            // start a header; they go into whichever list is current, or into an unattached list
            // if they come first.
            if (matterName != null) {

                if (!matterName.equals((previousMatterName))) {
                    listDataHeader.add(matterName);
                    modelArrayList = new ArrayList<>();
                    // Before the increment, i equals listDataHeader.size() - 1, so this looks up
                    // the header just added. For example, rows Math, Math, Physics give headers
                    // [Math, Physics] and leave i at 2.
                    listDataChild.put(listDataHeader.get(i), modelArrayList); // Header, Child data
                    i++;
                    previousMatterName = matterName;
                }
            }

            // One GradesModel per subject builds up across that subject's rows; a row without a
            // subject name shares the entry under the null key.
            GradesModel gradesModel = new GradesModel();
            if (gradesHm.containsKey(matterName)) {
                gradesModel = gradesHm.get(matterName);
            }
            assert gradesModel != null;
            gradesModel.setMatterName(matterName);

            // Each thesis row overwrites the thesis grade, so when a subject has several, the last
            // one read wins.
            if (ttipnota == 2) { //Thesis Note
                gradesModel.setTheseGrade(tnota);
            } else {
                // Only valid rows with no conduct type are added to the grade list; conduct rows
                // carry type 4 to 6 and are skipped.
                if (valid > 0 && conduitaType == 0) { // Grade
                    gradesModel.addGrade(tnota);
                }
            }

            // Only regular grade rows set hours, absences and the required-grade count, so thesis
            // and conduct rows cannot overwrite them with their fixed placeholder values.
            if (ttipnota == 1) {
                gradesModel.setNecesarNote(necesarNote);
                gradesModel.setTotalOre(totalOre);
                gradesModel.setNumarAbsente(numarAbsente);
                gradesModel.setHideAverageException(noAverageException);
            }


            // Rows matching this class-year and letter test always hide the computed average. They
            // show the selected semester's stored catalogaverage as a letter instead, or a single
            // space when no average row exists.
            if (classYear >= 0 && classYear <= 4 && classLetter != null && !classLetter.contains(".")) { // Primar
                gradesModel.setHideAverageException(true);
                // Looks up the average for the row's own class and subject in the spinner's
                // semester. This runs once per matching row, so later rows of the same subject set
                // the same value again.
                String q2 = "SELECT average FROM catalogaverage " +
                        " WHERE studentID = '" + activity.getSelectedUser().getIdStudent() + "' AND classID = '" + idclass + "' AND matterID = '" + idmatter + "' " +
                        "AND (semester = '" + semNum + "')";
                Cursor c3 = MyApplication.myDb.select(q2);
                String catAverage = " ";
                if (c3.moveToNext()) {
                    catAverage = Functions.numericGradeToLetter(c3.getInt(c3.getColumnIndexOrThrow("average")));
                }
                c3.close();
                gradesModel.setAverageGrade(catAverage);
            }

            // Putting the entry back is needed for a subject's first row and harmless for later
            // ones.
            gradesHm.put(matterName, gradesModel);
            // Appends to the current subject's list, which listDataChild already holds by
            // reference.
            modelArrayList.add(modelTmp);
        }
        c.close();


    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Acts only when the selected view's parent is the semester spinner; a null view, which a
        // spinner can report, is ignored.
        if (view != null && view.getParent() != null) {
            if (((View) view.getParent()).getId() == R.id.nota_sem_spn) {
                populateList();
            }
        }
    }

    /**
     * The current list stays as it is when the spinner has no selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * An exception from prepareListData is logged and swallowed, and the adapter is still built
     * from whatever the fields hold at that point: partly filled data, or an earlier call's
     * gradesHm if the failure came before it was replaced.
     */
    public void populateList() {

        try {
            prepareListData();
        } catch (Exception e) {
            ExceptionHelper.logException(e);
        }
        noteAdapter = new NoteExpandableAdapter(activity, listDataHeader, listDataChild, gradesHm);

        // setting list adapter
        noteElv.setAdapter(noteAdapter);


    }
}
