/*
 * Builds the rows of an expandable list in which each group is one title from _listDataHeader and
 * its children are the OneGradeDisplayModel entries stored under that same title in
 * _listDataChild. Child rows show a grade (numeric or letter), a formatted date, optional markers,
 * an icon and strike-through. Group rows show the title in bold. When gradesHm has a GradesModel
 * under the title and the display rules allow it, the title also gets " - Media: " and an average.
 * All three collections are keyed by the title string, so they must stay in step.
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

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ro.telnera.noteincatalogparinte.GradesModel;
import ro.telnera.noteincatalogparinte.MyApplication;
import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte.misc.Functions;
import ro.telnera.noteincatalogparinte.pojo.OneGradeDisplayModel;

public class NoteExpandableAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader; // header titles
    // child data in format of header title, child title
    private HashMap<String, List<OneGradeDisplayModel>> _listDataChild;
    /**
     * Per-title grade summaries used only by getGroupView to decide whether to append an average;
     * may be null, in which case headers show just the title.
     */
    private HashMap<String, GradesModel> gradesHm;


    /**
     * Keeps references to the caller's list and maps rather than copies, so later changes to them
     * appear once the list is refreshed.
     */
    public NoteExpandableAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<OneGradeDisplayModel>> listChildData, HashMap<String, GradesModel> gradesHm) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.gradesHm = gradesHm;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Every title in _listDataHeader needs a list in _listDataChild, because the map lookup
        // result is dereferenced directly.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions double as ids, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final OneGradeDisplayModel oneGrade = (OneGradeDisplayModel) getChild(groupPosition, childPosition);

        // A recycled row is reused as is, so every field and flag set below must be set on every
        // call to clear the previous row's state.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.layout_note_child, null);
        }

        String myDate = "";
        // The stored time is parsed with one format and reformatted with another; if parsing
        // fails, the date part stays an empty string.
        try {
            Date timeDate = MyApplication.sdfDate.parse(oneGrade.getNoteTime());
            myDate = MyApplication.sdfNoteDate.format(timeDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String isTezaB = "";
        // Type 2 appends the " - TEZA " marker after the date.
        if(oneGrade.getTipNota() == 2){
            isTezaB = " - TEZA ";
        }
        String grade = String.valueOf(oneGrade.getNote());
        // primary school classes show the grade as a letter
        if(oneGrade.getClassYear() >= 0 && oneGrade.getClassYear() <= 4 && oneGrade.getClassLetter() != null && !oneGrade.getClassLetter().contains(".")){
            grade = Functions.numericGradeToLetter(oneGrade.getNote());
        }

        String toSet = grade + "   la data:  " + myDate + isTezaB;

        // Conduct types 4, 5 and 6 drop the grade and marker and show only the date, e.g. " la
        // data:  " followed by the formatted date.
        if(oneGrade.getConduitaType() == 4){
            toSet = " la data:  " + myDate;
        }else if(oneGrade.getConduitaType() == 5){
            toSet = " la data:  " + myDate;
        }else if(oneGrade.getConduitaType() == 6){
            toSet = " la data:  " + myDate;
        }

        TextView txtListChild = convertView.findViewById(R.id.child_tv);
        ImageView childIcon = convertView.findViewById(R.id.child_iv);

        txtListChild.setText(toSet);
        // Types 4, 5 and 6 pick the plus, minus and blue star icons. Any other type clears the
        // image so a recycled row does not keep an old icon.
        if(oneGrade.getConduitaType() == 4){
            childIcon.setImageResource(R.drawable.icon_plus_64);
        }else if(oneGrade.getConduitaType() == 5){
            childIcon.setImageResource(R.drawable.icon_minus64);
        }else if(oneGrade.getConduitaType() == 6){
            childIcon.setImageResource(R.drawable.icon_star64blue);
        }else{
            childIcon.setImageDrawable(null);
        }

        // Entries with valid 0 are drawn struck through. Otherwise the flag is masked off, again
        // because the view may be recycled.
        if(oneGrade.getValid() == 0){
            txtListChild.setPaintFlags(txtListChild.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }else{
            txtListChild.setPaintFlags(txtListChild.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Same precondition as getChild: a title with no list in the map cannot be counted.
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
        lblListHeader.setTypeface(null, Typeface.BOLD);
        // Starts visible. The checks below can hide the average, and the exception flag can force
        // it back on, so their order matters.
        boolean showRightAverage = true;
        if(gradesHm != null){
            GradesModel gradesModel = gradesHm.get(headerTitle);
            // Hides the average while fewer grades exist than the model requires, e.g. 2 grades
            // with 3 required.
            if(gradesModel != null && gradesModel.getGrades().size() < gradesModel.getNecesarNote()){
                showRightAverage = false;
            }
            // Hides it when absences reach half the total hours, e.g. 15 hours gives a threshold
            // of 7.5, so 8 absences hide it and 7 do not.
            if(gradesModel != null && gradesModel.getNumarAbsente() >= (gradesModel.getTotalOre() / 2.0f)){
                showRightAverage = false;
            }

            // Checked last, so it overrides both hiding rules.
            if(gradesModel != null && gradesModel.isHideAverageException()){
                showRightAverage = true;
            }

            if(showRightAverage){
                String averageStrToSet = "";
                // A non-empty stored average wins; otherwise the model computes one. With no model
                // the string stays empty.
                if(gradesModel != null && gradesModel.getAverageGrade() != null && gradesModel.getAverageGrade().length() > 0){
                    averageStrToSet = gradesModel.getAverageGrade();
                }else if(gradesModel != null){
                    averageStrToSet = gradesModel.calculateAverage();
                }
                // A blank average leaves the title unchanged instead of showing an empty " -
                // Media: ".
                if(averageStrToSet.trim().length() > 0){
                    headerTitle = headerTitle + " - Media: " + averageStrToSet;
                }
            }
        }

        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
