/*
 * Holds one player's game preferences: display and sound flags, opponent rating limits for common
 * and blitz games, a preferred time control, and the ranges of minutes and per-move increments the
 * player accepts. set(Uconfig) overwrites the rating limits, time-control ranges and premove flags
 * from a profile and leaves the display flags alone. The time control is built lazily by
 * getTimeControl, or rebuilt by setTimeControlMin and setTimeControlAdd, each of which keeps the
 * other half of the previous value. clone gives a shallow copy, and equals compares most of the
 * fields.
 */
package ru.valsatro.achess.control;

import ru.valsatro.achess.net.Uconfig;
import ru.valsatro.achess.util.TimeControl;

/**
 * Конфигурация игрока.
 */
public class PlayerConfig implements Cloneable {

    /**
     * The only setShowRating(String) input that selects BLITZ.
     */
    private static final String SUPER_BLITZ = "super_blitz";
    private static final String TAG = "Pcfg";

    private boolean boardShowDigits;

    /**
     * Режим отладки.
     */
    private boolean debug;

    /**
     * Отвергать вызовы от игроков-компьютеров.
     */
    private boolean ignoreComps;

    /**
     * Нижняя граница рейтинга для оппонентов в обычных партиях, 0 - без ограничений.
     */
    private int minimalOpponentRating;

    /**
     * Верхняя граница рейтинга для оппонентов в обычных партиях, 3000 - без ограничений.
     */
    private int maximalOpponentRating = 3000;

    /**
     * Нижняя граница рейтинга для оппонентов в блиц-партиях, 0 - без ограничений.
     */
    private int minimalOpponentBlitzRating;

    /**
     * Верхняя граница рейтинга для оппонентов в блиц-партиях, 3000 - без ограничений.
     */
    private int maximalOpponentBlitzRating = 3000;

    /**
     * Не добавлять ход в "заготовки".
     */
    private boolean noPremove;

    /**
     * Taken from the profile by set(Uconfig), alongside noPremove, and compared in equals.
     */
    private boolean premove;

    /**
     * Starts true and is not compared by equals, so two configs that differ only here count as
     * equal.
     */
    private boolean queen = true;

    /**
     * Показывать всплывающие окна при появлении события (например, корреспонденции).
     */
    private boolean popup = true;

    /**
     * Спрашивать подтверждение на Ничью.
     */
    private boolean drawConfirmation = true;

    /**
     * Ограничить время задержки сигналов.
     */
    private boolean lagLimitation = true;

    /**
     * Показывать рейтинг:
     * 0 - 'обычный',
     * 1 - 'блиц'.
     */
    private ShowRatingType showRating = ShowRatingType.COMMON;

    /**
     * Like queen, this field is left out of equals.
     */
    private boolean showLag;
    /**
     * Compared in equals but not copied from the profile by set(Uconfig).
     */
    private boolean sound;

    /**
     * Preferred time control; it stays null until getTimeControl, setTimeControlMin/Add or
     * setTimeControl fills it, and equals never compares it.
     */
    private TimeControl tc;

    /**
     * Начало диапазона минутного контроля.
     */
    private int minTcMin = -1;

    /**
     * Конец диапазона минутного контроля.
     */
    private int maxTcMin = -1;

    /**
     * Начало диапазона секундной добавки ко времени.
     */
    private int minTcAdd = -1;

    /**
     * Конец диапазона секундной добавки ко времени.
     */
    private int maxTcAdd = -1;

    /**
     * Keeps the field defaults: rating limits from 0 to 3000, time-control ranges at -1, and
     * popup, queen, draw confirmation and lag limitation turned on.
     */
    public PlayerConfig() {
    }

    /**
     * Используется для задания конфигурации из профиля.
     */
    public void set(Uconfig cfg) {
        // Only the premove flags, rating limits and time-control ranges come from the profile;
        // popup, sound, debug, showRating and tc keep their current values.
        premove = cfg.premove;
        ignoreComps = cfg.ignoreComps;
        noPremove = cfg.noPremove;

        minimalOpponentRating = cfg.minimalOpponentRating;
        maximalOpponentRating = cfg.maximalOpponentRating;
        minimalOpponentBlitzRating = cfg.minimalOpponentBlitzRating;
        maximalOpponentBlitzRating = cfg.maximalOpponentBlitzRating;

        minTcMin = cfg.minTcMin;
        maxTcMin = cfg.maxTcMin;
        minTcAdd = cfg.minTcAdd;
        maxTcAdd = cfg.maxTcAdd;
    }

