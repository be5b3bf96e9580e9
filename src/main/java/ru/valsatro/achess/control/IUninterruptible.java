package ru.valsatro.achess.control;

/**
 * Интерфейс маркёр, указывает что  на эту активити нельзя установить Popup.
 */
public interface IUninterruptible {
}
