package ru.valsatro.achess.control;

/*
 *Сервис  --   некоторая услуга, обеспечивающая работу приложения
 */
public interface IService  {
    
    /**
     * Every method has an empty default, so a service overrides only the lifecycle steps it needs.
     */
    public default void debug(StringBuilder info) {
    }

    /*
     * Инициализация сервиса (выполняется перед стартом).
     */
    public default void initService(IApplicationContext model) {
    }

    /*
     * Стартует необходимые задачи.
     */
    public default void startService() {
    }

    /*
     * Вызывается при остановке сервиса.
     */
    public default void stopService() {
    }
}
