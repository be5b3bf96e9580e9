package ru.valsatro.achess.control;

/**
 * Тип рейтинга, который показывают на всех формах 
 */
public enum ShowRatingType {

    /** Обычный рейтинг */
    COMMON,
    
    /** Блицевый рейтинг */
    BLITZ,
}
