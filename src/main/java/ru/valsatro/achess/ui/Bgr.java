/*
 * Declares an empty class with no fields, methods or behavior.
 */
package ru.valsatro.achess.ui;

public class Bgr {
}
