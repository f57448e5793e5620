/*
 * Plain data holder for one hunt entry: its id, display name, scancode value and last-update
 * timestamp text.
 */
package com.melvovio.app.modules.scavengerhunt;

class HuntItem {
    String id;
    String name;
    String value;
    String timestamp;

    public HuntItem() {
    }

    public HuntItem(String id, int type, String name, String value, String icon, String timestamp) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.timestamp = timestamp;
    }
}
