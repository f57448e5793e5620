/*
 * Agenda row holding plain text, reporting type 0, unlike session rows, which report 1.
 */
package com.melvovio.app.modules.agenda;

public class TextAgendaItem extends AgendaItem {
    private String text;
    public void setText(String text){
        this.text = text;
    }
    public String getText(){
        return text;
    }
    @Override
    public int getType() {
        return 0;
    }
}
