/*
 * Agenda row wrapping one session record; getType returns 1, which sets it apart from text rows,
 * which return 0.
 */
package com.melvovio.app.modules.agenda;

import com.melvovio.app.utils.DataRecord;

public class SessionAgendaItem extends AgendaItem {
    private DataRecord session;

    public void setSession(DataRecord session){
        this.session = session;
    }
    public DataRecord getSession(){
        return session;
    }

    @Override
    public int getType() {
        return 1;
    }
}
