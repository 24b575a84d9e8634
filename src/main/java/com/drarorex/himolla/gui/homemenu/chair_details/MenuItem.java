/*
 * Holds one row of the chair details menu: its kind, label, icon resource, optional version text
 * and whether it can be tapped. The constructor sets every field, and afterwards only the version
 * text can change, through setVersionNumber.
 */
package com.drarorex.himolla.gui.homemenu.chair_details;

class MenuItem {

    private boolean isActive;
    private MenuType menuType;
    private String menuText;
    private String versionNumber;
    private int iconId;

    MenuItem(boolean isActive, MenuType menuType, String menuText, String versionNumber, int iconId){
        this.isActive = isActive;
        this.menuType = menuType;
        this.menuText = menuText;
        this.versionNumber = versionNumber;
        this.iconId = iconId;
    }

    boolean isActive() {
        return isActive;
    }

    MenuType getMenuType() {
        return menuType;
    }

    String getMenuText() {
        return menuText;
    }

    int getIconId() {
        return iconId;
    }

    String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public enum MenuType {
        REMOTE_SETUP,
        RENAME,
        FIRMWARE_UPDATE
    }
}
