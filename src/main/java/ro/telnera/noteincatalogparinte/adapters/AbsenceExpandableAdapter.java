/*
 * Feeds an ExpandableListView with string groups and their string children. Each header in the
 * header list is used as the key into the child map to find that group's rows. Group and child
 * views are inflated only when no recycled view is given and are refilled on every bind, so each
 * bind resets the styling it changes. Group and child ids are their positions.
 */
package ro.telnera.noteincatalogparinte.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ro.telnera.noteincatalogparinte.GradesModel;
import ro.telnera.noteincatalogparinte.R;

public class AbsenceExpandableAdapter extends BaseExpandableListAdapter {
    private Context _context;
    private List<String> _listDataHeader; // header titles
    /**
     * Maps a header title to its grade model. It is read only in getGroupView, and only when it is
     * non-null.
     */
    private HashMap<String, GradesModel> gradesHm;
    // child data in format of header title, child title
    private HashMap<String, List<String>> _listDataChild;

    public AbsenceExpandableAdapter(Context context, List<String> listDataHeader,
                                    HashMap<String, List<String>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Every header must have a list in the child map. A header with no entry makes the first
        // get return null, and the chained get then throws NullPointerException; the same holds in
        // getChildrenCount.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.layout_note_child, null);
        }

        TextView txtListChild = convertView.findViewById(R.id.child_tv);
        ImageView child_iv = convertView.findViewById(R.id.child_iv);

        txtListChild.setText(childText);
        // Rows containing the '˗' character are struck through. The other branch clears the flag
        // because a recycled view may still carry it from an earlier row.
        if (childText.contains("˗")) {
            txtListChild.setPaintFlags(txtListChild.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            txtListChild.setPaintFlags(txtListChild.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.layout_note_group, null);
        }

        TextView lblListHeader = convertView
                .findViewById(R.id.lblListHeader);
        // Bold is set on every bind, so recycled views also get it.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        // With grade data, the header gets the model's stored average, or calculateAverage() when
        // the stored value is empty. For example, header "Math" with average "9.50" shows "Math -
        // Media: 9.50", while a blank result leaves the title unchanged.
        if (gradesHm != null) {
            GradesModel gradeModel = this.gradesHm.get(headerTitle);
            String mediaString;
            if (gradeModel == null || gradeModel.getAverageGrade() == null || gradeModel.getAverageGrade().length() <= 0) {
                mediaString = gradeModel.calculateAverage();
            } else {
                mediaString = gradeModel.getAverageGrade();
            }

            if (mediaString.trim().length() > 0) {
                headerTitle += " - Media: " + mediaString;
            }
        }
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they do not follow an item when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
