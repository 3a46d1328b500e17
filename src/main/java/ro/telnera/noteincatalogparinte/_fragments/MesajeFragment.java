/*
 * Lets a parent pick a teacher, then read and send messages with that teacher on behalf of the
 * selected student. populateTeacherSpn fills the teacher spinner from the local database. Choosing
 * an entry stores its id in selectedIdTeacher and calls populateMessages, which loads the
 * conversation in both directions into messagesMapdata and messagesIds for a new list adapter. The
 * send button calls doSubmitMessage, which looks up names, writes a message row and an
 * operation-queue row through sendToOne, may start a server sync, and then refreshes the
 * conversation. A database-synced EventBus event rebuilds the spinner.
 */
package ro.telnera.noteincatalogparinte._fragments;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import ro.telnera.noteincatalogparinte.MyApplication;
import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte._activities.BaseActivity;
import ro.telnera.noteincatalogparinte._workers.ServerServiceWorker;
import ro.telnera.noteincatalogparinte.adapters.AdapterListMessages;
import ro.telnera.noteincatalogparinte.adapters.AdapterTeachersSpnCursor;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.misc.Functions;

public class MesajeFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private BaseActivity activity;
    private Spinner teachersSpn;
    private ListView messagesLv;
    private ImageView btnSubmit;
    private EditText writeMessageEt;
    private TextView emptyView;
    /**
     * Id of the teacher picked in the spinner; 0 means nothing real is picked, and doSubmitMessage
     * then refuses to send.
     */
    private long selectedIdTeacher;
    AdapterTeachersSpnCursor teachersSpnAdapter;
    /**
     * Created once in onCreateView and never cleared, so it also keeps entries from teachers
     * viewed earlier; keyed by message id.
     */
    private Map messagesMapdata;
    /**
     * Ids of the current conversation only, in ascending sentDate order.
     */
    private Integer[] messagesIds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerView, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mesaje, containerView, false);
        activity = (BaseActivity) getActivity();

        selectedIdTeacher = 0L;
        messagesMapdata = new HashMap<>();

        teachersSpn = view.findViewById(R.id.messages_prof_spn);
        messagesLv = view.findViewById(R.id.messages_messages_lv);
        btnSubmit = view.findViewById(R.id.messages_send_iv);
        writeMessageEt = view.findViewById(R.id.messages_write_message_et);
        emptyView = view.findViewById(R.id.empty_list);

        messagesLv.setEmptyView(emptyView);


        btnSubmit.setOnClickListener(this);

        // Fills the spinner now; messages are loaded through the spinner's onItemSelected
        // callback.
        populateTeacherSpn();

        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMultipleActions(Bundle bundle) {
        if (bundle.containsKey(C.KEY_ACTION)) {
            String action = bundle.getString(C.KEY_ACTION);

            if (action.equals("ACTION_DATABASE_SYNCED")) {
                // Only the teacher spinner is rebuilt here; messages reload through
                // onItemSelected.
                populateTeacherSpn();
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }




    /**
     * Builds a single cursor of spinner rows from three sources: a placeholder, teachers linked to
     * the student's class, and teachers who have sent the student messages.
     */
    public void populateTeacherSpn(){

        // Teachers with a teachermatters row assigned to the student's class, tagged OrderInRow
        // '2'; GROUP_CONCAT joins the short names of all their subjects with ','.
        String classBasedQuery = " SELECT DISTINCT teacher.idteacher AS _id," +
                "  teacher.TeacherName AS Name," +
                " matters.Name AS Matter, '2' AS OrderInRow, GROUP_CONCAT(matters.ShortName,',') AS MatterShortName " +
                "  FROM teacherclasses INNER JOIN teachermatters ON teachermatters.idteacherMatters = teacherclasses.teachermattersID" +
                " INNER JOIN teacher ON teachermatters.teacherID = teacher.idteacher" +
                " INNER JOIN matters ON teachermatters.matterID = matters.idMatters" +
                " INNER JOIN students ON students.classID = teacherclasses.classID" +
                " WHERE students.idstudents = '" + activity.getSelectedUser().getIdStudent() + "' " +
                " GROUP BY teacher.idteacher" ;

        // Teachers who sent this student a message with idFromType 1, the same type sendToOne
        // stores as idToType for a teacher recipient; tagged OrderInRow '3'.
        String messageBasedQuery = " SELECT DISTINCT teacher.idteacher AS _id," +
                "  teacher.TeacherName AS Name," +
                " matters.Name AS Matter, '3' AS OrderInRow, GROUP_CONCAT(matters.ShortName,',')  AS MatterShortName FROM teacher" +
                " INNER JOIN message ON message.idFrom = teacher.idteacher" +
                " INNER JOIN catalogs ON teacher.catalogID = catalogs.idCatalogs" +
                " INNER JOIN students ON students.catalogID = catalogs.idCatalogs" +
                " INNER JOIN teachermatters ON teachermatters.teacherID = teacher.idteacher" +
                " INNER JOIN (SELECT DISTINCT matters.* FROM matters) matters ON teachermatters.matterID = matters.idMatters" +
                " WHERE message.idTo = '" + activity.getSelectedUser().getIdStudent() + "' " +
                "AND message.idFromType = 1 " +
                "GROUP BY teacher.idteacher";

        // Placeholder row with _id '0'. It selects from teacher only to have a FROM source, so
        // UNION collapses it to one row, and it appears only when the teacher table has at least
        // one row.
        String holderQuery = "SELECT '0' AS _id, 'Selecteaza un profesor' AS Name, '' AS Matter, '1' AS OrderInRow, '' AS MatterShortName FROM teacher UNION " + classBasedQuery;

        // GROUP BY _id keeps a single row for a teacher found by both queries. Rows are then
        // sorted by OrderInRow, which puts the placeholder first, and by name within each
        // OrderInRow value.
        String q = "SELECT * FROM (" + holderQuery + " UNION " + messageBasedQuery + ")  GROUP BY _id " +
                "ORDER BY OrderInRow ASC ,Name ASC";

        Cursor teachersCursor = MyApplication.myDb.select(q);

        // Closes the previous adapter's cursor before replacing the adapter; on the first call no
        // adapter exists yet.
        if (teachersSpnAdapter != null)
            teachersSpnAdapter.getCursor().close();
        teachersSpnAdapter = new AdapterTeachersSpnCursor(activity, teachersCursor);
        teachersSpn.setAdapter(teachersSpnAdapter);
        teachersSpn.setOnItemSelectedListener(this);


    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


        if(teachersSpnAdapter != null) {

            // The adapter's item id for this row becomes the teacher id used for both loading and
            // sending.
            selectedIdTeacher = teachersSpnAdapter.getItemId(position);

            populateMessages(selectedIdTeacher);

        }

    }

    /**
     * Loads the messages between the given teacher and the selected student in either direction,
     * oldest first, and shows them in a new AdapterListMessages.
     */
    public void populateMessages(long selectedIdTeacher){


        String q = "SELECT DISTINCT idmessage AS _id, " +
                "message AS TextMessage," +
                "subject, " +
                "fromName, " +
                "toName, " +
                "idFrom, " +
                "idTo, " +
                "sentDate " +
                "FROM message " +
                " WHERE ( (idFrom = '" + selectedIdTeacher + "' AND idTo = '" +  activity.getSelectedUser().getIdStudent() + "') " +
                "OR (idFrom = '" + activity.getSelectedUser().getIdStudent() + "' AND idTo = '" + selectedIdTeacher + "') ) " +
                "ORDER BY sentDate ASC";

        Cursor messagesCursor = MyApplication.myDb.select(q);

        // Sized from the row count, so the array holds exactly this conversation's ids in query
        // order.
        messagesIds = new Integer[messagesCursor.getCount()];
        int i = 0;

        while (messagesCursor.moveToNext()) {


           // Each message's columns are stored together as one JSONObject.
           JSONObject json = new JSONObject();


           int idmessage = messagesCursor.getInt(messagesCursor.getColumnIndex("_id"));
           String message = messagesCursor.getString(messagesCursor.getColumnIndex("TextMessage"));
           String fromName = messagesCursor.getString(messagesCursor.getColumnIndex("fromName"));
           String toName = messagesCursor.getString(messagesCursor.getColumnIndex("toName"));
           String idFrom = messagesCursor.getString(messagesCursor.getColumnIndex("idFrom"));
           String idTo = messagesCursor.getString(messagesCursor.getColumnIndex("idTo"));
           String sentDate = messagesCursor.getString(messagesCursor.getColumnIndex("sentDate"));
           String subject = messagesCursor.getString(messagesCursor.getColumnIndex("subject"));


            // A JSONException is only printed, so the object keeps just the fields put before the
            // failure.
            try {
                json.put("TextMessage", message);
                json.put("fromName", fromName);
                json.put("toName", toName);
                json.put("idFrom", idFrom);
                json.put("idTo", idTo);
                json.put("sentDate", sentDate);
                json.put("subject", subject);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A message whose id is already in the map replaces the older entry.
            messagesMapdata.put(idmessage,json);

            messagesIds[i] = idmessage;
            i++;

        }

        messagesCursor.close();


        AdapterListMessages listMessages = new AdapterListMessages(activity, messagesMapdata, messagesIds);


        messagesLv.setAdapter(listMessages);

        // Rows are ascending by sentDate, so the last position is the newest message; with no rows
        // the position is -1.
        messagesLv.setSelection(listMessages.getCount() - 1); // scroll to last position

    }

    @Override
    public void onClick(View v) {


        switch(v.getId()){

            case R.id.messages_send_iv:
                // sendToOne writes the message row before this refresh runs, so the new message
                // appears even when offline.
                doSubmitMessage(selectedIdTeacher);
                populateMessages(selectedIdTeacher); // refresh the list messages
                break;


        }

    }

    /**
     * Gathers sender and recipient details and validates the input; rows are written only when a
     * teacher is chosen and the text is not empty.
     */
    private void doSubmitMessage(long idTo) {
        String teacherName = "";
        int catalogID = 0;



        // get the teacherName
        String teacherNameQ = "SELECT TeacherName, catalogID"
                + " FROM teacher"
                + " WHERE idteacher = '" + idTo + "'";

        Cursor cursor1 = MyApplication.myDb.select(teacherNameQ);

        // If no teacher matches, teacherName stays empty and catalogID stays 0.
        if (cursor1.moveToNext()) {
            teacherName = cursor1.getString(cursor1.getColumnIndex("TeacherName"));
            catalogID = cursor1.getInt(cursor1.getColumnIndex("catalogID"));
        }
        cursor1.close();

        // get the students name
        String studentName = "";

        String parentNameQ = "SELECT StudentName"
                + " FROM students"
                + " WHERE idstudents = '" + activity.getSelectedUser().getIdStudent() + "'";


        Cursor cursor2 = MyApplication.myDb.select(parentNameQ);


        // If no student matches, studentName stays empty and the subject becomes "Mesaj de la ".
        if (cursor2.moveToNext())
            studentName = cursor2.getString(cursor2.getColumnIndex("StudentName"));
        cursor2.close();


        long idFrom = activity.getSelectedUser().getIdStudent();
        // The sender is the student id with type 0, and the recipient is the teacher with type 1,
        // the same type the spinner query uses to find teacher senders.
        int idFromType = 0;
        String fromName = studentName;

        long idTo2 = selectedIdTeacher;
        int idToType = 1;
        String toName = teacherName;

        int idParentID = 0;
        String txtMessage = writeMessageEt.getText().toString();
        String subject = "Mesaj de la " + fromName;
        String sentDate = Functions.getDateTime();

        int isMessageRead = 0;


        // Example: with the placeholder selected, idTo2 is 0, so only the toast appears and the
        // typed text stays in the field.
        if (idTo2 == 0)
            Functions.t(activity, "Nu ati selectat un destinatar");
        else {

            // Empty text sends nothing, but the field is still cleared below.
            if (txtMessage.length() > 0) {

                 sendToOne(catalogID, idFrom, idFromType, fromName,
                        idTo2, idToType, toName, idParentID, txtMessage, subject, sentDate, isMessageRead);


                // When offline, no sync is started here and the row stays in dbo_operationqueue;
                // the "Mesaj trimis" toast below appears either way.
                if(Functions.isOnline(activity)) // force to send
                    ServerServiceWorker.enqueueWork(activity, C.ACTION_SYNC_PHONE_SERVER,new HashMap(), new String[]{});

                Functions.t(activity, "Mesaj trimis");

            }

            writeMessageEt.setText("");
        }


    }


    /**
     * Writes the message twice: once as a local message row, so the conversation shows it at once,
     * and once as a JSON row in dbo_operationqueue.
     */
    private void sendToOne(int catalogID, long idFrom, int idFromType, String fromName,
                           long idTo, int idToType, String toName, int idParentID,
                           String message, String subject, String sentDate, int isMessageRead) {


        // ///////////////////// insert into message table the current sent message
        String q = "INSERT INTO message (catalogID, idFrom, idFromType, fromName, idTo, idToType, toName, " +
                "idParentID, message, subject, sentDate, isMessageRead) VALUES('" + catalogID + "','" + idFrom + "','" + idFromType + "'," +
                DatabaseUtils.sqlEscapeString(String.valueOf(fromName)) + ",'" + idTo + "','" + idToType + "'," +
                DatabaseUtils.sqlEscapeString(String.valueOf(toName)) + ",'" + idParentID + "'," + DatabaseUtils.sqlEscapeString(message) + ","
                + DatabaseUtils.sqlEscapeString(subject) + ",'" + sentDate + "'," +
                "'" + isMessageRead + "')";

        // Free-text values go through sqlEscapeString, which wraps them in single quotes and
        // doubles any quotes inside; a null name becomes the text "null" through String.valueOf.
        MyApplication.myDb.execute(q);

        // /////////////////////////// insert into operationqueue
        JSONObject jsonObjMes = new JSONObject();

        // A JSONException is only printed, so the queued JSON may lack the fields after the
        // failing put.
        try {
            jsonObjMes.put("catalogID", catalogID);
            jsonObjMes.put("idFrom", idFrom);
            jsonObjMes.put("idFromType", idFromType);
            jsonObjMes.put("fromName", fromName);
            jsonObjMes.put("idTo", idTo);
            jsonObjMes.put("idToType", idToType);
            jsonObjMes.put("toName", toName);
            jsonObjMes.put("idParentID", idParentID);
            jsonObjMes.put("message", message);
            jsonObjMes.put("subject", subject);
            jsonObjMes.put("sentDate", sentDate);
            jsonObjMes.put("isMessageRead", isMessageRead);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        String jsonRow = jsonObjMes.toString();

        String entryDate = Functions.getDateTime();

        String status = "1";

        // OperationType 'amsg' and Status '1' are fixed values; EntryDate is the time of queuing,
        // read separately from sentDate.
        q = "INSERT INTO dbo_operationqueue(OperationType,JsonRow,EntryDate,Status)" +
                " VALUES('amsg'," + DatabaseUtils.sqlEscapeString(jsonRow) + ","
                + "'" + entryDate + "'," + "'" + status + "')";

        MyApplication.myDb.execute(q);
    }
}
