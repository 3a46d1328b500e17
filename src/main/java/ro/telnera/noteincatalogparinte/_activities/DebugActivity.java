/*
 * Reads the whole HTTP log file from the app's files folder, line by line, and shows it in one
 * text view when the screen is created. If reading fails, the exception's message is added after
 * any lines already read.
 */
package ro.telnera.noteincatalogparinte._activities;

import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import ro.telnera.noteincatalogparinte.R;

/**
 * Shows the HTTP log (logs.txt in the app's files folder) that IServerService writes.
 */
public class DebugActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(R.layout.activity_debug, savedInstanceState);
        TextView logTv = findViewById(R.id.debug_log_tv);
        StringBuilder log = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(getFilesDir(), "logs.txt")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The newline is added back because readLine strips it.
                log.append(line).append('\n');
            }
        } catch (IOException e) {
            log.append(e.getMessage());
        }
        logTv.setText(log);
    }
}
