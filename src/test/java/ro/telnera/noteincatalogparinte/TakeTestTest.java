/*
 * Takes a test from end to end: the menu's start dialog, the server's check, TestActivity's
 * countdown and per-question timers, the answers synced to the server, and the review of a
 * finished test. Before each test the Rx computation and io schedulers are replaced by one
 * TestScheduler, so no timer fires until the test calls advanceTimeBy or triggerActions.
 * Main-thread work runs at once on the calling thread, and the plugins are reset after each test.
 * The tests expect SP_TEST_STATUS1 to be 2 once the countdown ends, 3 after a late start and 4
 * when the test is finished. askFor and start drive the dialog, shownQuestion maps the question on
 * screen back to its server row, and slotOf finds the button that shows a given answer.
 */
package ro.telnera.noteincatalogparinte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ro.telnera.noteincatalogparinte._activities.MainActivity;
import ro.telnera.noteincatalogparinte._activities.TestActivity;
import ro.telnera.noteincatalogparinte._dialogs.DialogStartTest;
import ro.telnera.noteincatalogparinte._receivers.StopTestBroadcastReceiver;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;

/**
 * Taking a test. TestActivity's timers run on a TestScheduler that the test advances, and
 * their results are delivered at once on the main thread.
 */
public class TakeTestTest extends AppTest {

    /**
     * The answer buttons and their check marks are index-aligned: slot i in ANSWERS and in CHECKS
     * is the same answer position.
     */
    private static final int[] ANSWERS = {R.id.a_test_first_ans_tv, R.id.a_test_second_ans_tv,
            R.id.a_test_third_ans_tv, R.id.a_test_forth_ans_tv};
    private static final int[] CHECKS = {R.id.a_test_check1, R.id.a_test_check2, R.id.a_test_check3,
            R.id.a_test_check4};

    /**
     * Each test gets a fresh clock, since JUnit builds a new instance for each test method.
     */
    private final TestScheduler clock = new TestScheduler();
    private MainActivity main;

