/*
 * Asks for a numeric test id and, when allowed, enqueues a start-test request for the student
 * currently selected in the owning BaseActivity. The dialog needs a BaseActivity rather than a
 * plain Activity because getSelectedUser supplies the student id. A per-test status read through
 * SharedPreferencesHelper blocks the request when it is 3 or 4.
 */
package ro.telnera.noteincatalogparinte._dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte._activities.BaseActivity;
import ro.telnera.noteincatalogparinte._workers.ServerServiceWorker;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.misc.Functions;

public class DialogStartTest extends Dialog implements View.OnClickListener {

    private BaseActivity activity;
    private EditText testIdEt;
    private Button okBtn;

    public DialogStartTest(BaseActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // No close button is wired in onCreate, so touching outside the dialog is the way to leave
        // it without submitting.
        setCanceledOnTouchOutside(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_start_test);

        testIdEt = findViewById(R.id.test_id_et);
        okBtn = findViewById(R.id.d_info_ok_btn);
        okBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.d_info_ok_btn:
                String testIdstr = testIdEt.getText().toString();

                if(testIdstr.length()==0){
                    Functions.t(activity,"Nu ati completat campul");
                }
                else if(!Functions.isOnline(activity)){
                    Functions.t(activity, "Nu exista conexiune la internet");
                }else{
                    // The preference key is built from the parsed number, not the raw text, so
                    // "007" and "7" both read the key "SP_TEST_STATUS7".
                    int idTest= Integer.parseInt(testIdstr);
                    int Idstudent = activity.getSelectedUser().getIdStudent();
                    int status = SharedPreferencesHelper.getInt(activity,C.T,"SP_TEST_STATUS" + idTest);
                    // A status of 3 or 4 only shows a message and breaks out, leaving the dialog
                    // open; any other stored value lets the request go ahead.
                    if(status == 4 || status == 3){
                        Functions.t(activity, "Nu puteti sustine din nou testul");
                        break;
                    }
                    HashMap<String,String> param = new HashMap<String, String>();
                    param.put("idinstance",String.valueOf(idTest));
                    param.put("idstudent",String.valueOf(Idstudent));
                    ServerServiceWorker.enqueueWork(activity, C.ACTION_START_TEST, param, new String[0]);
                    // Dismissed only on this path, after the request has been enqueued.
                    DialogStartTest.this.dismiss();
                }
                break;
            default:
                break;
        }
    }
}
