/*
 * Outcomes of checking a proposed chair name, which choose the screen's next step.
 */
package com.drarorex.himolla.gui.pairing.namechair;

enum InputTextValidationType {
    TEXT_EMPTY,
    TEXT_INVALID,
    TEXT_TAKEN,
    TEXT_VALID,
    TEXT_UNCHANGED
}