    /**
     * @param min Время на всю партию в минутах.
     */
    public void setTimeControlMin(int min) {

        // Zero or negative minutes are ignored, and the existing time control is kept.
        if (min <= 0) {
            return;
        }

        // Keeps the current increment: with tc at 10 min + 3 s, a call with 5 gives 5 min + 3 s;
        // with no tc yet, the increment is TimeControl.ADD_DEFAULT.
        int add = TimeControl.ADD_DEFAULT;
        if (tc != null) {
            add = tc.getAdd();
        }
        tc = new TimeControl(min, add);
    }

    /**
     * @param secs Добавка ко времени в секундах, прибавляется после каждого хода.
     */
    public void setTimeControlAdd(int secs) {

        // Zero is accepted as a game with no increment; only negative values are ignored.
        if (secs < 0) {
            return;
        }

        // Mirrors setTimeControlMin: the minutes are kept from tc or taken from
        // TimeControl.MIN_DEFAULT, so 15 min + 0 s with secs 2 becomes 15 min + 2 s.
        int min = TimeControl.MIN_DEFAULT; 
        if (tc != null) {
            min = tc.getMin();
        }

        tc = new TimeControl(min, secs);
    }

    public TimeControl getTimeControl() {

        // Created on first read and cached, so later calls return the same object until a setter
        // replaces it.
        if (tc == null) {
            tc = new TimeControl();
        }

        return tc;
    }

    /**
     * Отрабатывает внесение изменений в конфигурке из настроечной формы.
     */
    public void setShowRating(String type) {

        // Calling equals on the constant also handles a null type, which, like any other string,
        // gives COMMON.
        showRating = SUPER_BLITZ.equals(type)
                ? ShowRatingType.BLITZ
                : ShowRatingType.COMMON;
    }
    
    @Override
    public Object clone() {

        Object res = null;

        try {
            // Shallow copy: the clone shares the original's TimeControl until either one replaces
            // it through a setter. Since the class implements Cloneable, Object.clone does not
            // throw here.
            res = super.clone();
        } catch (CloneNotSupportedException e) {
        }

        return res;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        // Compares every flag, rating limit and time-control range field one by one; queen,
        // showLag and tc are not compared.
        PlayerConfig  other = (PlayerConfig) obj;

        if (other.popup != popup) {
            return false;
        }
        
        if (other.sound != sound) {
            return false;
        }
        
        if (other.drawConfirmation != drawConfirmation) {
            return false;
        }
                
        if (other.premove != premove) {
            return false;
        }
        
        if (other.lagLimitation != lagLimitation) {
            return false;
        }
        
        if (other.showRating != showRating) {
            return false;
        }
        
        if (other.ignoreComps != ignoreComps) {
            return false;
        }
        
        if (other.noPremove != noPremove) {
            return false;
        }

        if (other.minimalOpponentRating != minimalOpponentRating) {
            return false;
        }

        if (other.maximalOpponentRating != maximalOpponentRating) {
            return false;
        }
        
        if (other.minimalOpponentBlitzRating != minimalOpponentBlitzRating) {
            return false;
        }

        if (other.maximalOpponentBlitzRating != maximalOpponentBlitzRating) {
            return false;
        }
        
        if (other.minTcMin != minTcMin) {
            return false;
        }
        
        if (other.maxTcMin != maxTcMin) {
            return false;
        }
        
        if (other.minTcAdd != minTcAdd) {
            return false;
        }
        
        if (other.maxTcAdd != maxTcAdd) {
            return false;
        }

        if (other.debug != debug) {
            return false;
        }
        
        return (other.boardShowDigits == boardShowDigits);
    }
    
