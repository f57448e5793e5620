package com.melvovio.app.utils;

/**
 * One row of an options dialog (DialogHelper.showOptions): the id handed back when it is picked,
 * and the title shown.
 */
public class LauncherItem {

    private final int id;
    private final String title;

    public LauncherItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
