/*
 * Shows the child accounts stored in shared preferences and lets the user add, delete or open one,
 * or start a database sync. populateChildrens rebuilds the RecyclerView adapter from
 * SharedPreferencesHelper.getUsersFromSP. It runs at creation and whenever an EventBus Bundle asks
 * for it. Tapping a row or adding a child opens MainActivity and finishes this screen. The options
 * menu holds a sync button that enqueues ServerServiceWorker work, and a last-sync time read from
 * SP_LAST_SERVER_TABLET_SYNC. Events arrive only between onStart and onStop. Both Bundle
 * subscribers receive every posted Bundle, so one sync result is handled in two places.
 */
package ro.telnera.noteincatalogparinte._activities;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.telnera.noteincatalogparinte.MyApplication;
import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte._dialogs.DialogAddStudentChooseInstitution;
import ro.telnera.noteincatalogparinte._dialogs.DisclamerDialog;
import ro.telnera.noteincatalogparinte._dialogs.UpdateLicenseDialog;
import ro.telnera.noteincatalogparinte._workers.ServerServiceWorker;
import ro.telnera.noteincatalogparinte.adapters.AdapterListLoggedInUsers;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.misc.Functions;
import ro.telnera.noteincatalogparinte.pojo.LoggedinUser;
import ro.telnera.noteincatalogparinte.pojo.events.EventChildAdded;

public class ListChildrensActivity extends BaseActivity implements View.OnClickListener {
    private FloatingActionButton fabBtn;
    private RecyclerView childrenRv;
    private Menu menu;
    private UpdateLicenseDialog updateLicenseDialog;
    TextView emptyTextView;

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        // This goes to AppCompatActivity's onCreate(Bundle), not BaseActivity's three-argument
        // one, so no selected-user check or redirect runs here. That matters because BaseActivity
        // redirects to this screen when it finds no user.
        super.onCreate(savedInstanceBundle);