    public int getMaxTcAdd() {
    	return maxTcAdd;
    }
    
    public int getMaxTcMin() {
    	return maxTcMin;
    }
    
    public int getMaximalOpponentBlitzRating() {
    	return maximalOpponentBlitzRating;
    }
    
    public int getMaximalOpponentRating() {
    	return maximalOpponentRating;
    }
    
    public int getMinTcAdd() {
    	return minTcAdd;
    }
    
    public int getMinTcMin() {
    	return minTcMin;
    }
    
    public int getMinimalOpponentBlitzRating() {
    	return minimalOpponentBlitzRating;
    }
    
    public int getMinimalOpponentRating() {
    	return minimalOpponentRating;
    }
    
    public ShowRatingType getShowRating() {
    	return showRating;
    }

    @Override
    public int hashCode() {
        // Every instance gets the same hash code, which stays consistent with equals whatever
        // fields differ.
        return 0;
    }

    public boolean isBoardShowDigits() {
        return boardShowDigits;
    }

    public boolean isDebug() {
    	return debug;
    }
    
    public boolean isDrawConfirmation() {
    	return drawConfirmation;
    }
    
    public boolean isIgnoreComps() {
    	return ignoreComps;
    }
    
    public boolean isLagLimitation() {
        return lagLimitation;
    }
    
    public boolean isNoPremove() {
        return noPremove;
    }
    
    public boolean isPopup() {
    	return popup;
    }
    
    public boolean isPremove() {
    	return premove;
    }
    
    public boolean isQueen() {
    	return queen;
    }
    
    public boolean isShowLag() {
    	return showLag;
    }
    
    public boolean isSound() {
    	return sound;
    }

    public void setBoardShowDigits(boolean boardShowDigits) {
        this.boardShowDigits = boardShowDigits;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    
    public void setDrawConfirmation(boolean drawConfirmation) {
    	this.drawConfirmation = drawConfirmation;
    }
    
    public void setIgnoreComps(boolean ignoreComps) {
    	this.ignoreComps = ignoreComps;
    }

    public void setLagLimitation(boolean lagLimitation) {
        this.lagLimitation = lagLimitation;
    }
    
    public void setMaxTcAdd(int maxTcAdd) {
    	this.maxTcAdd = maxTcAdd;
    }
    
    public void setMaxTcMin(int maxTcMin) {
    	this.maxTcMin = maxTcMin;
    }
    
    public void setMaximalOpponentBlitzRating(int maximalOpponentBlitzRating) {
    	this.maximalOpponentBlitzRating = maximalOpponentBlitzRating;
    }
    
    public void setMaximalOpponentRating(int maximalOpponentRating) {
    	this.maximalOpponentRating = maximalOpponentRating;
    }
    
    public void setMinTcAdd(int minTcAdd) {
    	this.minTcAdd = minTcAdd;
    }
    
    public void setMinTcMin(int minTcMin) {
    	this.minTcMin = minTcMin;
    }
    
    public void setMinimalOpponentBlitzRating(int minimalOpponentBlitzRating) {
    	this.minimalOpponentBlitzRating = minimalOpponentBlitzRating;
    }
    
    public void setMinimalOpponentRating(int minimalOpponentRating) {
    	this.minimalOpponentRating = minimalOpponentRating;
    }
    
    public void setNoPremove(boolean noPremove) {
    	this.noPremove = noPremove;
    }
    
    public void setPopup(boolean popup) {
    	this.popup = popup;
    }
    
    public void setPremove(boolean premove) {
    	this.premove = premove;
    }
    
    public void setQueen(boolean queen) {
    	this.queen = queen;
    }
    
    public void setShowLag(boolean showLag) {
    	this.showLag = showLag;
    }
    
    public void setShowRating(ShowRatingType showRating) {
    	this.showRating = showRating;
    }
    
    public void setSound(boolean sound) {
    	this.sound = sound;
    }

    /**
     * Stores the given object as is, without the checks in setTimeControlMin/Add; passing null
     * makes the next getTimeControl build a default again.
     */
    public void setTimeControl(TimeControl timeControl) {
        this.tc = timeControl;
    }
}
