package ro.telnera.noteincatalogparinte.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import ro.telnera.noteincatalogparinte.R;

/**
 * The cursor must provide Name, MatterShortName and _id columns. getColumnIndexOrThrow fails at
 * once if either of the first two is missing.
 */
public class AdapterTeachersSpnCursor extends CursorAdapter {

    public AdapterTeachersSpnCursor(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.layout_oneteacher, parent, false);
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Find fields to populate in inflated template
        TextView teacherName = view.findViewById(R.id.oneteacher_name_tv);
        TextView teacherMatter = view.findViewById(R.id.oneteacher_matter_tv);
        // Extract properties from cursor
        String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
        String matter = cursor.getString(cursor.getColumnIndexOrThrow("MatterShortName"));
        // Populate fields with extracted properties
        teacherName.setText(String.valueOf(name));
        // The subject is shown in parentheses only when non-empty, e.g. "MAT" becomes "(MAT)".
        if(matter.length()>0) {
            teacherMatter.setText(String.format("(%s)", matter));
        } else {
            teacherMatter.setText("");
        }
    }

    @Override
    public long getItemId(int position) {
        // This moves the adapter's shared cursor to the row before reading _id, which changes the
        // cursor's current row for other readers.
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor.getLong(mCursor.getColumnIndex("_id"));
    }

}