        setContentView(R.layout.activity_listchildrens);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.adauga_copil));
        setSupportActionBar(toolbar);

        fabBtn = findViewById(R.id.fab);
        fabBtn.setOnClickListener(this);

        childrenRv = findViewById(R.id.a_listchildren_rv);
        emptyTextView = findViewById(R.id.empty);
        childrenRv.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(childrenRv.getContext(), DividerItemDecoration.VERTICAL);
        childrenRv.addItemDecoration(dividerItemDecoration);

        populateChildrens();

        String notifyPasswordChanged = SharedPreferencesHelper.getString(this, C.T, "SP_NOTIFY_PASSWORD_CHANGED2");
        // One-shot notice: the stored name is shown once and then blanked, so the message does not
        // repeat on the next launch.
        if (notifyPasswordChanged.isEmpty() == false) {
            Functions.t(this, "Elevul " + notifyPasswordChanged + " a fost sters din aplicatie pentru ca a fost schimbata parola contului. Pentru a vizualiza in continuare informatiile acestui elev redefiniti contul cu noile date de acces.");
            SharedPreferencesHelper.putString(this, C.T, "SP_NOTIFY_PASSWORD_CHANGED2", "");
        }

        if (getIntent().hasExtra("EXTRA_NUME_UTILIZATOR")) {
            // Skips creating a second license dialog while one is already showing.
            if (updateLicenseDialog == null || updateLicenseDialog.isShowing() == false) {
                updateLicenseDialog = new UpdateLicenseDialog(this, getIntent().getStringExtra("EXTRA_NUME_UTILIZATOR"));
                updateLicenseDialog.show();
            }
        }

        //if empty show the add children dialog
        if (childrenRv.getAdapter() != null && childrenRv.getAdapter().getItemCount() == 0) {
            // performClick routes through onClick and opens the add-student dialog. When
            // getUsersFromSP returned null, no adapter is set and the dialog is not opened.
            fabBtn.performClick();
        }

        Functions.updateAndroidSecurityProvider(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_list_children, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clears and re-inflates on every call, so repeated calls (including the manual ones from
        // the event handlers) do not stack duplicate items. The menu is kept for the sync-icon
        // methods.
        menu.clear();
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_list_children, menu);

        String lastDbSyncDateString = SharedPreferencesHelper.getString(this, C.T, "SP_LAST_SERVER_TABLET_SYNC");
        Date lastDbSyncDate = null;
        // A missing or malformed value leaves lastDbSyncDate null and the title as inflated.
        try {
            lastDbSyncDate = MyApplication.sdfDateTime.parse(lastDbSyncDateString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (lastDbSyncDate != null) {
            Calendar calendarLastDbSyncDate = Calendar.getInstance();
            calendarLastDbSyncDate.setTime(lastDbSyncDate);
            String dateText = "";
            // Hour 0 picks dateFormatNoHour whatever the day, so a stamp at 00:30 today takes that
            // branch. Any other hour today uses dateFormatNoDate, and an earlier day uses
            // dateFormat.
            if (calendarLastDbSyncDate.get(Calendar.HOUR_OF_DAY) == 0) {
                dateText = MyApplication.dateFormatNoHour.format(lastDbSyncDate);
            } else //check if it's today we just show the hour
                if (android.text.format.DateUtils.isToday(lastDbSyncDate.getTime())) {
                    dateText = MyApplication.dateFormatNoDate.format(lastDbSyncDate);
                } else {
                    dateText = MyApplication.dateFormat.format(lastDbSyncDate);
                }
            MenuItem menuItemDate = menu.findItem(R.id.action_last_sync_date);
            if (menuItemDate != null)
                menuItemDate.setTitle(dateText);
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

        if (id == R.id.action_syncdb_icon) {
            long lastTimeClick = SharedPreferencesHelper.getLong(this, C.T, "flood_prevention");
            // Flood guard: a tap is accepted when more than C.TIMEOUT_FLOOD_BTN_CLICK_PREVENTION
            // ms have passed since the last accepted tap, or when the stored value is -1, which is
            // treated as never clicked. Rejected taps do not update the timestamp, so they do not
            // extend the wait, and they still return true.
            if ((System.currentTimeMillis() - lastTimeClick > C.TIMEOUT_FLOOD_BTN_CLICK_PREVENTION) || lastTimeClick == -1) {
                SharedPreferencesHelper.putLong(this, C.T, "flood_prevention", System.currentTimeMillis());
                animateSyncIcon();
                ServerServiceWorker.enqueueWork(this, C.ACTION_GETDATABASE, new HashMap<>(), new String[0]);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sticky, so the latest sticky Bundle is delivered again on each register in onStart. It is
     * removed only after ACTION_FINISH or ACTION_ERROR, so other sticky toasts can show again when
     * the user returns to this screen.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventShowToast(Bundle bundle) {
        if (bundle.containsKey(C.KEY_ACTION)) {
            String action = bundle.getString(C.KEY_ACTION);
            if (action.equals("ACTION_TOAST")) {
                if (bundle.containsKey("ACTION_EXTRA")) {
                    Functions.tWithDuration(this, bundle.getString("ACTION_EXTRA"), 6000);
                    if (bundle.containsKey("ACTION_FINISH")) {
                        populateChildrens();
                        EventBus.getDefault().removeStickyEvent(bundle);
                    }
                }
                if (bundle.containsKey("ACTION_REPOPULATE_LIST")) {
                    populateChildrens();
                }
            } else if (action.equals("ACTION_DATABASE_SYNCED")) {
                // Reloads the list. The icon, progress dialog and selected user for the same event
                // are handled in onEventMultipleActions.
                populateChildrens();
                if (menu != null)
                    onPrepareOptionsMenu(menu);
            } else if (action.equals("ACTION_ERROR")) {
                Functions.t(this, "There was a problem synchronizing");
                EventBus.getDefault().removeStickyEvent(bundle);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventChildAdded(EventChildAdded eventChildAdded) {
        //automatically go to maintabactivity
        navigateToMainActivity(eventChildAdded.getLoggedinUser(), true);
        // Finishing stops Back from returning to the list after the new child opens.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means events posted while stopped are
        // missed unless they are sticky.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.fab)
            //add children
            new DialogAddStudentChooseInstitution(this).show();
    }

    /**
     * A fresh adapter and click subscription are made on each call. A null list leaves the current
     * adapter in place.
     */
    public void populateChildrens() {
        List<LoggedinUser> listChildrens = SharedPreferencesHelper.getUsersFromSP(this);
        if (listChildrens != null) {
            //create the adapter with the new Array List that contain loggedinuser children
            AdapterListLoggedInUsers adapterListLoggedInUsers = new AdapterListLoggedInUsers(listChildrens, this);
            childrenRv.setAdapter(adapterListLoggedInUsers);
            //setup the click listener
            adapterListLoggedInUsers.getPositionClicks().subscribe(loggedinUser -> {
                        navigateToMainActivity(loggedinUser, false);
                        // justLoggedIn is false here, while onEventChildAdded passes true.
                        finish();
                    }
            );
            //show empty if no rows
            if (listChildrens.size() == 0) {
                emptyTextView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the empty label's layout space.
                emptyTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the children RecyclerView gets the menu_children entries.
        if (v.getId() == R.id.a_listchildren_rv) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_children, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // 3 is the delete entry of the children context menu
        if (item.getItemId() == 3) {
            // The menu item's group id is read as the adapter position of the long-pressed row.
            // The delete itself is left to DisclamerDialog, given ACTION_DELETE and the student
            // id.
            LoggedinUser loggedinUser = ((AdapterListLoggedInUsers) childrenRv.getAdapter()).getItemAtPosition(item.getGroupId());
            new DisclamerDialog(this, "ACTION_DELETE", loggedinUser.getIdStudent()).show();
        }
        // Returns true for every item, so no context item falls through to the superclass.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMultipleActions(Bundle bundle) {
        if (bundle.containsKey(C.KEY_ACTION)) {
            String action = bundle.getString(C.KEY_ACTION);
            if (action.equals("ACTION_DATABASE_SYNCED")) {
                //refresh the selected user from SP as it might have changed while synchronizing
                fetchSelectedUserFromSP();
                // Stops the spin started by animateSyncIcon. The prepare call then re-inflates the
                // menu, so the item returns to its inflated state with the new sync time.
                completeAnimateSyncIcon();
                hideProgressDialog();
                if (menu != null)
                    onPrepareOptionsMenu(menu);
            } else if (action.equals("ACTION_ERROR")) {
                Functions.t(this, "There was a problem synchronizing");
                hideProgressDialog();
            }
        }
    }

    public void animateSyncIcon() {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.action_syncdb_icon);
            item.setVisible(true);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null root gives a standalone ImageView that replaces the item's
            // icon while it spins. The INFINITE repeat keeps it turning until
            // completeAnimateSyncIcon.
            ImageView iv = (ImageView) inflater.inflate(R.layout.layout_refreshicon, null);
            Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
            rotation.setRepeatCount(Animation.INFINITE);
            iv.startAnimation(rotation);
            if (item != null)
                item.setActionView(iv);
        }
    }

    public void completeAnimateSyncIcon() {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.action_syncdb_icon);
            if (item != null && item.getActionView() != null) {
                // The animation is cleared before the view is detached. The item then stays hidden
                // until onPrepareOptionsMenu re-inflates the menu.
                item.getActionView().clearAnimation();
                item.setActionView(null);
                item.setVisible(false);
            }
        }
    }
}
