/*
 * Runs one timed multiple-choice test instance, whose id arrives as an intent extra, and
 * afterwards shows it for review. The instance's status (1 not started, 2 running, 3 disqualified,
 * 4 finished) is saved in shared preferences under a key ending in the instance id, and init
 * chooses the flow from it. If a database sync is flagged, init waits for the sync-success event.
 * During a run, an Rx ticker times each question, and each answer is written to tests_answers,
 * queued in dbo_operationqueue and pushed by a sync worker when online.
 */
package ro.telnera.noteincatalogparinte._activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.telnera.noteincatalogparinte.MyApplication;
import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte._workers.ServerServiceWorker;
import ro.telnera.noteincatalogparinte.helpers.AlarmHelper;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.misc.Functions;
import ro.telnera.noteincatalogparinte.pojo.TestsAnswers;
import ro.telnera.noteincatalogparinte.pojo.TestsInstances;
import ro.telnera.noteincatalogparinte.pojo.TestsList;
import ro.telnera.noteincatalogparinte.pojo._other.OneAnswer;
import ro.telnera.noteincatalogparinte.pojo._other.TestsQuestionsWithAnswers;
import ro.telnera.noteincatalogparinte.pojo.events.EventDatabaseSyncFailed;
import ro.telnera.noteincatalogparinte.pojo.events.EventDatabaseSyncSuccessfully;
import ro.telnera.noteincatalogparinte.pojo.events.EventTestFinished;

public class TestActivity extends BaseActivity implements View.OnClickListener {
    private ImageView prevIv,nextIv;
    /**
     * Stays 0 when the intent has no extra. It keys the status preference and every query in this
     * activity.
     */
    private int selectedIdInstance;
    private Menu menu;
    private TestsInstances selectedTestsInstances;
    private TestsList selectedTestsList;
    /**
     * Indexes testsQuestionsList. During a run that list holds only the shuffled unanswered
     * questions, so a resumed test starts at position 0 of what is left.
     */
    private int currentQuestionPos = 0;
    /**
     * Seconds spent on the current question. The ticker increments it, and only loadPrevQuestion
     * and loadNextQuestion reset it; loadQuestion does not.
     */
    private int currentQuestionTimePassed = 0;
    private int currentQuestionTotalTime = 0;
    /**
     * Holds the original answer number (1–4) read from the tapped button's tag, or 0 when nothing
     * was picked. A timed-out question saves this value.
     */
    private int currentSelectedAnswer = 0;
    /**
     * Ticks counted while the activity is stopped. onStart skips the question once this reaches 5,
     * and loadQuestion and stopTest reset it.
     */
    private int currentQuestionBackgroundTime = 0;
    private TextView questionTv,leftTimeTv,leftTimeLabelTv;
    private int currentTestStatus = 4;//1-nepornit,2-pornit,3-descalificat,4-finalizat/la revedere
    private AlertDialog visibleDialog;
    private Button firstBtn,secondBtn,thirdBtn,fourthBtn;
    private Toolbar toolbar;
    private ScrollView mainSv;
    /**
     * Loaded in query order from the database, then replaced by startTest with the shuffled
     * unanswered subset.
     */
    private List<TestsQuestionsWithAnswers> testsQuestionsList;
    /**
     * Holds both the start-delay timer and the per-question ticker, so one clear() stops both.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Set true in onStart and false in onStop. The ticker reads it to tell foreground seconds from
     * background seconds.
     */
    private boolean isActivityRunning;
    private ImageView check1Iv,check2Iv,check3Iv,check4Iv;//pentru raspuns 1,2,3,4
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(R.layout.activity_test, savedInstanceState);

        Intent mainIntent = getIntent();
        if (mainIntent != null && mainIntent.hasExtra("EXTRA_TEST_INSTANCE_ID")) {
            selectedIdInstance = mainIntent.getIntExtra("EXTRA_TEST_INSTANCE_ID",0);
        }

