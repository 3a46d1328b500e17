/*
 * Collects a username, password and captcha answer, checks them locally, and submits them to
 * ServerServiceWorker as an ACTION_ADD_USER job in two passes. The first pass sends
 * doaddchild=false and leaves the dialog open. The outcome comes back over EventBus, which this
 * dialog listens to only between onStart and onStop. A Bundle with action ACTION_CONTINUE_FLOW
 * starts the second pass with doaddchild=true; that pass either enqueues the job and closes the
 * dialog or, when the bundle's NewPass flag is 1, hands the parameters to DialogChangePassword. An
 * EventLogin2FA event swaps the credential fields for a code field, and the stored token is sent
 * with the code on the next submit.
 */
package ro.telnera.noteincatalogparinte._dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte._workers.ServerServiceWorker;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.misc.Functions;
import ro.telnera.noteincatalogparinte.pojo._other.Captcha;
import ro.telnera.noteincatalogparinte.pojo.events.EventLogin2FA;

public class DialogAddChild extends Dialog implements View.OnClickListener {

    /**
     * Host activity, used for toasts, connectivity checks, browser intents and the worker call.
     */
    private Activity activity;
    private ImageView closeBtn;
    private MaterialEditText usernameMet;
    private MaterialEditText parolaMet;
    private MaterialEditText captchaMet;
    private TextView forgotPasswordTv;
    private TextView noCredentialsTv;
    private Button addBtn;
    private String institutionUrl;
    /**
     * Sent unchanged with every request; the institution dialog passes an empty string when the
     * school is not encrypted.
     */
    private String encryptionKey;
    /**
     * Generated only in onCreate, so the same question stays after a wrong answer.
     */
    private Captcha captcha;
    private View progressBar;
    private LinearLayout layout2Fa;
    private MaterialEditText code2FaMet;
    /**
     * Null until on2FAToken runs; while it is null, no 2FA fields are sent even if a code was
     * typed.
     */
    private String tempToken2Fa;

    public DialogAddChild(Activity activity, String institutionUrl, String encryptionKey) {
        super(activity);
        this.activity = activity;
        this.institutionUrl = institutionUrl;
        this.encryptionKey = encryptionKey;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_add_child);
        super.onCreate(savedInstanceState);

        closeBtn = findViewById(R.id.login_close_btn);
        usernameMet = findViewById(R.id.d_add_username_met);
        parolaMet = findViewById(R.id.d_add_inv_parola_met);
        captchaMet = findViewById(R.id.d_add_captcha_met);
        forgotPasswordTv = findViewById(R.id.d_add_inv_forgot_password_tv);
        noCredentialsTv = findViewById(R.id.d_add_inv_no_credentials_tv);
        addBtn = findViewById(R.id.d_add_add_btn);
        progressBar = findViewById(R.id.progressBar);

        addBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        forgotPasswordTv.setOnClickListener(this);
        noCredentialsTv.setOnClickListener(this);

        layout2Fa = findViewById(R.id.layout2Fa);
        code2FaMet = findViewById(R.id.d_2fa_code_met);

        forgotPasswordTv.setVisibility(View.INVISIBLE);


