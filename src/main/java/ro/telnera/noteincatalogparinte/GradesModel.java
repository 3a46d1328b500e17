/*
 * Holds one subject's grades with an optional thesis grade and attendance figures, and turns them
 * into a whole-number average string. Callers fill it through the setters or addGrade, then call
 * calculateAverage, which reads only the grade list and the thesis grade.
 */
package ro.telnera.noteincatalogparinte;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class GradesModel {
    /**
     * Grade list read by calculateAverage; setGrades swaps in the caller's list and addGrade
     * appends to whichever list is current.
     */
    private ArrayList<Integer> grades = new ArrayList<>();
    /**
     * Thesis grade, where zero means there is no thesis and calculateAverage averages the grades
     * alone.
     */
    private int theseGrade;
    private String matterName;
    private String averageGrade;
    /**
     * Starts at 99 until the setter changes it, and no calculation in this class reads it.
     */
    private int NecesarNote = 99;
    private int TotalOre = 0;
    private int NumarAbsente = 0;
    private boolean hideAverageException = false;


    public ArrayList<Integer> addGrade(int grade) {
        this.grades.add(grade);
        return grades;
    }

    public ArrayList<Integer> getGrades() {
        return grades;
    }

    public void setGrades(ArrayList<Integer> grades) {
        this.grades = grades;
    }

    public int getTheseGrade() {
        return theseGrade;
    }

    public void setTheseGrade(int theseGrade) {
        this.theseGrade = theseGrade;
    }

    public String getMatterName() {
        return matterName;
    }

    public void setMatterName(String matterName) {
        this.matterName = matterName;
    }

    public String getAverageGrade() {
        return averageGrade;
    }

    public void setAverageGrade(String averageGrade) {
        this.averageGrade = averageGrade;
    }

    public int getNecesarNote() {
        return NecesarNote;
    }

    public void setNecesarNote(int necesarNote) {
        NecesarNote = necesarNote;
    }

    public int getTotalOre() {
        return TotalOre;
    }

    public void setTotalOre(int totalOre) {
        TotalOre = totalOre;
    }

    public int getNumarAbsente() {
        return NumarAbsente;
    }

    public void setNumarAbsente(int numarAbsente) {
        NumarAbsente = numarAbsente;
    }

    public boolean isHideAverageException() {
        return hideAverageException;
    }

    public void setHideAverageException(boolean hideAverageException) {
        this.hideAverageException = hideAverageException;
    }

    /**
     * Averages the grades, truncates the mean to two decimals, blends in the thesis at a quarter
     * weight when one is set, then rounds to a whole number. Grades 9, 8, 8 give 8.333, then 8.33,
     * then "8"; with thesis 10, 8.33*0.75 + 2.5 = 8.7475 gives "9". A zero sum, including an empty
     * list, or a zero result returns an empty string.
     */
    public String calculateAverage() {

        DecimalFormat df= new DecimalFormat("#.00");
        // DOWN truncates instead of rounding, so 8.339 becomes 8.33; both formatters use the
        // default locale, so the parse reads back the same decimal separator.
        df.setRoundingMode(RoundingMode.DOWN);
        NumberFormat format = NumberFormat.getInstance();
        long average = 0;
        double average1 = 0;
        int sum = 0;
        int size = getGrades().size();
        double dAverage = 0;
        for (int i = 0; i < size; i++)
            sum += getGrades().get(i);
        if (sum != 0 )
            if(getTheseGrade()!=0){
                dAverage = (double) sum / (double) (size);
                try {
                    average1 = format.parse(df.format(dAverage)).doubleValue();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // the thesis grade weighs a quarter of the final average
                average = Math.round((average1 * 0.75) + ((double) getTheseGrade() * 0.25));
            }
            else{
            dAverage = (double) sum / (double) (size);
            try {
                average1 = format.parse(df.format(dAverage)).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            average = Math.round(average1);}
        return average != 0 ? String.valueOf(average): "";
    }

}
