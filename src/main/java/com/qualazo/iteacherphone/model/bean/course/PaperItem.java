/*
 * Pairs a PaperInfo with a mutable checked flag. The one-argument constructor starts unchecked,
 * and the two-argument one takes the initial state. The wrapped PaperInfo has no setter.
 */
package com.qualazo.iteacherphone.model.bean.course;

public class PaperItem {

    // Objects
    private PaperInfo paperInfo;
    private boolean checked;

    // Methods
    public PaperItem(PaperInfo paperInfo) {
        this.paperInfo = paperInfo;
        checked = false;
    }

    public PaperItem(PaperInfo paperInfo,boolean checked) {
        this.paperInfo = paperInfo;
        this.checked = checked;
    }

    public PaperInfo getPaperInfo() {
        return paperInfo;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