        closeBtn.setVisibility(View.INVISIBLE);
        // The keyboard's done action on the password field submits exactly like the add button.
        parolaMet.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doAddChild();
                return true;
            }
            return false;
        });

        setCaptcha();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_close_btn:
                dismiss();
                break;
            case R.id.d_add_inv_no_credentials_tv:
                // Both link cases open a fixed page in whichever app handles ACTION_VIEW, started
                // from the host activity.
                Intent goToCredentials = new Intent(Intent.ACTION_VIEW);
                goToCredentials.setData(Uri.parse("https://schoolgrades.example/credentials.php"));
                activity.startActivity(goToCredentials);
                break;
            case R.id.d_add_inv_forgot_password_tv:
                Intent goToForgot = new Intent(Intent.ACTION_VIEW);
                goToForgot.setData(Uri.parse("https://schoolgrades.example/resetpass_std.php"  ));
                activity.startActivity(goToForgot);
                break;
            case R.id.d_add_add_btn:
                doAddChild();
                break;
        }
    }

    private void setCaptcha(){
        captcha = Functions.generateCaptcha();
        captchaMet.setHint(captcha.getQuestion());
        captchaMet.setFloatingLabelText(captcha.getQuestion());
    }

    private boolean isCaptchaValid(){
        // Exact, case-sensitive comparison of the trimmed input with the stored answer, so
        // surrounding spaces are tolerated but nothing else is.
        return captchaMet.getText().toString().trim().equals(captcha.getAnswer());
    }

    private void doAddChild() {
        String username = usernameMet.getText().toString().trim();
        String parola = parolaMet.getText().toString().trim();
        // Unlike the credentials, the code is not trimmed, so surrounding spaces are sent as
        // typed.
        String code2Fa = code2FaMet.getText().toString();
        // Checks stop at the first failure, in this order: 2FA code (only while its field is
        // shown), credentials, captcha, then connectivity. After 2FA the credential fields are
        // hidden but keep their text, so the credential check still passes.
        if (layout2Fa.getVisibility()==View.VISIBLE && code2Fa.length()==0){
            Functions.t(activity, "Nu ati completat codul");
            return;
        }
        if (username.length()==0 || parola.length()==0){
            Functions.t(activity, "Nu ati completat toate campurile");
            return;
        }
        if (!isCaptchaValid()){
            Functions.t(activity, "Raspunsul la intrebare este gresit");
            return;
        }

        if (!Functions.isOnline(activity)) {
            Functions.t(activity, "Nu aveti conexiune la internet");
            return;
        }

        // The busy state set here is cleared only by the Bundle or EventLogin2FA subscribers
        // below.
        progressBar.setVisibility(View.VISIBLE);
        addBtn.setEnabled(false);
        // First pass: doaddchild=false and flag 0, so the change-password branch is skipped and
        // the dialog stays open for the reply.
        doSendRegistrationRequestToServer(username, parola, encryptionKey, false, 0, code2Fa);
    }

    private void doSendRegistrationRequestToServer(String username, String parola, String encryptionKey, boolean doAddChild, int flagNewPass, String code2Fa){
        // Every value is a string; the boolean is sent as "true" or "false".
        HashMap<String, String> registerParameters = new HashMap<>();
        registerParameters.put("doaddchild", String.valueOf(doAddChild));
        registerParameters.put("username", username);
        registerParameters.put("parola", parola);
        registerParameters.put("encryption_key", encryptionKey);
        // attach the 2FA token and code when the user has entered a code
        if (tempToken2Fa!=null && code2Fa!=null && code2Fa.length()>0){
            registerParameters.put("token2fa", tempToken2Fa);
            registerParameters.put("code2fa", code2Fa);
        }
        // An account that must change its password is added by DialogChangePassword instead.
        if (doAddChild && flagNewPass == 1) {
            new DialogChangePassword(activity, registerParameters).show();
            dismiss();
            return;
        }
        // The job runs outside the dialog; its result reaches this dialog through the EventBus
        // subscribers below.
        ServerServiceWorker.enqueueWork(activity, C.ACTION_ADD_USER, registerParameters, new String[0]);
        // On the second pass the dialog closes right after enqueueing, and onStop then unregisters
        // it from EventBus.
        if (doAddChild) {
            dismiss();
        }
    }

    public void onStart() {
        // Widens the window to full width before super.onStart shows it.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onStart();
        // Registering here and unregistering in onStop limits event delivery to the time the
        // dialog is on screen. Because the Bundle subscriber is sticky, the last sticky Bundle
        // posted earlier is delivered to it as soon as it registers.
        EventBus.getDefault().register(this);
    }

    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventShowToast(Bundle bundle) {
        progressBar.setVisibility(View.GONE);
        addBtn.setEnabled(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMultipleActions(Bundle bundle) {
        // Only ACTION_CONTINUE_FLOW is acted on; other actions and bundles without the key are
        // ignored here.
        if (bundle.containsKey(C.KEY_ACTION)){
            String action = bundle.getString(C.KEY_ACTION);
            if (action.equals("ACTION_CONTINUE_FLOW")){
                String username = usernameMet.getText().toString().trim();
                String parola = parolaMet.getText().toString().trim();
                String code2Fa = code2FaMet.getText().toString();
                // getInt returns 0 when NewPass is absent, which takes the normal enqueue path.
                int flagNewPass = bundle.getInt("NewPass");
                progressBar.setVisibility(View.VISIBLE);
                addBtn.setEnabled(false);
                // Second pass: re-reads the current field values and sends doaddchild=true with
                // the server's NewPass flag.
                doSendRegistrationRequestToServer(username, parola, encryptionKey, true, flagNewPass, code2Fa);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on2FAToken(EventLogin2FA eventLogin2FA){
        // Re-enables the button so the code can be submitted; that submit goes through doAddChild
        // with the token stored below.
        progressBar.setVisibility(View.GONE);
        addBtn.setEnabled(true);
        // need to reply from the user. Store the token to be returned when the user will reply
        tempToken2Fa = eventLogin2FA.getToken();
        // hide other fields
        usernameMet.setVisibility(View.GONE);
        parolaMet.setVisibility(View.GONE);
        layout2Fa.setVisibility(View.VISIBLE);
        code2FaMet.requestFocus();
        forgotPasswordTv.setVisibility(View.GONE);
    }
}
