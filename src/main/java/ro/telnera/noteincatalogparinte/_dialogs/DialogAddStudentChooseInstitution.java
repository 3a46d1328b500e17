/*
 * Lets the user pick a school through three cascading spinners for county, locality and
 * institution, filled from one getAllInstitutions request made in onCreate. The full Catalogs list
 * is kept in institutionsList. Each spinner's labels live in a parallel list whose index 0 is a
 * prompt, so spinner positions index straight into countyList, localityList and
 * institutionNameList. Picking an institution looks up its Catalogs entry by display name and
 * locality to decide whether an encryption key is required. The add button repeats that lookup,
 * checks the key, and opens DialogAddChild with the entry's catalog URL parameter and the key. A
 * long press on the logo opens a password prompt leading to DebugActivity.
 */
package ro.telnera.noteincatalogparinte._dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.rengwuxian.materialedittext.MaterialEditText;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ro.telnera.noteincatalog.data.remote.server.IServerService;
import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte._activities.DebugActivity;
import ro.telnera.noteincatalogparinte.misc.C;
import ro.telnera.noteincatalogparinte.misc.Functions;
import ro.telnera.noteincatalogparinte.pojo.Catalogs;

public class DialogAddStudentChooseInstitution extends Dialog implements View.OnClickListener{
    private Activity activity;
    private ImageView closeBtn;
    private Button addBtn;
    private ImageView logoBtn;
    private Spinner countySpn;
    private Spinner localitySpn;
    private Spinner institutionSpn;
    private MaterialEditText encryptionKeyMet;
    /**
     * Label lists rebuilt by the populate methods; each starts with a prompt at index 0, so
     * spinner position 0 means nothing has been chosen.
     */
    List<String> countyList;
    List<String> localityList;
    List<String> institutionNameList;
    /**
     * Every institution from the server response; null until the request succeeds.
     */
    List<Catalogs> institutionsList;
    private ProgressBar pb;
    /**
     * 1 when the most recently matched institution needs an encryption key; set in the institution
     * listener and read in onClick.
     */
    private int flagEncrypted;

    public DialogAddStudentChooseInstitution(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_teacher_choose_institution);
        super.onCreate(savedInstanceState);

        closeBtn = findViewById(R.id.login_close_btn);
        countySpn = findViewById(R.id.d_choose_inst_county_spn);
        localitySpn = findViewById(R.id.d_choose_inst_locality_spn);
        institutionSpn = findViewById(R.id.d_choose_inst_inst_spn);
        encryptionKeyMet = findViewById(R.id.d_add_encryption_key_met);
        logoBtn = findViewById(R.id.logoBtn);
        addBtn = findViewById(R.id.d_add_add_btn);
        pb = findViewById(R.id.d_add_teacher_pb);

        addBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        logoBtn.setOnLongClickListener(v -> {
            showPasswordDialog();
            return true;
        });
        countySpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt, so the lower spinners and the add button are hidden.
                // Any other position rebuilds the locality list for that county, which may
                // auto-select a lone locality and cascade further.
                if (position==0){
                    localitySpn.setVisibility(View.GONE);
                    institutionSpn.setVisibility(View.GONE);
                    addBtn.setVisibility(View.INVISIBLE);
                } else {
                    localitySpn.setVisibility(View.VISIBLE);
                    populateLocalitySpn(countyList.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        localitySpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position==0){
                    institutionSpn.setVisibility(View.GONE);
                    addBtn.setVisibility(View.INVISIBLE);
                } else {
                    institutionSpn.setVisibility(View.VISIBLE);
                    // get institution names
                    populateInstitutionSpn(localityList.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        institutionSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The add button appears for any real institution; the loop then finds the
                // matching catalog to decide whether the key field is shown.
                if (position==0) addBtn.setVisibility(View.INVISIBLE);
                else addBtn.setVisibility(View.VISIBLE);
                // check if school is encrypted or not
                for (int i=0; i<institutionsList.size(); i++){
                    String catalogName = institutionsList.get(i).getCatalogName();
                    // The display name is the text after the first hyphen, trimmed: "ABC - School
                    // One" gives "School One". With no hyphen, indexOf returns -1 and the whole
                    // trimmed name is used. populateInstitutionSpn and onClick apply the same
                    // rule, so the names compare equal.
                    String institutionName = catalogName.substring(catalogName.indexOf("-") + 1).trim();
                    // A match needs both name and locality, because the same display name can
                    // occur in several localities; the first match wins.
                    if (institutionName.equals(institutionNameList.get(position))
                            && institutionsList.get(i).getLocality().equals(localityList.get(localitySpn.getSelectedItemPosition()))){
                        Catalogs catalogs = institutionsList.get(i);
                        flagEncrypted = catalogs.getFlagEncrypted();
                        // set UI accordingly
                        if (flagEncrypted==1) encryptionKeyMet.setVisibility(View.VISIBLE);
                        else {
                            // Clearing the key stops a value typed for an earlier encrypted school
                            // from being sent with an unencrypted one.
                            encryptionKeyMet.setText("");
                            encryptionKeyMet.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // populate fields
        IServerService.Builder.initialize(activity.getApplication()).getAllInstitutions("ACTION_GET_INSTITUTIONS", C.API_KEY)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> pb.setVisibility(View.VISIBLE))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent((disposable, throwable) -> pb.setVisibility(View.GONE))
                .subscribe(response -> {
                    // The LinkedHashSet drops duplicate counties. The list is sorted, then the
                    // prompt is inserted at 0, so it stays first: counties B, A, B become prompt,
                    // A, B. The request runs on the io scheduler and results arrive on the main
                    // thread. doOnEvent hides the progress bar on success or error, and errors are
                    // only printed, leaving the county spinner empty.
                    Set<String> county = new LinkedHashSet<>();
                    institutionsList = response.getData();
                    for (int i=0; i<institutionsList.size(); i++){
                        county.add(institutionsList.get(i).getCounty());
                    }
                    countyList = new ArrayList<>(county);
                    Collections.sort(countyList);
                    countyList.add(0, "Selecteaza un judet");
                    populateCountySpn();
                }, Throwable::printStackTrace);

    }

    private void populateCountySpn(){
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.list_spn_item, countyList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countySpn.setAdapter(adapter);
    }

    /**
     * Collects the distinct localities of the given county, sorts them and puts the prompt first,
     * matching the county list's layout.
     */
    private void populateLocalitySpn(String county){
        Set<String> locality = new LinkedHashSet<>();
        for (int i=0; i<institutionsList.size(); i++){
            if (institutionsList.get(i).getCounty().equals(county)){
                locality.add(institutionsList.get(i).getLocality());
            }
        }
        localityList = new ArrayList<>(locality);
        Collections.sort(localityList);
        localityList.add(0, "Selecteaza localitate");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.list_spn_item, localityList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        localitySpn.setAdapter(adapter);
        // A size of 2 means exactly one real locality, which is selected automatically; that
        // selection fires the locality listener and fills the institution spinner.
        if (localityList.size() == 2){
            localitySpn.setSelection(1);
        }
    }

    private void populateInstitutionSpn(String localityStr){
        Set<String> institution = new LinkedHashSet<>();
        for (int i=0; i<institutionsList.size(); i++){
            if (institutionsList.get(i).getLocality().equals(localityStr)){
                String catalogName = institutionsList.get(i).getCatalogName();
                String institutionName = catalogName.substring(catalogName.indexOf("-") + 1).trim();
                institution.add(institutionName);
            }
        }
        institutionNameList = new ArrayList<>(institution);
        Collections.sort(institutionNameList);
        institutionNameList.add(0, "Selecteaza institutie");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.list_spn_item, institutionNameList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        institutionSpn.setAdapter(adapter);
        // The same auto-select applies to a lone institution, which fires the institution listener
        // and sets the key field.
        if (institutionNameList.size() == 2){
            institutionSpn.setSelection(1);
        }
    }

    private void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Enter Password");

        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            // The input is SHA-1 hashed, lower-cased and compared with a fixed digest; only a
            // match opens DebugActivity, and any other input shows a toast.
            if (Functions.SHA1Encode(input.getText().toString()).toLowerCase().equals("ca5f9902a0d829554f70fc5293bb0b39c62d3ba2")) {
                Intent intent = new Intent(getContext(), DebugActivity.class);
                getContext().startActivity(intent);
            } else {
                Toast.makeText(activity, "Incorrect Password", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

        builder.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.d_add_add_btn:
                // Reads labels by the spinners' current positions from the lists currently bound
                // to them; if no catalog matches, the loop ends and the dialog stays open.
                String localityStr = localityList.get(localitySpn.getSelectedItemPosition());
                String encryptionKey;
                for (int i=0; i<institutionsList.size(); i++){
                    String catalogName = institutionsList.get(i).getCatalogName();
                    String locality = institutionsList.get(i).getLocality();
                    String institutionName = catalogName.substring(catalogName.indexOf("-") + 1).trim();
                    if (institutionName.equals(institutionNameList.get(institutionSpn.getSelectedItemPosition()))
                            && locality.equals(localityStr)){
                        String catalogURL = institutionsList.get(i).getCatalogURLParam();
                        encryptionKey = encryptionKeyMet.getText().toString().trim();
                        // For an encrypted school, an empty trimmed key stops here with a toast
                        // and leaves the dialog open. flagEncrypted comes from the last
                        // institution selection, which matched on the same name and locality.
                        if (flagEncrypted==1 && encryptionKey.length()==0){
                            Functions.t(activity, "Este necesar sa completati cheia de criptare");
                            return;
                        }
                        // The next dialog receives the catalog URL parameter and the trimmed key,
                        // which is empty for unencrypted schools; this dialog is dismissed after
                        // that one is shown.
                        new DialogAddChild(activity, catalogURL, encryptionKey).show();
                        dismiss();
                        break;
                    }
                }
                break;
            case R.id.login_close_btn:
                dismiss();
                break;

        }
    }

    public void onStart() {
        // Widens the window to full width before super.onStart shows it.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }
}
