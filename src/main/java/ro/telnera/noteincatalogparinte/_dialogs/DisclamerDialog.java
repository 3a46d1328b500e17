/*
 * Shows a notice whose text depends on the action string given at construction, and on accept
 * carries out that action. The same string chooses the text in onCreate and the behaviour in
 * onClick. "ACTION_DELETE" enqueues a user deletion and "ACTION_FORGOT_PASSWORD" only closes the
 * dialog. Any other value, null included, opens DialogAddStudentChooseInstitution.
 */
package ro.telnera.noteincatalogparinte._dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte._workers.ServerServiceWorker;
import ro.telnera.noteincatalogparinte.helpers.SharedPreferencesHelper;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.misc.Functions;

public class DisclamerDialog extends Dialog implements View.OnClickListener {
	private Button acceptBtn;
	private Activity activity;
	private String action;
	private int idstudent;
	private TextView disclamerTv;
	
	public DisclamerDialog(Activity activity, String action, int idstudent) {
		super(activity);
		this.activity = activity;
		this.action = action;
		this.idstudent = idstudent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_disclamer);
		acceptBtn = findViewById(R.id.disc_accept_btn);
        disclamerTv = findViewById(R.id.d_disclamer_text);
		acceptBtn.setOnClickListener(this);
		
		// A null or unmatched action leaves the text from the layout unchanged; C.ACTION_ADD_USER
		// selects the add text.
		if(action != null && action.equals("ACTION_DELETE"))
			disclamerTv.setText(R.string.disclamer_text_remove);
		else if(action != null && action.equals("ACTION_FORGOT_PASSWORD"))
			disclamerTv.setText(R.string.disclamer_forgot_password);
		else if(action != null && action.equals(C.ACTION_ADD_USER))
			disclamerTv.setText(R.string.disclamer_text_add);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.disc_accept_btn:
			// This dialog closes first; the follow-up work, including the next dialog, is built on
			// the activity and not on this dialog.
			dismiss();
			if(action != null && action.equals("ACTION_DELETE")){
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("idstudents", String.valueOf(idstudent));
				ServerServiceWorker.enqueueWork(activity, C.ACTION_DELETE_USER, param, new String[0]);
				// Clears the per-student first-sync flag. For student 12, for example, the key is
				// "SP_DB_FIRST_SYNC_COMPLETED12", which is set to false.
				SharedPreferencesHelper.putBoolean(activity, C.T, "SP_DB_FIRST_SYNC_COMPLETED" + idstudent, false);
			}
			
			else if(action != null && action.equals("ACTION_FORGOT_PASSWORD")){
				// nothing further to do for forgot password
			}
			
			else{
				DialogAddStudentChooseInstitution dialogAddStudentChooseInstitution = new DialogAddStudentChooseInstitution(activity);
				dialogAddStudentChooseInstitution.show();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
        // Fixed 300 by 400 dp, converted to pixels and applied in onStart, so the size is
        // reapplied each time the dialog is shown.
        int width = Functions.convertDpToPixel(300, activity);
        int height = Functions.convertDpToPixel(400, activity);
		getWindow().setLayout(width, height);
	}
}
