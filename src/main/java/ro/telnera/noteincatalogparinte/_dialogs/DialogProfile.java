/*
 * Shows and edits the email address and phone number of one student. onCreate fills the two fields
 * from the local students row matching the id given at construction. Both the save button and the
 * keyboard's done action on the phone field lead to doSaveProfile. doSaveProfile checks the input
 * and enqueues an edit-profile request through ServerServiceWorker. Unlike the close button,
 * saving does not dismiss the dialog, so it stays open afterwards.
 */
package ro.telnera.noteincatalogparinte._dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.HashMap;

import ro.telnera.noteincatalogparinte.MyApplication;
import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte._workers.ServerServiceWorker;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.misc.Functions;

public class DialogProfile extends Dialog implements
        View.OnClickListener {

    private Activity activity;
    /**
     * Used both to look up the local students row and as the "idstudents" value sent with the save
     * request.
     */
    private int IdStudent;
    private ImageView closeBtn;
    private Button saveBtn;
    private MaterialEditText emailMet,phoneNumberMet;

    public DialogProfile(Activity activity,int IdStudent) {
        super(activity);
        this.activity = activity;
        this.IdStudent = IdStudent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_profile);
        super.onCreate(savedInstanceState);
        closeBtn = findViewById(R.id.login_close_btn);
        emailMet = findViewById(R.id.d_profie_email_met);
        phoneNumberMet = findViewById(R.id.d_profile_phonenumber_met);
        saveBtn = findViewById(R.id.d_profile_save_btn);

        saveBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);

        // load the profile information
        Cursor cursor = MyApplication.myDb.select("SELECT * FROM students WHERE idstudents = '"+IdStudent+"'");
        // On a fresh cursor, moveToNext moves to the first row. If no row matches, both fields
        // keep their empty layout text, and only the first matching row is ever read.
        if(cursor.moveToNext()){
            String email = cursor.getString(cursor.getColumnIndex("adresa_mail"));
            String phonenumber = cursor.getString(cursor.getColumnIndex("telefon"));
            emailMet.setText(email);
            phoneNumberMet.setText(phonenumber);
        }
        // Closed whether or not a row was found.
        cursor.close();
        // save when the user presses the "done" button on the keyboard
        phoneNumberMet.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doSaveProfile();
                    // Returning true consumes the done action; any other action returns false, so
                    // the default editor handling still runs.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.d_profile_save_btn:
                doSaveProfile();
                break;
            case R.id.login_close_btn:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the current text of both fields on each call. An empty field or no connection only
     * produces a message. Otherwise a fresh map is built with the student id, email and phone. No
     * format check is made beyond non-empty.
     */
    private void doSaveProfile(){
        String email = emailMet.getText().toString();
        String phonenumber = phoneNumberMet.getText().toString();
        if(email.length()==0||phonenumber.length()==0){
            Functions.t(activity, "Nu ati completat toate campurile");

        }
        else{
            // se verifica conexiunea la internet
            if(!Functions.isOnline(activity)){
                Functions.t(activity, "Nu aveti conexiune la internet");
            }else{
                HashMap<String, String> param = new HashMap<>();
                param.put("idstudents", String.valueOf(IdStudent));
                param.put("email",email);
                param.put("phonenumber",phonenumber);
                ServerServiceWorker.enqueueWork(activity, C.ACTION_EDIT_USER_PROFILE, param, new String[0]);
            }
        }
    }
}
