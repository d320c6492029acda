package com.dorbefen.locationmanager;

// A known configuration key and the type its value is loaded as (see Settings).
class SettingItem {
    final String name;
    final int type;

    /**
     * Both fields are final, so a SettingItem never changes once made.
     */
    SettingItem(String name, int type) {
        this.name = name;
        this.type = type;
    }
}
