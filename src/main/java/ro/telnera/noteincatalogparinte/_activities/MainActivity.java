/*
 * Main screen of the parent app, which shows the selected child's catalog in tabs and keeps it in
 * step with the server. onCreate sends the user to the child-list screen when no profile can be
 * used, schedules the periodic alarms, builds the tab pager and queues sync work on
 * ServerServiceWorker. The sync results come back as EventBus events handled on the main thread.
 * On success the handler rebuilds the pager and menu and stops the sync-icon animation. The
 * activity registers on the bus only between onStart and onStop. The menu field is the shared
 * state that the sync-icon methods and the menu refresh rely on. The other menu actions open pages
 * whose links are built from the selected user's tokens.
 */
package ro.telnera.noteincatalogparinte._activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.telnera.noteincatalogparinte.MyApplication;
import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte._dialogs.DialogProfile;
import ro.telnera.noteincatalogparinte._dialogs.DialogStartTest;
import ro.telnera.noteincatalogparinte._dialogs.UpdateLicenseDialog;
import ro.telnera.noteincatalogparinte._workers.ServerServiceWorker;
import ro.telnera.noteincatalogparinte.adapters.AdapterPager;
import ro.telnera.noteincatalogparinte.helpers.AlarmHelper;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.misc.Functions;
import ro.telnera.noteincatalogparinte.pojo.LoggedinUser;
import ro.telnera.noteincatalogparinte.pojo.events.ActionStartTest;
import ro.telnera.noteincatalogparinte.pojo.events.ActionStartTestError;
import ro.telnera.noteincatalogparinte.pojo.events.EventAppMovedToForeground;
import ro.telnera.noteincatalogparinte.pojo.events.EventInstitutionIsDisabled;
import ro.telnera.noteincatalogparinte.pojo.events.EventInstitutionIsEnabled;
import ro.telnera.noteincatalogparinte.pojo.events.EventLicenseDialogHide;
import ro.telnera.noteincatalogparinte.pojo.events.EventLicenseDialogShow;
import ro.telnera.noteincatalogparinte.pojo.events.EventLoggedOutUser;

public class MainActivity extends BaseActivity {

    // Class Properties
    public static int currentSemester = 1;

    // Android Activity Properties
    private Menu menu;
    /**
     * Replaced on every initPagerAdapter call, so it always points at the pager that backs the
     * current adapter.
     */
    private ViewPager mViewPager;
    private AdapterPager mSectionsPagerAdapter;
    /**
     * Kept as a field so that a toast event from the sync flow can close the profile dialog if it
     * is still showing.
     */
    private DialogProfile dialogProfile;
    /**
     * Held so repeated "disabled" signals reuse one dialog instead of stacking several, and so the
     * "enabled" event can dismiss it.
     */
    private AlertDialog institutionDisabledDialog;
    private UpdateLicenseDialog updateLicenseDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id goes to the base class overload rather than to setContentView here; the
        // findViewById calls below depend on that content being in place.
        super.onCreate(R.layout.activity_main, savedInstanceState);

        // The static semester is read once here and read again after every successful database
        // sync.
        MainActivity.currentSemester = Functions.getCurrentSemester();

        // Refresh the device notification token on the server
        HashMap<String, String> params = new HashMap<>();
        // Token refresh sends an empty parameter map and an empty table list; it is queued on
        // every creation of this activity.
        ServerServiceWorker.enqueueWork(this, C.ACTION_REFRESH_NOTIFICATION_TOKEN, params, new String[]{});

        // if there are no users registered then go to Add users activity
        // if there is more than 1 registered user then show Add activity and make the user select a profile
        List<LoggedinUser> loggedinUsers = SharedPreferencesHelper.getUsersFromSP(this);
        // With no stored profiles, or with several profiles and none chosen, control moves to the
        // child list. finish() does not return from onCreate, so the setup below still runs for
        // this instance.
        if (loggedinUsers.size() == 0) { // We don't have any registered users, go to add users activity
            startActivity(new Intent(this, ListChildrensActivity.class));
            finish();
        } else if (loggedinUsers.size() > 1 && getSelectedUser() == null) {
            startActivity(new Intent(this, ListChildrensActivity.class));
            finish();
        }