    @Before
    public void signInWithTimersOnATestClock() {
        // The handlers ignore the scheduler they are given and always return the clock, so every
        // Rx computation and io task waits on it.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> clock);
        // trampoline runs main-thread work straight away on the calling thread, so a timer's
        // result is on screen as soon as advanceTimeBy returns.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        signInAna();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void resetTimers() {
        // Without the reset, later tests in the same process would keep the clock and the
        // trampoline.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void aTestIsAnsweredInTimeSentToTheServerAndThenReviewed() {
        // A question added on the server after the first sync comes with the start.
        server.rows("tests_questions").add(new ArrayList<>(List.of(4L, 1L, "Cat face 2 + 2?", "3", "4", "5", "6",
                2L, 2L, 20L)));
        Intent start = start("1");
        // select reads the app's local database, so this shows that the fourth question was
        // downloaded with the start.
        assertEquals(List.of("1", "2", "3", "4"), select("SELECT idIntrebare FROM tests_questions ORDER BY 1"));
        TestActivity test = Robolectric.buildActivity(TestActivity.class, start).setup().get();
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Testul va incepe in 5 secunde", shadowOf(wait).getMessage().toString());
        // The countdown lasts exactly five seconds on the clock: the dialog is still showing after
        // four and closed after the fifth.
        clock.advanceTimeBy(4, TimeUnit.SECONDS);
        assertTrue(wait.isShowing());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        assertFalse(wait.isShowing());
        assertEquals(2, SharedPreferencesHelper.getInt(app, C.T, "SP_TEST_STATUS1"));

        // Three questions answered right, in whatever order they come.
        Map<Long, Long> given = new HashMap<>();
        // No question order is assumed. Each question is identified by its text through
        // shownQuestion, and its right answer comes from the server row.
        for (int i = 0; i < 3; i++) {
            List<Object> question = shownQuestion(test);
            long right = (Long) question.get(col("tests_questions", "raspunsCorect"));
            int slot = slotOf(test, right);
            // Selecting an answer and then pressing its check mark submits it.
            test.findViewById(ANSWERS[slot]).performClick();
            test.findViewById(CHECKS[slot]).performClick();
            given.put((Long) question.get(0), right);
            // triggerActions runs whatever is due at the current clock time without moving the
            // clock, such as showing the next question.
            clock.triggerActions();
        }
        // The last one runs out of time with no answer chosen, which saves 0.
        List<Object> last = shownQuestion(test);
        long seconds = (Long) last.get(col("tests_questions", "timpRaspuns_sec"));
        TextView left = test.findViewById(R.id.a_test_left_time_tv);
        // Once the question is shown, the remaining time already reads one less than the limit: a
        // 20-second question shows 19.
        assertEquals(String.valueOf(seconds - 1), left.getText().toString());
        clock.advanceTimeBy(seconds - 1, TimeUnit.SECONDS);
        assertEquals("0", left.getText().toString());
        // The last second runs the time out with no answer chosen, so 0 is expected on the server
        // for this question.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        given.put((Long) last.get(0), 0L);
        assertEquals("Test finalizat cu succes",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(4, SharedPreferencesHelper.getInt(app, C.T, "SP_TEST_STATUS1"));

        assertEquals(4, select("SELECT idRaspuns FROM tests_answers WHERE idInstance = 1 AND idElev = 1").size());
        // Answers go through the app's operation queue; the wait ends once every add_answer entry
        // has Status 2.
        waitFor("the server to confirm the queued answers", () -> select(
                "SELECT DISTINCT Status FROM dbo_operationqueue WHERE OperationType = 'add_answer'").equals(List.of("2")));
        // There are four queue entries in all, so nothing besides the four answers was queued.
        assertEquals(4, select("SELECT Status FROM dbo_operationqueue").size());
        Map<Long, Long> stored = new HashMap<>();
        for (List<Object> row : server.rows("tests_answers")) {
            assertEquals(1L, row.get(col("tests_answers", "idElev")));
            assertEquals(1L, row.get(col("tests_answers", "idInstance")));
            stored.put((Long) row.get(col("tests_answers", "idIntrebare")), (Long) row.get(col("tests_answers", "raspunsDat")));
        }
        // Comparing the maps checks that each question has one stored answer and that it is the
        // answer given, the timed-out 0 included.
        assertEquals(given, stored);

        // Opened again, the finished test is shown for review: the right answer checked, the given one selected.
        TestActivity review = Robolectric.buildActivity(TestActivity.class, start).setup().get();
        assertEquals(View.INVISIBLE, review.findViewById(R.id.a_test_left_time_tv).getVisibility());
        assertEquals(View.VISIBLE, review.findViewById(R.id.a_test_next).getVisibility());
        List<Object> first = shownQuestion(review);
        int right = slotOf(review, (Long) first.get(col("tests_questions", "raspunsCorect")));
        assertEquals(View.VISIBLE, review.findViewById(CHECKS[right]).getVisibility());
        assertTrue(review.findViewById(ANSWERS[right]).isSelected());

        // The dialog refuses the used test id.
        DialogStartTest again = askFor("1");
        // Starting a test already taken is refused with a toast, and the dialog stays open for
        // another id.
        assertEquals("Nu puteti sustine din nou testul", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isShowing());
    }

    @Test
    public void theStopAlarmEndsARunningTest() {
        TestActivity test = Robolectric.buildActivity(TestActivity.class, start("1")).setup().get();
        // This moves past the five-second countdown, so the test is running when the alarms are
        // read.
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm stop = null;
        // Keeps the last scheduled alarm whose intent targets StopTestBroadcastReceiver; any other
        // alarm is ignored.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (StopTestBroadcastReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                stop = alarm;
            }
        }
        assertNotNull(stop);
        // The test's window, 10:00 to 10:15, from now on.
        assertEquals(15 * 60_000, stop.getTriggerAtMs() - System.currentTimeMillis(), 5_000);

        // The receiver is called directly with the alarm's saved intent instead of waiting for the
        // alarm to fire.
        new StopTestBroadcastReceiver().onReceive(app, shadowOf(stop.operation).getSavedIntent());
        idle();
        assertEquals(4, SharedPreferencesHelper.getInt(app, C.T, "SP_TEST_STATUS1"));
        assertEquals("Timpul alocat testului a expirat",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(test.findViewById(ANSWERS[0]).isEnabled());
        // Ten more minutes pass without any answer being stored, so stopping the test also ends
        // its question timers.
        clock.advanceTimeBy(10, TimeUnit.MINUTES);
        assertEquals(List.of(), select("SELECT idRaspuns FROM tests_answers"));
    }