        toolbar = findViewById(R.id.toolbar);
        leftTimeTv = findViewById(R.id.a_test_left_time_tv);
        leftTimeLabelTv = findViewById(R.id.a_test_left_time_label_tv);
        questionTv = findViewById(R.id.a_test_question_tv);
        firstBtn = findViewById(R.id.a_test_first_ans_tv);
        secondBtn = findViewById(R.id.a_test_second_ans_tv);
        thirdBtn = findViewById(R.id.a_test_third_ans_tv);
        fourthBtn = findViewById(R.id.a_test_forth_ans_tv);
        check1Iv = findViewById(R.id.a_test_check1);
        check2Iv = findViewById(R.id.a_test_check2);
        check3Iv = findViewById(R.id.a_test_check3);
        check4Iv = findViewById(R.id.a_test_check4);
        mainSv = findViewById(R.id.main_sv);
        prevIv = findViewById(R.id.a_test_prev);
        nextIv = findViewById(R.id.a_test_next);
        progressBar = findViewById(R.id.a_test_progress);


        firstBtn.setOnClickListener(this);
        secondBtn.setOnClickListener(this);
        thirdBtn.setOnClickListener(this);
        fourthBtn.setOnClickListener(this);

        check1Iv.setOnClickListener(this);
        check2Iv.setOnClickListener(this);
        check3Iv.setOnClickListener(this);
        check4Iv.setOnClickListener(this);