        // Start the periodic alarms (database fetch and institution status check)
        AlarmHelper alarmHelper = new AlarmHelper(this);
        // Both alarms are scheduled again on every onCreate, which leaves AlarmHelper to handle an
        // alarm that is already set.
        alarmHelper.setGetDBAlarm();
        alarmHelper.setVerifyIsEnabledAlarm();

        // Custom Toolbar
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        try {
            // The catch covers a missing selected user or action bar; the title simply keeps its
            // default in that case.
            getSupportActionBar().setTitle(getSelectedUser().getStudentName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Create the adapter that will return a fragment for each of the primary sections
        // of the activity.
        initPagerAdapter();

        // if the activity was started with an action extra, refresh the related tables
        if (getIntent().getExtras() != null) {
            // The short action codes choose which server tables to refresh. For example "ac" gives
            // the two conduct tables, and "start_test" gives the three test tables. Any other code
            // leaves tables as null, and that value is passed on as it is.
            String action = getIntent().getExtras().getString("action");
            String[] tables = null;
            if (action != null) {
                if (action.equals("an")) {
                    tables = new String[]{"catalognote"};
                } else if (action.equals("aa")) {
                    tables = new String[]{"catalogabsent"};
                } else if (action.equals("am")) {
                    tables = new String[]{"message"};
                } else if (action.equals("ac")) {
                    tables = new String[]{"catalogconduita", "a_d_conduita"};
                } else if (action.equals("at")) {
                    tables = new String[]{"catalogthesis"};
                } else if (action.equals("start_test")) {
                    tables = new String[]{"tests_instances", "tests_questions", "tests_list"};
                }

                // Offline, the targeted refresh is skipped without a message; the first-sync
                // branch below is the one that shows the no-connection toast.
                if (Functions.isOnline(this)) {
                    showProgressDialog("Se preiau datele");
                    ServerServiceWorker.enqueueWork(this, C.ACTION_GETDATABASE, new HashMap<>(), tables);
                }
            }

        }

        // Get the entire database from the server
        if (getSelectedUser() != null) {
            // The flag is stored per student because the key ends with the id: student 42 reads
            // "SP_DB_FIRST_SYNC_COMPLETED42". Switching to another child therefore starts a new
            // full sync.
            boolean firstSyncCompleted = SharedPreferencesHelper.getBoolean(this, C.T,
                    "SP_DB_FIRST_SYNC_COMPLETED" + getSelectedUser().getIdStudent());
            if (!firstSyncCompleted) {
                if (!Functions.isOnline(this)) {
                    Functions.t(this, getString(R.string.toast_no_internet_connection));
                } else {
                    showProgressDialog("Se preiau datele");
                    ServerServiceWorker.enqueueWork(this, C.ACTION_GETDATABASE, new HashMap<>(), new String[]{});
                }
            } else {
                // if just logged in - refresh database to get most recent info
                if (getIntent().hasExtra("EXTRA_JUST_LOGGED_IN") && getIntent().getBooleanExtra("EXTRA_JUST_LOGGED_IN", false)) {
                    showProgressDialog("Se preiau datele");
                    ServerServiceWorker.enqueueWork(this, C.ACTION_GETDATABASE, new HashMap<>(), new String[]{});
                }
            }
        }
        // check if Start Test action has extras
        if (getIntent().hasExtra("action") && getIntent().getStringExtra("action").equals("start_test")) {
            if (getIntent().hasExtra("idinstance")) { // run a particular instance
                int idInstance = getIntent().getIntExtra("idinstance", 0);
                // doStartTest reads mViewPager, so it must run after initPagerAdapter; moving this
                // block above the pager setup would fail.
                doStartTest(idInstance);
            }
        }

        // Called after the UI setup; Functions decides how the platform security provider is
        // refreshed.
        Functions.updateAndroidSecurityProvider(this);

        // check if notification permission was granted, and if not request it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only Android 13 and later need the runtime notification permission. The rationale
            // appears once: the flag is saved only when "Continua" is tapped. The dialog has no
            // other button, and the request uses code 1.
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // check if we hadn't already asked for permissions
                if (!SharedPreferencesHelper.getBoolean(this, C.T, "ASKED_FOR_NOTIFICATION_PERMISSION")) {
                    // show rationale
                    new AlertDialog.Builder(this)
                            .setMessage("Aplicatia ScoalaOnline are nevoie de permisiuni pentru notificari ca sa primiti informari " +
                                    "in timp real atunci cand note, absente, sau alte elemente sunt adaugate in catalogul copilului " +
                                    "dumneavostra.")
                            .setPositiveButton("Continua", (dialog, which) -> {
                                SharedPreferencesHelper.putBoolean(this, C.T, "ASKED_FOR_NOTIFICATION_PERMISSION", true);
                                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Builds a new pager adapter from the current account state. It runs in onCreate and again
     * after every database sync, so the set of tabs follows changes to the user's state.
     */
    private void initPagerAdapter() {
        // The selected user's account state, or 0 when no user is selected.
        int currentUserStareCont = getSelectedUser() != null ? getSelectedUser().getStareCont() : 0;
        mSectionsPagerAdapter = new AdapterPager(getSupportFragmentManager(), this, currentUserStareCont);
        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        // Keeps two pages on each side of the visible one alive, so switching among neighbouring
        // tabs does not recreate their fragments.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);

        // The tab titles and the number of tabs come from the adapter attached just above.
        tabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    protected void onResume() {
        // A stored 0 means the institution is disabled and any other value means enabled; the
        // blocking dialog is raised before super.onResume runs.
        boolean institutionIsEnabled = SharedPreferencesHelper.getInt(this, C.T,
                "SP_IS_ENABLED") == 0 ? false : true;
        if (!institutionIsEnabled) {
            showInstDisabledDialog();
        }
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // This reference lets animateSyncIcon and completeAnimateSyncIcon find the sync item; both
        // do nothing until the menu has been created.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing and re-inflating resets every item to its XML visibility, so the chart rule
        // below starts from a known state each time.
        menu.clear();
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);

        int currentUserStareCont = (getSelectedUser() != null) ? getSelectedUser().getStareCont() : 0;
        // Only account states 1 and 5 keep the chart item; any other value hides it. State 3, or 0
        // when no user is selected, hides the chart.
        switch (currentUserStareCont) {
            case 1:
            case 5:
                break;
            default:
                menu.findItem(R.id.action_chart).setVisible(false);
                break;
        }

        super.onPrepareOptionsMenu(menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Selecting settings consumes the click and opens nothing.
            return true;
        }

        switch (id){
            case R.id.action_addchildren:
                startActivity(new Intent(this, ListChildrensActivity.class));
                finish();
                break;
            case R.id.action_syncdb: // fall-through
            case R.id.action_syncdb_icon:
                // Timestamp-based throttle for manual sync. A click counts only if more than
                // C.TIMEOUT_FLOOD_BTN_CLICK_PREVENTION ms have passed since the last accepted one,
                // or if the stored value is -1. The new time is saved before the work is queued,
                // and clicks inside the window are still consumed without syncing.
                long floodPrevention = SharedPreferencesHelper.getLong(this, C.T, "flood_prevention");
                long elapsedMillis = System.currentTimeMillis() - floodPrevention;
                if (elapsedMillis > C.TIMEOUT_FLOOD_BTN_CLICK_PREVENTION || floodPrevention == -1) {
                    SharedPreferencesHelper.putLong(this, C.T, "flood_prevention",
                            System.currentTimeMillis());
                    animateSyncIcon();
                    ServerServiceWorker.enqueueWork(this, C.ACTION_GETDATABASE, new HashMap<>(), new String[]{});
                }
                return true;
            case R.id.action_chart:
                // Get student catalogid
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                // The catalog and class ids come from the local students table, so the chart link
                // can only be built after that row has been synced.
                String sql = "SELECT * FROM students WHERE idstudents = '" + getSelectedUser().getIdStudent() + "'";
                Cursor curs = MyApplication.myDb.select(sql);
                String catalogID, classID;
                if (curs.moveToNext()) {
                    catalogID = curs.getString(curs.getColumnIndex("catalogID"));
                    classID = curs.getString(curs.getColumnIndex("classID"));
                    // A LinkedHashMap keeps these pairs in insertion order. That order fixes the
                    // query string, and the signature hash is computed over that exact string.
                    map.put("c", "grafic_evolutie_note");
                    map.put("iid", catalogID);
                    map.put("se_cls", classID);
                    map.put("idstudent", String.valueOf(getSelectedUser().getIdStudent()));
                    String url = null;
                    try {
                        url = generateReportLink(map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
                curs.close();
                break;
            case R.id.action_profile:
                dialogProfile = new DialogProfile(this, getSelectedUser().getIdStudent());
                dialogProfile.show();
                break;
            case R.id.action_start_test:
                DialogStartTest dialogStartTest = new DialogStartTest(this);
                dialogStartTest.show();
                return true;
            case R.id.action_orar:
                doShowOrar();
                return true;
            case R.id.action_biblioteca:
                doShowBiblioteca();
                return true;
            case R.id.action_teme:
                doShowTeme();
                return true;
        }
        if (id == R.id.action_asistentul_nic)  {
            doShowNicAssistant();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Joins the pairs as key=value& in iteration order and hashes the secret followed by that
     * query with SHA-256. The iterator removes each entry, so the caller's map is empty
     * afterwards. For example {c=x, iid=5} gives the query "c=x&iid=5&", and the link then ends
     * "c=x&iid=5&&h=" followed by the hash.
     */
    private String generateReportLink(LinkedHashMap<String ,String> map) {
        String secret_key = "REPORT_SECRET_PLACEHOLDER";
        StringBuilder str = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> pair = iterator.next();
            str.append(pair.getKey()).append("=").append(pair.getValue()).append("&");
            iterator.remove(); // empties the map while building the query
        }
        // the link is signed with a hash of the secret and the query
        String token = secret_key + str.toString();
        String h = Functions.sha256(token);
        return "https://school-portal.example/z_dorep.php?" + str + "&h=" + h;
    }

    /**
     * A logout from anywhere in the app sends this screen back to the child list and closes it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventLoggedoutUser(EventLoggedOutUser eventLoggedOutUser) {
        startActivity(new Intent(this, ListChildrensActivity.class));
        finish();
    }



    /**
     * Generic result channel from the sync worker, carried as a Bundle with C.KEY_ACTION.
     * ACTION_TOAST either finishes the activity or shows ACTION_EXTRA and closes the profile
     * dialog. ACTION_DATABASE_SYNCED refreshes everything that depends on the new data.
     * ACTION_ERROR stops the animation and the progress dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMultipleActions(Bundle data){
        if (data.containsKey(C.KEY_ACTION)) {
            String action = data.getString(C.KEY_ACTION);
            if (action.equals("ACTION_TOAST")) {
                if (data.containsKey("ACTION_FINISH")) {
                    finish();
                } else if (data.containsKey("ACTION_EXTRA")) {
                    Functions.t(this, data.getString("ACTION_EXTRA"));
                    if (dialogProfile != null && dialogProfile.isShowing())
                        dialogProfile.dismiss();
                }
            } else if (action.equals("ACTION_DATABASE_SYNCED")) {
                // update current semester value
                MainActivity.currentSemester = Functions.getCurrentSemester();
                // refresh the LoggedInUser in superclass
                super.fetchSelectedUserFromSP();
                // The icon animation and the progress dialog are stopped before the UI is rebuilt,
                // so a failure further down cannot leave them running.
                completeAnimateSyncIcon();
                hideProgressDialog();

                // update the options menu
                if (menu != null)
                    onPrepareOptionsMenu(menu);

                // Create the adapter that will return a fragment for each of the primary sections
                // of the activity.
                initPagerAdapter();
                // Re-reads the selected user from its stored JSON so the title shows the synced
                // name. An empty string skips the parse, and any exception leaves the current user
                // and title unchanged.
                try {
                    String currentSelectedUserJson = SharedPreferencesHelper.getString(this, C.T, "SP_CURRENT_SELECTED_USER");
                    if (currentSelectedUserJson.length() > 0) {
                        LoggedinUser selectedUser = new Gson().fromJson(currentSelectedUserJson, LoggedinUser.class);
                        setSelectedUser(selectedUser);
                    }
                    getSupportActionBar().setTitle(getSelectedUser().getStudentName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals("ACTION_ERROR")) {
                // This branch also clears the spinner and the progress dialog, so a failed sync
                // does not leave the UI waiting.
                completeAnimateSyncIcon();
                Functions.t(this, "There was a problem synchronizing");
                hideProgressDialog();
            }
        }
    }

    private void showInstDisabledDialog() {
        // A new dialog is built only when none is showing. It cannot be cancelled and has no
        // buttons, so only the "institution enabled" event closes it.
        if (institutionDisabledDialog == null || !institutionDisabledDialog.isShowing()) {
            AlertDialog.Builder builder;
            // From Lollipop on, the platform Material alert theme is applied; older devices get
            // the default dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            institutionDisabledDialog =  builder.setTitle("Atentie")
                    .setMessage("Contul institutiei de invatamant de care apartineti a fost dezactivat pentru neplata")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
        }
    }

    private void doStartTest(int idInstance) {
        // switch to the third tab if present
        if (mViewPager.getAdapter().getCount() > 2) {
            mViewPager.setCurrentItem(2);
        }

        // open the test activity
        Intent intent = new Intent(MainActivity.this, TestActivity.class);
        // TestActivity receives both the test instance id and the selected student's id.
        intent.putExtra("EXTRA_TEST_INSTANCE_ID", idInstance);
        intent.putExtra("EXTRA_ID", getSelectedUser().getIdStudent());
        startActivity(intent);
    }

    /**
     * Builds the timetable link from the user's catalog path, auth token and the fixed account
     * type. The encryption key is added only when it is not empty, and the page opens in an
     * external browser.
     */
    private void doShowOrar() {
        // build the timetable link (need to add encryption key - if present)
        String url = "https://school-portal.example/" + getSelectedUser().getCatalogURLParam() + "/orar.php";
        url += "?auth_token=" + getSelectedUser().getAuthToken() + "&account_type=elev";
        if (getSelectedUser().getEncryptionKey().length() > 0) {
            url += "&encryption_key=" + getSelectedUser().getEncryptionKey();
        }

        // open link in browser
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Same link pattern as the timetable, with a different page name; it also opens outside the
     * app.
     */
    private void doShowBiblioteca() {
        // build the library link (need to add encryption key - if present)
        String url = "https://school-portal.example/" + getSelectedUser().getCatalogURLParam() + "/biblioteca.php";
        url += "?auth_token=" + getSelectedUser().getAuthToken() + "&account_type=elev";
        if (getSelectedUser().getEncryptionKey().length() > 0) {
            url += "&encryption_key=" + getSelectedUser().getEncryptionKey();
        }

        // open link in browser
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Same link pattern, but the page opens in WebviewActivity inside the app rather than in a
     * browser.
     */
    private void doShowTeme() {
        // build the homework link (need to add encryption key - if present)
        String url = "https://school-portal.example/" + getSelectedUser().getCatalogURLParam() + "/teme.php";
        url += "?auth_token=" + getSelectedUser().getAuthToken() + "&account_type=elev";
        if (getSelectedUser().getEncryptionKey().length() > 0) {
            url += "&encryption_key=" + getSelectedUser().getEncryptionKey();
        }

        // open link in the in-app webview
        Intent intent = new Intent(MainActivity.this, WebviewActivity.class);
        intent.putExtra("EXTRA_URL", url);
        startActivity(intent);
    }

    /**
     * The assistant link carries the assistant token and the user name in place of the auth token,
     * and opens in the in-app webview.
     */
    private void doShowNicAssistant() {
        // build the assistant link
        String url = "https://assistant.school-portal.example/?" +
                "t=" + getSelectedUser().getAssistantToken() +
                "&u=" + getSelectedUser().getNumeUtilizator() +
                "&account_type=elev";

        // open link in the in-app webview
        Intent intent = new Intent(MainActivity.this, WebviewActivity.class);
        intent.putExtra("EXTRA_URL", url);
        startActivity(intent);
    }

    /*
     * Events section
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventInstitutionDisabled(EventInstitutionIsDisabled event) {
        // Raised by the periodic institution check; the guard in showInstDisabledDialog keeps
        // repeated events from stacking dialogs.
        showInstDisabledDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventInstitutionEnabled(EventInstitutionIsEnabled event) {
        if (institutionDisabledDialog != null && institutionDisabledDialog.isShowing()) {
            institutionDisabledDialog.dismiss();
            // Setting the field to null after dismissing means the next "disabled" event builds a
            // fresh dialog.
            institutionDisabledDialog = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventStartTestSuccess(ActionStartTest event) {
        // The test opens first, and then two values are stored: the receipt time in seconds (ms
        // divided by 1000) and status 1 under a key that includes the instance id.
        doStartTest(event.getIdInstance());
        SharedPreferencesHelper.putLong(this, C.T, "SP_RECEIVED_TEST_NOTIFICATION_TIMESTAMP", (System.currentTimeMillis() / 1000L));
        SharedPreferencesHelper.putInt(this, C.T, "SP_TEST_STATUS" + event.getIdInstance(), 1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventStartTestError(ActionStartTestError event) {
        // The server's error text is shown as a toast, and no tab or activity change follows.
        Functions.t(this, event.getMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void hideUpdateLicenseDialog(EventLicenseDialogHide event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showUpdateLicenseDialog(EventLicenseDialogShow event) {
    }

    /*
     * EventBus Section
     */
    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to the visible lifetime, so every subscriber method here runs only
        // between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering in onStop stops events reaching a hidden activity, and the next onStart
        // can register again without a duplicate.
        EventBus.getDefault().unregister(this);

    }

    /* Sync icon and animation */
    public void animateSyncIcon() {
        // Shows the sync item and gives it an ImageView that rotates without end. The spin
        // continues until completeAnimateSyncIcon removes the view; while the menu is null nothing
        // happens.
        if (menu != null) {
            MenuItem menuitem = menu.findItem(R.id.action_syncdb_icon);
            menuitem.setVisible(true);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            ImageView iv = (ImageView) inflater.inflate(R.layout.layout_refreshicon, null);

            Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
            rotation.setRepeatCount(Animation.INFINITE);
            iv.startAnimation(rotation);
            if (menuitem != null)
                menuitem.setActionView(iv);
        }
    }

    /**
     * Stops the rotation, detaches the custom view and hides the item. With no action view
     * attached it does nothing, so extra calls do no harm.
     */
    public void completeAnimateSyncIcon() {
        if (menu != null) {
            MenuItem refreshItem = menu.findItem(R.id.action_syncdb_icon);
            if (refreshItem != null && refreshItem.getActionView() != null) {
                refreshItem.getActionView().clearAnimation();
                refreshItem.setActionView(null);
                refreshItem.setVisible(false);
            }
        }
    }

    /**
     * Returning to the foreground triggers a sync only if the catalog's interval has passed since
     * the last one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoveToForeground(EventAppMovedToForeground event) {
        /* Auto resync */
        triggerAutoSync();
    }

    /**
     * Reads the catalog's sync interval in seconds, using 30 when no row is found, and compares it
     * with the time since the last stored sync. With a 30 s interval, a sync 20 s ago returns
     * false, while one 45 s ago starts the spinner, queues a full sync and returns true.
     */
    private boolean triggerAutoSync() {
        // Get the registered SYNC seconds interval
        String sqlSecSync = "SELECT SecSyncPE FROM catalogs WHERE idCatalogs = '" +
                getSelectedUser().getIdCatalog() + "'";
        Cursor cursorS = MyApplication.myDb.select(sqlSecSync);
        int secSync = 30;
        if (cursorS.moveToNext()) {
            secSync = cursorS.getInt(cursorS.getColumnIndex("SecSyncPE"));
        }
        cursorS.close();
        // Last successful sync
        Date lastSyncDate = Functions.parseDateTime(SharedPreferencesHelper.getString(this, C.T,
                "SP_LAST_SERVER_TABLET_SYNC"));

        long diff = System.currentTimeMillis() - lastSyncDate.getTime();
        // Milliseconds are divided by 1000 and cast to int, so fractions of a second are dropped
        // before the comparison.
        int diffInSeconds = (int) (diff / 1000);

        if (diffInSeconds < secSync) {
            return false;
        }

        // last sync was more than #seconds ago - resync
        animateSyncIcon();
        ServerServiceWorker.enqueueWork(this, C.ACTION_GETDATABASE, new HashMap<String, String>(), new String[]{});
        return true;
    }
}
