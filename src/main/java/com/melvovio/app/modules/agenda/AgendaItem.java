/*
 * Agenda row base; getType returns 0 for text rows and 1 for session rows.
 */
package com.melvovio.app.modules.agenda;

public abstract class AgendaItem {
    public abstract int getType();
}
