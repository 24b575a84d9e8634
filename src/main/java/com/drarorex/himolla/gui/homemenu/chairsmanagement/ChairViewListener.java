/*
 * Callbacks the Bluetooth scanner and connector use to drive the paired-chairs screen: the
 * Bluetooth error view, navigation, and reordering the chair list.
 */
package com.drarorex.himolla.gui.homemenu.chairsmanagement;

import com.drarorex.himolla.model.Chair;

public interface ChairViewListener {
    void showErrorMessage();
    void hideErrorMessage();
    void navigateToRemoteScreen();
    void moveCurrentChairToTopOfChairList();
    void moveToChairDetail(Chair chair);
}
