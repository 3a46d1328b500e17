/*
 * Collects a new password twice, checks it, and hands it to ServerServiceWorker together with the
 * parameter map supplied by the caller. onCreate inflates the layout and routes both the submit
 * and close views to this one listener, and onClick branches on the view id. The checks run in a
 * fixed order: empty fields, connectivity, equality, then length. The first check that fails
 * passes its message to Functions.t and leaves the dialog open.
 */
package ro.telnera.noteincatalogparinte._dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.HashMap;

import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte._workers.ServerServiceWorker;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.misc.Functions;

public class DialogChangePassword extends Dialog implements
        View.OnClickListener {

    private Activity activity;
    private ImageView closeBtn;
    private Button addBtn;
    private MaterialEditText parola1Met,parola2Met;
    /**
     * Owned by the caller and changed in place: on submit the "parolanoua" entry is added to this
     * same map, so the caller's map keeps that key afterwards.
     */
    private HashMap<String, String> params;

    public DialogChangePassword(Activity activity,HashMap<String, String> params ) {
        super(activity);
        this.activity = activity;
        this.params = params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_change_password);
        super.onCreate(savedInstanceState);
        closeBtn = findViewById(R.id.login_close_btn);
        parola1Met = findViewById(R.id.d_add_username_met);
        parola2Met = findViewById(R.id.d_add_inv_parola_met);
        addBtn = findViewById(R.id.d_add_add_btn);
        addBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.d_add_add_btn:
                String parola1 = parola1Met.getText().toString();
                String parola2 = parola2Met.getText().toString();
                if(parola1.length()==0||parola2.length()==0){
                    Functions.t(activity, "Nu ati completat toate campurile");
                    break;
                }

                if(!Functions.isOnline(activity)){
                    Functions.t(activity, "Nu aveti conexiune la internet");
                    break;
                }
                if(!parola1.equals(parola2)){
                    Functions.t(activity, "Parolele nu coincid");
                    break;
                }
                // Only parola1 needs the length check, because the two strings are already known
                // to be equal; "abcdef" (6 chars) is rejected and "abcdefg" (7) passes.
                if(parola1.length()<7){
                    Functions.t(activity, "Parolele trebuie sa contina minim 7 caractere");
                    break;
                }

                params.put("parolanoua", parola1);
                // The dialog closes right after enqueuing, without waiting for any result of the
                // request.
                ServerServiceWorker.enqueueWork(activity, C.ACTION_ADD_USER, params, new String[0]);
                dismiss();
                break;
            case R.id.login_close_btn:
                dismiss();
                break;
            default:
                break;
        }
    }
}
