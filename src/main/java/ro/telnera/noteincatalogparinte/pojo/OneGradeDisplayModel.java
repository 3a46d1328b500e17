/*
 * Holds one grade record as ten mutable fields, all set at once by the constructor and then read
 * or replaced one by one through plain getters and setters. No value is checked or converted, so
 * the int fields accept any number and the String fields may hold null.
 */
package ro.telnera.noteincatalogparinte.pojo;

public class OneGradeDisplayModel {
    private int note;
    private String noteTime;
    private String Materie;
    private int tipNota;
    private int isMatterModul;
    private int sem;
    private int valid;
    private int ClassYear;
    private String ClassLetter;
    private int ConduitaType;

    /**
     * Arguments are stored in exactly the listed order, and neighbours share types (noteTime and
     * materie are both Strings, then six ints in a row), so swapped arguments compile without
     * error.
     */
    public OneGradeDisplayModel(int note, String noteTime, String materie, int tipNota, int isMatterModul, int sem, int valid, int classYear, String classLetter, int conduitaType) {
        this.note = note;
        this.noteTime = noteTime;
        // Works without this because field Materie and parameter materie differ only in case;
        // giving both the same spelling would make this a self-assignment that leaves the field
        // null.
        Materie = materie;
        this.tipNota = tipNota;
        this.isMatterModul = isMatterModul;
        this.sem = sem;
        this.valid = valid;
        ClassYear = classYear;
        ClassLetter = classLetter;
        ConduitaType = conduitaType;
    }


    public int getNote() {
        return note;
    }

    public void setNote(int note) {
        this.note = note;
    }

    public String getNoteTime() {
        return noteTime;
    }

    public void setNoteTime(String noteTime) {
        this.noteTime = noteTime;
    }

    public String getMaterie() {
        return Materie;
    }

    public void setMaterie(String materie) {
        Materie = materie;
    }

    public int getTipNota() {
        return tipNota;
    }

    public void setTipNota(int tipNota) {
        this.tipNota = tipNota;
    }


    public int getIsMatterModul() {
        return isMatterModul;
    }

    public void setIsMatterModul(int isMatterModul) {
        this.isMatterModul = isMatterModul;
    }

    public int getSem() {
        return sem;
    }

    public void setSem(int sem) {
        this.sem = sem;
    }

    public int getValid() {
        return valid;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }

    public int getClassYear() {
        return ClassYear;
    }

    public void setClassYear(int classYear) {
        ClassYear = classYear;
    }

    public String getClassLetter() {
        return ClassLetter;
    }

    public void setClassLetter(String classLetter) {
        ClassLetter = classLetter;
    }

    public int getConduitaType() {
        return ConduitaType;
    }

    public void setConduitaType(int conduitaType) {
        ConduitaType = conduitaType;
    }
}
