/*
 * Tells the user about a license update and shows their user name twice: inside an HTML-formatted
 * string resource and as a plain label. The dialog cannot be cancelled by back or by an outside
 * touch, so the OK button is the way to close it. The link text opens an external page in a
 * browser without closing the dialog.
 */
package ro.telnera.noteincatalogparinte._dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte.misc.Functions;

public class UpdateLicenseDialog extends Dialog implements View.OnClickListener {

	private Activity activity;
	private String NumeUtilizator;
	private TextView activateCodeTv,numeUtilizatorTv,digiLinkTv;
	private Button okBtn;
	
	public UpdateLicenseDialog(Activity activity,String NumeUtilizator) {
		super(activity);
		this.activity = activity;
		this.NumeUtilizator = NumeUtilizator;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_update_license);
		// With this set, back presses and outside touches leave the dialog open.
		setCancelable(false);
		activateCodeTv = (TextView) findViewById(R.id.d_update_license_activate_code_tv);
		numeUtilizatorTv = (TextView) findViewById(R.id.d_update_nume_utilizator_tv);
		// NumeUtilizator is substituted as the format argument of the string resource, and
		// Html.fromHtml then parses the result so that markup in the resource renders as styled
		// text.
		activateCodeTv.setText(Html.fromHtml(activity.getString(R.string.d_update_license_code_tv,NumeUtilizator)));
		digiLinkTv = (TextView) findViewById(R.id.d_update_license_digi_link_tv);
		okBtn = (Button) findViewById(R.id.d_update_license_ok_btn);
		numeUtilizatorTv.setText("Nume utilizator\n"+NumeUtilizator);

		digiLinkTv.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.d_update_license_digi_link_tv:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://school-portal.example/digi.php"));
			// Opens the page through an ACTION_VIEW intent on the activity; the dialog stays on
			// screen underneath.
			activity.startActivity(browserIntent);
			break;
		case R.id.d_update_license_ok_btn:
			dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		int width = Functions.convertDpToPixel(350, activity);
		int height = Functions.convertDpToPixel(450, activity);
		// The window spans the full parent width and has a fixed height of 450 dp converted to
		// pixels, reapplied each time the dialog starts.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
	}

}
