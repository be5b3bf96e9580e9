/*
 * Exposes a single on-or-off lamp state query.
 */
package ru.valsatro.achess.board;

public interface ILampProvider {
    boolean isLampOn();
}
