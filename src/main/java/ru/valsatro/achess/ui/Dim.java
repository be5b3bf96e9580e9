/*
 * Declares three constants, COLOR, BOLD and NORMAL, with no further behavior.
 */
package ru.valsatro.achess.ui;

public enum Dim {

    COLOR,
    BOLD,
    NORMAL
}
