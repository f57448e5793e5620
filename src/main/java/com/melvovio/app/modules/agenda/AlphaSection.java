package com.melvovio.app.modules.agenda;

/**
 * One letter of the A-Z index beside the alphabetical agenda. index is the position of the
 * letter's first session in the loaded data, text the letter shown ("#" for names starting with a
 * digit), and bold marks the letter of the rows at the top of the list.
 */
public class AlphaSection {
    public int index;
    public String text;
    public boolean bold;

    public AlphaSection(int index, String text, boolean bold) {
        this.index = index;
        this.text = text;
        this.bold = bold;
    }
}