    @Test
    public void startingMoreThan15SecondsLateDisqualifies() {
        Intent start = start("1");
        // The timestamp is in seconds, set 16 seconds back, one past the 15 allowed. It is written
        // before TestActivity is built so that the activity sees it when created.
        SharedPreferencesHelper.putLong(app, C.T, "SP_RECEIVED_TEST_NOTIFICATION_TIMESTAMP",
                System.currentTimeMillis() / 1000 - 16);
        TestActivity test = Robolectric.buildActivity(TestActivity.class, start).setup().get();
        assertEquals("Ai pornit testul prea tarziu!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(3, SharedPreferencesHelper.getInt(app, C.T, "SP_TEST_STATUS1"));
        // Behind the dialog, which Back closes, there is no question to answer.
        assertFalse(test.findViewById(ANSWERS[0]).isEnabled());
    }

    @Test
    public void theLastQuestionRunningOutInTheBackgroundFinishesTheTest() {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class, start("1")).setup();
        TestActivity test = controller.get();
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        // Answers the first two questions with slot 0, right or wrong, since only the number of
        // stored answers is checked.
        for (int i = 0; i < 2; i++) {
            test.findViewById(ANSWERS[0]).performClick();
            test.findViewById(CHECKS[0]).performClick();
            clock.triggerActions();
        }
        // The server holds three questions here, so the question now shown is the last one.
        long seconds = (Long) shownQuestion(test).get(col("tests_questions", "timpRaspuns_sec"));
        // Pause and stop put the activity in the background. The clock then runs five seconds past
        // the question's limit before the activity comes back.
        controller.pause().stop();
        clock.advanceTimeBy(seconds + 5, TimeUnit.SECONDS);
        controller.start().resume();
        assertEquals(4, SharedPreferencesHelper.getInt(app, C.T, "SP_TEST_STATUS1"));
        assertEquals("Test finalizat cu succes",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Three answers are stored: the two given and the one that timed out.
        assertEquals(3, select("SELECT idRaspuns FROM tests_answers WHERE idInstance = 1").size());
    }

    @Test
    public void aStartTheServerRefusesOrNeverAnswersSaysWhy() {
        // A second test instance is added that the server's class check refuses, and the app is
        // expected to show the server's message as a toast.
        server.rows("tests_instances").add(new ArrayList<>(List.of(2L, 1L, 2L, "2025-03-10 11:00:00",
                "2025-03-10 11:15:00")));
        askFor("2");
        String message = "Testul nu exista sau nu este programat pentru clasa elevului";
        waitFor("the server's message", () -> message.equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped, the start fails with a connection error and no activity is
        // started.
        server.stop();
        askFor("1");
        waitFor("the connection error", () -> "Probleme la conexiune".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Types the test id into the menu's start dialog and presses OK. */
    private DialogStartTest askFor(String id) {
        // Opens the start dialog from the options menu. The latest dialog is taken to be that one,
        // so no other dialog may open in between.
        shadowOf(main).clickMenuItem(R.id.action_start_test);
        DialogStartTest dialog = (DialogStartTest) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.test_id_et)).setText(id);
        dialog.findViewById(R.id.d_info_ok_btn).performClick();
        return dialog;
    }

    /** Starts the test through the dialog and gives the intent with which MainActivity opens TestActivity. */
    private Intent start(String id) {
        askFor(id);
        // peek leaves the intent in place while waiting, so getNextStartedActivity can still take
        // it. MainActivity opens TestActivity only after the server answers, hence the wait.
        waitFor("TestActivity to open", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<Object> shownQuestion(TestActivity test) {
        // Matches the displayed text against the intrebare column of the server's questions. The
        // first row with equal text wins, so question texts must differ.
        String text = ((TextView) test.findViewById(R.id.a_test_question_tv)).getText().toString();
        for (List<Object> question : server.rows("tests_questions")) {
            if (text.equals(question.get(col("tests_questions", "intrebare")))) {
                return question;
            }
        }
        throw new AssertionError("not a question: " + text);
    }

    /** The button slot (0-3) that shows the answer numbered answer (1-4). */
    private static int slotOf(TestActivity test, long answer) {
        for (int slot = 0; slot < ANSWERS.length; slot++) {
            // Each answer button's tag must hold its answer number as an Integer; a tag of any
            // other type fails the cast.
            if ((int) test.findViewById(ANSWERS[slot]).getTag() == answer) {
                return slot;
            }
        }
        throw new AssertionError("no button for answer " + answer);
    }
}
