package ru.valsatro.achess.control;

/**
 * Интерфейс получателя сообщений таймера.
 */
public interface ITimerListener {

    /**
     * Информирует об очередном интервале таймера.
     */
    public void tick();
}
