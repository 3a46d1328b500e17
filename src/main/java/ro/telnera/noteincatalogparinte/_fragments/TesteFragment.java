/*
 * Lists the tests given to the selected student's class, newest first, and opens TestActivity for
 * the tapped entry. populateList runs prepareListData, which reads the local database into
 * TestListing objects, and then sets a new AdapterListTeste on the list. It runs once in
 * onCreateView and again for each ACTION_DATABASE_SYNCED bundle that arrives over EventBus while
 * the fragment is started.
 */
package ro.telnera.noteincatalogparinte._fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.telnera.noteincatalogparinte.MyApplication;
import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte._activities.BaseActivity;
import ro.telnera.noteincatalogparinte._activities.TestActivity;
import ro.telnera.noteincatalogparinte.adapters.AdapterListTeste;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.pojo._other.TestListing;

public class TesteFragment extends Fragment {

    private ListView testeLv;
    AdapterListTeste testAdapter;
    private BaseActivity activity;
    private TextView emptyView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_teste, container, false);
        activity = (BaseActivity) getActivity();
        testeLv = root.findViewById(R.id.teste_lv);


        // The listener's id argument is the adapter's item id for the tapped row; it is narrowed
        // to int and sent as EXTRA_TEST_INSTANCE_ID together with the student's id.
        testeLv.setOnItemClickListener((parent, view, position, id) -> {

            Intent intent = new Intent(activity, TestActivity.class);
            intent.putExtra("EXTRA_TEST_INSTANCE_ID", (int) id);
            intent.putExtra("EXTRA_ID", activity.getSelectedUser().getIdStudent());
            startActivity(intent);
        });

        emptyView = root.findViewById(R.id.empty_list);
        testeLv.setEmptyView(emptyView);

        // Fills the list right away, because otherwise nothing would fill it until a sync event
        // arrives.
        populateList();


        return root;
    }

    /**
     * Same sync handling as the grades screen; bundles with any other action are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMultipleActions(Bundle extras) {
        if (extras.containsKey(C.KEY_ACTION)) {
            String action = extras.getString(C.KEY_ACTION);
            assert action != null;
            if (action.equals("ACTION_DATABASE_SYNCED")) {
                populateList();
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is limited to the started period, and the calls must stay paired, since
        // EventBus rejects a second registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    private List<TestListing> prepareListData() {
        List<TestListing> testListingList = new ArrayList<>();

        // Joining through students keeps only instances whose class contains the selected student.
        // GROUP BY gives one row per instance, with COUNT giving its test's question count. A test
        // with no questions still appears with QuestionsNum 0, because COUNT skips the NULL from
        // the left join.
        String q = "SELECT tests_instances.idInstance AS IdInstance, tests_instances.idTest AS IdTest, tests_list.denumireTest AS Denumire " +
                ", COUNT(tests_questions.idIntrebare) AS QuestionsNum, tests_instances.dataTest AS dataTest FROM tests_instances " +
                "LEFT JOIN tests_list ON tests_instances.idTest = tests_list.idTest " +
                "LEFT JOIN tests_questions ON tests_questions.idTest = tests_list.idTest " +
                "LEFT JOIN students ON tests_instances.idClasa = students.classID " +
                "WHERE students.idstudents = '" + activity.getSelectedUser().getIdStudent() + "' GROUP BY " +
                "tests_instances.idInstance ORDER BY tests_instances.dataTest DESC";
        Cursor c = MyApplication.myDb.select(q);
        while (c.moveToNext()) {
            int idInstance = c.getInt(c.getColumnIndex("IdInstance"));
            int idTest = c.getInt(c.getColumnIndex("IdTest"));
            String denumire = c.getString(c.getColumnIndex("Denumire"));
            int questionsNum = c.getInt(c.getColumnIndex("QuestionsNum"));
            String dataTest = c.getString(c.getColumnIndex("dataTest"));


            TestListing testListing = new TestListing(idInstance, idTest, denumire, questionsNum, dataTest);
            testListingList.add(testListing);
        }
        c.close();
        return testListingList;
    }


    /**
     * Builds a new adapter on each call instead of updating the old one; when there are no rows,
     * the list shows emptyView.
     */
    public void populateList() {

        List<TestListing> testListingList = prepareListData();

        testAdapter = new AdapterListTeste(activity, testListingList);

        // setting list adapter
        testeLv.setAdapter(testAdapter);
    }

}
