/*
 * Resolves which user the screen works on, passes users between screens as Gson JSON under
 * EXTRA_USER, and owns a progress dialog and an RxJava CompositeDisposable. The three-argument
 * onCreate takes the user from the intent or from shared preferences, and sends the user to
 * ListChildrensActivity when neither source has one. onStop clears the disposables and onDestroy
 * dismisses the dialog.
 */
package ro.telnera.noteincatalogparinte._activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import io.reactivex.disposables.CompositeDisposable;

import ro.telnera.noteincatalogparinte.MyApplication;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.pojo.LoggedinUser;

public abstract class BaseActivity extends AppCompatActivity {

    public MyApplication app;
    private LoggedinUser selectedUser;
    public ProgressDialog pd;

    private final CompositeDisposable mDisposable = new CompositeDisposable();

    /**
     * Integer lets subclasses pass null to skip setContentView. Only this overload creates pd and
     * resolves selectedUser, so a subclass that calls onCreate(Bundle) alone leaves both unset.
     */
    protected void onCreate(Integer resource, Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        if (resource != null) setContentView(resource);

        app = (MyApplication) getApplication();
        pd = new ProgressDialog(this);

        Intent intent = getIntent();
        // An intent extra takes precedence and is written back, so a later screen opened without
        // the extra restores the same user through fetchSelectedUserFromSP.
        if (intent != null && intent.hasExtra("EXTRA_USER")) {
            selectedUser = new Gson().fromJson(intent.getStringExtra("EXTRA_USER"), LoggedinUser.class);
            //also save it to sharedpreferences
            SharedPreferencesHelper.putString(this, C.T, "SP_CURRENT_SELECTED_USER", new Gson().toJson(selectedUser));
        } else {
            fetchSelectedUserFromSP();
        }

        // No user from either source: redirect to the children list and finish, so this screen
        // does not stay on the back stack without a user.
        if (selectedUser == null) {
            startActivity(new Intent(this, ListChildrensActivity.class));
            finish();
        }
    }

    public void fetchSelectedUserFromSP() {
        //get it from sharedpreferences
        String stringUser = SharedPreferencesHelper.getString(this, C.T, "SP_CURRENT_SELECTED_USER");
        // An empty stored string leaves selectedUser as it was rather than clearing it.
        if (stringUser.length() > 0) {
            selectedUser = new Gson().fromJson(stringUser, LoggedinUser.class);
        }
    }

    public CompositeDisposable getmDisposable() {
        return mDisposable;
    }

    public LoggedinUser getSelectedUser() {
        return selectedUser;
    }

    public void setSelectedUser(LoggedinUser selectedUser) {
        this.selectedUser = selectedUser;
    }

    public void navigateToMainActivity(LoggedinUser loggedinUser, boolean justLoggedIn) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("EXTRA_USER", new Gson().toJson(loggedinUser));
        intent.putExtra("EXTRA_JUST_LOGGED_IN", justLoggedIn);
        startActivity(intent);
    }

    public void navigateToDebugActivity(LoggedinUser loggedinUser) {
        Intent intent = new Intent(this, DebugActivity.class);
        intent.putExtra("EXTRA_USER", new Gson().toJson(loggedinUser));
        startActivity(intent);
    }

    public void navigateToTestActivity(LoggedinUser loggedinUser) {
        Intent intent = new Intent(this, TestActivity.class);
        intent.putExtra("EXTRA_USER", new Gson().toJson(loggedinUser));
        startActivity(intent);
    }

    public void navigateToListChildrensActivity() {
        startActivity(new Intent(this, ListChildrensActivity.class));
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear disposes the current subscriptions but keeps the container usable, so
        // subscriptions added after a later onStart still work.
        mDisposable.clear();
    }

    public void showProgressDialog(String messageToDisplay) {
        // pd is null when the three-argument onCreate did not run or after onDestroy; in that case
        // both dialog methods do nothing.
        if (pd != null) {
            pd.setMessage(messageToDisplay);
            pd.show();
        }
    }

    public void hideProgressDialog() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Dismissed before the reference is dropped, so the dialog window does not outlive the
        // activity.
        hideProgressDialog();
        if (pd != null) {
            pd = null;
        }
        super.onDestroy();
    }
}