        // While this flag is set, init is deferred until onEventDbSyncSuccessfully. A failure
        // event only hides the progress bar and leaves the test unloaded.
        if(SharedPreferencesHelper.getBoolean(this,C.T,"SP_DB_IN_SYNC")){
            progressBar.setVisibility(View.VISIBLE);
        }else{
            init();
        }


    }

    /**
     * Reads the test, instance and questions for selectedIdInstance, then branches on the saved
     * status. It is called from onCreate or from the sync-success event, so it may run after
     * onStart.
     */
    private void init() {
        mainSv.setVisibility(View.VISIBLE);
        selectedTestsList = this.getTestsListByIdInstance(selectedIdInstance);
        selectedTestsInstances = this.getTestsInstancesByIdInstance(selectedIdInstance);
        toolbar.setTitle(selectedTestsList.getDenumireTest());
        setSupportActionBar(toolbar);//asta ne lasa sa folosim ca actionbar toolbarul nostru

        currentTestStatus = SharedPreferencesHelper.getInt(this, C.T, "SP_TEST_STATUS"+selectedIdInstance);
        // Any negative stored value falls back to 4, which opens the test in review mode.
        if(currentTestStatus<0){
            currentTestStatus = 4;
        }

        testsQuestionsList = this.getAllTestsQuestionsByIdInstance(selectedIdInstance);

        switch (currentTestStatus){
            case 1:

                long retrievedTimestamp = SharedPreferencesHelper.getLong(this,C.T,"SP_RECEIVED_TEST_NOTIFICATION_TIMESTAMP");
                // The stored timestamp is compared in seconds. Example: stored 1000 and now 1012
                // gives 12 ≤ 15, so the test starts after a 5-second wait. At 1020 the difference
                // is 20, so the student is disqualified and status 3 is saved.
                if(System.currentTimeMillis()/1000 - retrievedTimestamp <=15){//testul a inceput

                    // The wait dialog is kept in visibleDialog so the timer below can dismiss it.
                    showTestAlertDialog("Asteptati", "Testul va incepe in " + 5 + " secunde", "");
                    disposable.add(Observable.timer(5, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(sec -> {
                                dismissVisibleDialog();
                                //punem alarma pentru terminarea testului
                                // test_stop_time - test_start_time
                                String timeStart = selectedTestsInstances.getDataTest();
                                String timeStop = selectedTestsInstances.getDataSfarsitTest();

                                // The alarm receives the scheduled length of the test, end minus
                                // start; for example 10:00 to 10:30 gives 1,800,000 ms. A parse
                                // failure throws inside this consumer, before the status becomes
                                // 2.
                                Date startDate = MyApplication.sdfDateTime.parse(timeStart);
                                Date stopDate = MyApplication.sdfDateTime.parse(timeStop);

                                long startMili = startDate.getTime();
                                long stopMili = stopDate.getTime();
                                AlarmHelper alarmHelper = new AlarmHelper(this);
                                alarmHelper.setStopTestAlarm(stopMili - startMili,selectedTestsInstances.getIdInstance());


                                // Saving 2 before startTest means that reopening the activity goes
                                // to case 2 directly, with no new 15-second check.
                                currentTestStatus = 2;//pornim testul
                                SharedPreferencesHelper.putInt(this,C.T,"SP_TEST_STATUS"+selectedIdInstance,2);

                                startTest();
                            })
                    );
                }else {
                    // The dialog's button finishes the activity. In the meantime, stopTest
                    // disables the answer buttons.
                    showTestAlertDialog("Descalificat", "Ai pornit testul prea tarziu!", "Inapoi");
                    stopTest();
                    currentTestStatus = 3;//descalificat
                    SharedPreferencesHelper.putInt(this, C.T, "SP_TEST_STATUS"+selectedIdInstance, 3);
                }
                break;
            case 2:
                startTest();
                break;
            case 3:
                showTestAlertDialog("Descalificat", "Ai pornit testul prea tarziu!", "Inapoi");
                stopTest();
                break;
            case 4:
                // Review mode: no ticker runs and the time labels are hidden. prev/next get click
                // listeners only in this branch, so navigation works only here.
                nextIv.setVisibility(View.VISIBLE);
                leftTimeTv.setVisibility(View.INVISIBLE);
                leftTimeLabelTv.setVisibility(View.INVISIBLE);

                prevIv.setOnClickListener(this);
                nextIv.setOnClickListener(this);
                loadQuestion(currentQuestionPos);
                break;
        }
    }

    /**
     * Restricts the run to unanswered questions, which carry raspunsDat -1 from the query's
     * IFNULL. Saved answers (0–4) are dropped. Example: 10 questions with 3 answered leaves 7,
     * shuffled, starting at position 0. When none remain, status becomes 4 only in memory and the
     * full list is kept, so loadQuestion renders it with review marks and no ticker.
     */
    private void startTest() {
        List<TestsQuestionsWithAnswers> tempList = new ArrayList<>(testsQuestionsList);
        Iterator<TestsQuestionsWithAnswers> iterator = tempList.iterator();
        while (iterator.hasNext()){
            TestsQuestionsWithAnswers q = iterator.next();
            if(q.getRaspunsDat()>=0){//a fost deja raspuns la asta, o scoatem din lista pentru repartitie random
                iterator.remove();
            }
        }

        if(tempList.size()>0){//mai raman intrebari unde nu am dat raspuns
            testsQuestionsList = tempList;
            // tempList is now the same object as testsQuestionsList, so this shuffle reorders the
            // questions the run uses.
            Collections.shuffle(tempList);//repartizam intrebarile random
        }else{
            currentTestStatus = 4;
        }

        firstBtn.setEnabled(true);
        secondBtn.setEnabled(true);
        thirdBtn.setEnabled(true);
        fourthBtn.setEnabled(true);
        loadQuestion(currentQuestionPos);
    }

    /**
     * Clearing the disposables stops the ticker and any pending 5-second start timer. Zeroing the
     * background counter keeps onStart from skipping a question afterwards.
     */
    private void stopTest() {
        disposable.clear();
        currentQuestionBackgroundTime = 0;

        firstBtn.setEnabled(false);
        secondBtn.setEnabled(false);
        thirdBtn.setEnabled(false);
        fourthBtn.setEnabled(false);
    }

    /**
     * The parameter shadows the field. Example: total 30 and passed 12 shows "18".
     */
    private void setTimeLeft(int currentQuestionTotalTime) {//total-passed
        leftTimeTv.setText(String.valueOf(currentQuestionTotalTime - currentQuestionTimePassed));
    }

    /**
     * Shows the question at pos with its answers in random order. It then adds either review marks
     * (status 4) or a fresh ticker (status 2). Each button's tag keeps the answer's original
     * number, so saving and comparing never depend on display order: if raspuns3 lands on the
     * first button, that button's tag is 3.
     */
    private void loadQuestion(int pos) {

        if(pos>=0 && pos<testsQuestionsList.size()) {

            // Each question starts with no choice, so a timeout without a tap saves 0.
            currentSelectedAnswer = 0;
            currentQuestionBackgroundTime = 0;//resetam timpul alocat pe background

            check1Iv.setVisibility(View.GONE);
            check2Iv.setVisibility(View.GONE);
            check3Iv.setVisibility(View.GONE);
            check4Iv.setVisibility(View.GONE);

            TestsQuestionsWithAnswers testsQuestionsWithAnswers = testsQuestionsList.get(pos);
            currentQuestionTotalTime = testsQuestionsWithAnswers.getTimpRaspuns_sec();
            setTimeLeft(currentQuestionTotalTime);

            questionTv.setText(testsQuestionsWithAnswers.getIntrebare());

            ArrayList<OneAnswer> answers = new ArrayList<>();
            answers.add(new OneAnswer(testsQuestionsWithAnswers.getRaspuns1(),1));
            answers.add(new OneAnswer(testsQuestionsWithAnswers.getRaspuns2(),2));
            answers.add(new OneAnswer(testsQuestionsWithAnswers.getRaspuns3(),3));
            answers.add(new OneAnswer(testsQuestionsWithAnswers.getRaspuns4(),4));
            Collections.shuffle(answers);//dam shuffle la raspunsuri

            firstBtn.setText(answers.get(0).getAnswer());
            firstBtn.setTag(answers.get(0).getPosition());
            secondBtn.setText(answers.get(1).getAnswer());
            secondBtn.setTag(answers.get(1).getPosition());
            thirdBtn.setText(answers.get(2).getAnswer());
            thirdBtn.setTag(answers.get(2).getPosition());
            fourthBtn.setText(answers.get(3).getAnswer());
            fourthBtn.setTag(answers.get(3).getPosition());


            if(currentTestStatus==4){//test terminat, aratam marcand cu ✅ raspunsul corect, si ⭕ raspunsul dat de la parinte
                firstBtn.setSelected(false);
                secondBtn.setSelected(false);
                thirdBtn.setSelected(false);
                fourthBtn.setSelected(false);

                setButtonChecked(0);

                // Only given answers 1–4 select a button. A 0 (timed out with no choice) or -1
                // (never answered) leaves all buttons unselected.
                if(testsQuestionsWithAnswers.getRaspunsDat()>0){
                    if(firstBtn.getTag()!=null && (int) firstBtn.getTag() == testsQuestionsWithAnswers.getRaspunsDat()){
                        firstBtn.setSelected(true);
                    }
                    else if(secondBtn.getTag()!=null && (int) secondBtn.getTag() == testsQuestionsWithAnswers.getRaspunsDat()){
                        secondBtn.setSelected(true);
                    }
                    else if(thirdBtn.getTag()!=null && (int) thirdBtn.getTag() == testsQuestionsWithAnswers.getRaspunsDat()){
                        thirdBtn.setSelected(true);
                    }
                    else if(fourthBtn.getTag()!=null && (int) fourthBtn.getTag() == testsQuestionsWithAnswers.getRaspunsDat()){
                        fourthBtn.setSelected(true);
                    }
                }

                // The check icon goes to the display slot whose tag equals the correct answer's
                // original number.
                if(firstBtn.getTag()!=null && (int) firstBtn.getTag() == testsQuestionsWithAnswers.getRaspunsCorect()){
                    setButtonChecked(1);
                }
                else if(secondBtn.getTag()!=null && (int) secondBtn.getTag() == testsQuestionsWithAnswers.getRaspunsCorect()){
                    setButtonChecked(2);
                }
                else if(thirdBtn.getTag()!=null && (int) thirdBtn.getTag() == testsQuestionsWithAnswers.getRaspunsCorect()){
                    setButtonChecked(3);
                }
                else if(fourthBtn.getTag()!=null && (int) fourthBtn.getTag() == testsQuestionsWithAnswers.getRaspunsCorect()){
                    setButtonChecked(4);
                }
            }

            if (currentTestStatus==2) {
                // Clearing first keeps a single ticker alive; otherwise two subscriptions would
                // increment the same counter.
                disposable.clear();
                // interval emits at once, so the counter reaches 1 on load. With a 30-second
                // limit, the emission near the 30-second mark makes it 31, which exceeds 30 and
                // saves the answer.
                disposable.add(Observable.interval(0, 1, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(sec -> {

                            currentQuestionTimePassed++;
                            if (!isActivityRunning) {
                                currentQuestionBackgroundTime++;
                            }

                            // Ticks that arrive after the position has moved past the last
                            // question are ignored.
                            if (currentQuestionPos < testsQuestionsList.size()) {//in range
                                if (currentQuestionTimePassed <= currentQuestionTotalTime) {
                                    setTimeLeft(currentQuestionTotalTime);
                                } else {//timpul alocat terminat, urmatoarea intrebare
                                    // A timeout saves whatever choice is current (0 if none) and
                                    // advances through loadNextQuestion.
                                    doSaveCurrentAnswer();
                                }
                            }
                        }));
            }
        }else {
            Toast.makeText(this,"Nu exista intrebarea",Toast.LENGTH_SHORT).show();
        }
    }

    private void insertAnswer(TestsAnswers testsAnswers) {
        // Every value is written as a quoted SQL string literal. Whether REPLACE overwrites an
        // earlier row depends on the table's unique constraints.
        String q = "INSERT OR REPLACE INTO tests_answers (idTest,idIntrebare,idElev,idInstance,raspunsDat) " +
                " VALUES (" +
                "'"+testsAnswers.getIdTest()+"','"+testsAnswers.getIdIntrebare()+"','"+testsAnswers.getIdElev()+"','"+testsAnswers.getIdInstance()+"','"+testsAnswers.getRaspunsDat()+"')";
        MyApplication.myDb.execute(q);
    }

    /**
     * Resets the elapsed time and loads only while the position stays in range. In practice this
     * runs in review mode, where no ticker is started.
     */
    private void loadPrevQuestion() {
        currentQuestionPos--;
        currentQuestionTimePassed = 0;
        if(currentQuestionPos>=0){
            loadQuestion(currentQuestionPos);
        }
        setPrevNextVisibility();
    }

    /**
     * Reached from navigation and from doSaveCurrentAnswer, so every save and every timeout passes
     * through here. The elapsed time is reset before the next question loads.
     */
    private void loadNextQuestion(){
        currentQuestionPos++;
        currentQuestionTimePassed = 0;//resetam
        if(currentQuestionPos<testsQuestionsList.size()){
            loadQuestion(currentQuestionPos);
        }else {//testul este pornit
            // A running test ends here with the success dialog and status 4, also when its last
            // question ran out while the activity was in the background.
            if(currentTestStatus==2){
                showTestAlertDialog("Felicitari", "Test finalizat cu succes", "Inapoi");
                currentTestStatus = 4;
                SharedPreferencesHelper.putInt(this,C.T,"SP_TEST_STATUS"+selectedIdInstance,4);

                stopTest();
            }
        }
        setPrevNextVisibility();
    }

    /**
     * Acts only in review mode. Example with 5 questions: position 0 hides prev, position 4 hides
     * next, and positions 1–3 show both.
     */
    private void setPrevNextVisibility() {
        if(currentTestStatus==4){
            if(currentQuestionPos==0){//prima intrebare
                prevIv.setVisibility(View.INVISIBLE);
            }else{
                prevIv.setVisibility(View.VISIBLE);
            }
            if(currentQuestionPos==testsQuestionsList.size()-1){//ultima intrebare
                nextIv.setVisibility(View.INVISIBLE);
            }else{
                nextIv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the first matching test, or a default-constructed TestsList when the instance has no
     * row.
     */
    private TestsList getTestsListByIdInstance(int idInstance) {
        TestsList testsList = new TestsList();

        String q = "SELECT tests_list.* FROM tests_list " +
                "INNER JOIN tests_instances ON tests_list.idTest = tests_instances.idTest " +
                "WHERE tests_instances.idInstance = '"+idInstance+"'";
        Cursor cursor = MyApplication.myDb.select(q);
        if (cursor.moveToNext()){
            int idTest = cursor.getInt(cursor.getColumnIndex("idTest"));
            String denumireTest = cursor.getString(cursor.getColumnIndex("denumireTest"));
            int idCatalog = cursor.getInt(cursor.getColumnIndex("idCatalog"));
            int idProfesor = cursor.getInt(cursor.getColumnIndex("idProfesor"));
            String adresaMailProfesor = cursor.getString(cursor.getColumnIndex("adresa_mail_prof"));
            testsList = new TestsList(idTest,idCatalog,denumireTest,idProfesor,adresaMailProfesor);
        }
        cursor.close();

        return testsList;
    }

    /**
     * Returns the first matching instance, or a default-constructed one. Its dataTest and
     * dataSfarsitTest strings are later parsed for the end-of-test alarm.
     */
    private TestsInstances getTestsInstancesByIdInstance(int idInstance) {
        TestsInstances testsInstances = new TestsInstances();

        String q = "SELECT * FROM tests_instances WHERE idInstance = '"+idInstance+"'";
        Cursor cursor = MyApplication.myDb.select(q);
        if (cursor.moveToNext()){
            int idTest = cursor.getInt(cursor.getColumnIndex("idTest"));
            int idClasa = cursor.getInt(cursor.getColumnIndex("idClasa"));
            String dataTest = cursor.getString(cursor.getColumnIndex("dataTest"));
            String dataSfarsitTest = cursor.getString(cursor.getColumnIndex("dataSfarsitTest"));
            testsInstances = new TestsInstances(idInstance,idTest,idClasa,dataTest,dataSfarsitTest);
        }
        cursor.close();

        return testsInstances;
    }

    /**
     * Produces one row per question of the instance's test, with this instance's saved answer or
     * -1 when there is none. SQLite sorts NULLs first in ascending order, so unanswered questions
     * come first and answered ones follow in idRaspuns order.
     */
    private List<TestsQuestionsWithAnswers> getAllTestsQuestionsByIdInstance(int idInstance) {
        List<TestsQuestionsWithAnswers> tempList = new ArrayList<>();

        String q = "SELECT DISTINCT tests_questions.*,IFNULL(tests_answers.raspunsDat,'-1') AS raspunsDat  FROM tests_questions " +
                "INNER JOIN tests_instances ON tests_questions.idTest = tests_instances.idTest " +
                "LEFT JOIN tests_answers ON tests_answers.idIntrebare = tests_questions.idIntrebare " +
                "  AND tests_answers.idInstance = tests_instances.idInstance " +
                "WHERE tests_instances.idInstance = '"+idInstance+"' " +
                "ORDER BY tests_answers.idRaspuns ASC";
        Cursor cursor = MyApplication.myDb.select(q);
        while (cursor.moveToNext()){
            int idIntrebare = cursor.getInt(cursor.getColumnIndex("idIntrebare"));
            int idTest = cursor.getInt(cursor.getColumnIndex("idTest"));
            String intrebare = cursor.getString(cursor.getColumnIndex("intrebare"));
            String raspuns1 = cursor.getString(cursor.getColumnIndex("raspuns1"));
            String raspuns2 = cursor.getString(cursor.getColumnIndex("raspuns2"));
            String raspuns3 = cursor.getString(cursor.getColumnIndex("raspuns3"));
            String raspuns4 = cursor.getString(cursor.getColumnIndex("raspuns4"));
            int raspunsCorect = cursor.getInt(cursor.getColumnIndex("raspunsCorect"));
            int punctaj = cursor.getInt(cursor.getColumnIndex("punctaj"));
            int timpRaspuns_sec = cursor.getInt(cursor.getColumnIndex("timpRaspuns_sec"));
            // The -1 from IFNULL comes back as text, and getInt converts it to the number -1.
            int raspunsDat = cursor.getInt(cursor.getColumnIndex("raspunsDat"));
            TestsQuestionsWithAnswers testsQuestionsWithAnswers = new TestsQuestionsWithAnswers(idTest,idIntrebare,intrebare
                    ,raspuns1,raspuns2,raspuns3,raspuns4,raspunsCorect,punctaj,timpRaspuns_sec);
            testsQuestionsWithAnswers.setRaspunsDat(raspunsDat);
            tempList.add(testsQuestionsWithAnswers);
        }
        cursor.close();

        return tempList;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared on every preparation and onCreateOptionsMenu inflates nothing, so
        // the toolbar shows no items.
        menu.clear();
        this.menu = menu;
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }



    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Tapping an answer button only records a choice and shows the check in that slot. Tapping a
     * visible check image saves the choice and advances.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.a_test_prev:
                loadPrevQuestion();
                break;
            case R.id.a_test_next:
                loadNextQuestion();
                break;

            case R.id.a_test_first_ans_tv:
                // The tag holds the original answer number set in loadQuestion, while the number
                // passed to setButtonChecked is the display slot.
                currentSelectedAnswer = (int) view.getTag();
                setButtonChecked(1);
                break;
            case R.id.a_test_second_ans_tv:
                currentSelectedAnswer = (int) view.getTag();
                setButtonChecked(2);
                break;
            case R.id.a_test_third_ans_tv:
                currentSelectedAnswer = (int) view.getTag();
                setButtonChecked(3);
                break;
            case R.id.a_test_forth_ans_tv:
                currentSelectedAnswer = (int) view.getTag();
                setButtonChecked(4);
                break;

            case R.id.a_test_check1:
                doSaveCurrentAnswer();
                break;

            case R.id.a_test_check2:
                doSaveCurrentAnswer();
                break;

            case R.id.a_test_check3:
                doSaveCurrentAnswer();
                break;

            case R.id.a_test_check4:
                doSaveCurrentAnswer();
                break;
        }
    }

    /**
     *
     * @param buttonId 1->bifam check la primul raspuns,etc., restul 0
     */
    private void setButtonChecked(int buttonId) {
        // Values outside 0–4 leave all four icons as they are.
        switch (buttonId){
            case 1:
                check1Iv.setVisibility(View.VISIBLE);
                check2Iv.setVisibility(View.GONE);
                check3Iv.setVisibility(View.GONE);
                check4Iv.setVisibility(View.GONE);
                break;
            case 2:
                check1Iv.setVisibility(View.GONE);
                check2Iv.setVisibility(View.VISIBLE);
                check3Iv.setVisibility(View.GONE);
                check4Iv.setVisibility(View.GONE);
                break;
            case 3:
                check1Iv.setVisibility(View.GONE);
                check2Iv.setVisibility(View.GONE);
                check3Iv.setVisibility(View.VISIBLE);
                check4Iv.setVisibility(View.GONE);
                break;
            case 4:
                check1Iv.setVisibility(View.GONE);
                check2Iv.setVisibility(View.GONE);
                check3Iv.setVisibility(View.GONE);
                check4Iv.setVisibility(View.VISIBLE);
                break;
            case 0:
                check1Iv.setVisibility(View.GONE);
                check2Iv.setVisibility(View.GONE);
                check3Iv.setVisibility(View.GONE);
                check4Iv.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Builds the answer with id 0, the current question and the selected user's student id, stores
     * it locally, queues it, then advances. currentQuestionPos must index testsQuestionsList here.
     */
    private void doSaveCurrentAnswer(){
        TestsAnswers testsAnswers = new TestsAnswers(0,selectedTestsList.getIdTest()
                ,testsQuestionsList.get(currentQuestionPos).getIdIntrebare(),getSelectedUser().getIdStudent()
                ,selectedIdInstance ,currentSelectedAnswer);
        insertAnswer(testsAnswers);
        addAnswerToQueue(testsAnswers);
        loadNextQuestion();//urmatoarea intrebare
    }

    /**
     * The queue row carries the answer as JSON with status '1'. When offline, only this row is
     * written; when online, a sync worker is also enqueued with empty parameters.
     */
    private void addAnswerToQueue(TestsAnswers testsAnswers) {
        //adaugam raspunsul la coada de sincronizare cu serverul
        String q = "INSERT INTO dbo_operationqueue(OperationType,JsonRow,EntryDate,Status)"
                + " VALUES('add_answer','" + new Gson().toJson(testsAnswers) +
                "','" + Functions.getDateTime() + "','1')";
        MyApplication.myDb.execute(q);

        if (Functions.isOnline(this)) {
            HashMap<String, String> params = new HashMap<>();

            ServerServiceWorker.enqueueWork(this,C.ACTION_SYNC_PHONE_SERVER, params,new String[]{});
        }
    }

    private void dismissVisibleDialog() {
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
    }

    /**
     * The Material alert theme is applied from API 21 on. The positive button always finishes the
     * activity, and only the most recent dialog is kept in visibleDialog.
     */
    private void showTestAlertDialog(String title, String message, String buttonText) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        visibleDialog = builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, (dialog, which) -> {
                    this.finish();
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDbSyncSuccessfully(EventDatabaseSyncSuccessfully event) {
        // init runs only now, because onCreate deferred it while the sync flag was set.
        progressBar.setVisibility(View.GONE);
        init();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDbSyncFailed(EventDatabaseSyncFailed event) {
        progressBar.setVisibility(View.GONE);
        Functions.t(this,"Failed to load test");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventTestFinished(EventTestFinished event) {
        // No status is written here; stopTest only freezes the current question and disables the
        // answers.
        showTestAlertDialog("Test finalizat", "Timpul alocat testului a expirat", "Inapoi");
        stopTest();
    }

    @Override
    public void onStart() {
        super.onStart();
        isActivityRunning = true;
        EventBus.getDefault().register(this);
        // Five or more background ticks on the current question skip it, saving the current choice
        // (0 if none). Example: stopped 7 seconds into a question gives 7 ≥ 5, so the answer is
        // saved and the next question loads.
        if(currentQuestionBackgroundTime>=5){
            Functions.t(this,"Aplicatie in background - trecem la urmatoarea intrebare");
            doSaveCurrentAnswer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isActivityRunning = false;
        // Unregistering here means sync and test-finished events posted while stopped never reach
        // this activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timers so their callbacks cannot touch views after destruction.
        disposable.clear();
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked while the test is waiting to start or running. Finished and
        // disqualified states allow back.
        if(currentTestStatus==2 || currentTestStatus==1){
            Functions.t(this,"Nu puteti iesi in timpul testului");
        }else{
            super.onBackPressed();
        }
    }
}
