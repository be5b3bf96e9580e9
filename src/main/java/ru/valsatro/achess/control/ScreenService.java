package ru.valsatro.achess.control;

import android.app.Activity;

import ru.valsatro.achess.chal.ChallengesActivity;
import ru.valsatro.achess.ui.UiDispatcher;

/**
 * Сервис поддержки отображения активити, изменяет Popup в зависимости от активити.
 *
 */
public class ScreenService implements IService {

    public static final String TAG = "ScreenService";

    /**
     * Основной (родной) пакет игры, по нему определяется, можно ли показывать Popup.
     */
    private static final String APP_PACKAGE = "ru.valsatro";

    /**
     * При true Popup не отображается.
     */
    private boolean dontInterrupt;

    /**
     * Флаг сигнализирует, что ждем когда освободится экран для сообщения о Вызове.
     */
    private boolean toChallenge;

    public void debug(String msg) {
        ApplicationContext.getInstance().showMessage(TAG + ": " + msg);
    }

    /**
     * Активити поднято наверх, возможно следует запрятать Popup.
     */
    public void onActivityResumed(Activity activity) {

        // Marker activities block popups; a popup that arrives meanwhile is deferred by
        // onChallenge until an app activity resumes.
        if (activity instanceof IUninterruptible) {
            dontInterrupt = true;
        } else {
            // Не показываем Popup над активити чужих пакетов.
            String name = activity.getClass().getPackage().getName();
            // Popups are allowed only over activities whose package starts with "ru.valsatro"; any
            // other resumed activity blocks them.
            if (!name.startsWith(APP_PACKAGE)) {
                dontInterrupt = true;
            } else {
                dontInterrupt = false;
                // Resuming an app activity clears the block and then shows any challenge that was
                // deferred earlier.
                service(activity);
            }
        }
    }

    public void onActivityPaused(Activity activity) {
    }

    /**
     * Исполняет отложенное.
     */
    public void service(Activity activity) {

        if (toChallenge) {
            onChallenge();
        }
    }

    /**
     * Обрабатывает событие Предложен Вызов на партию.
     */
    public void onChallenge() {

        if (dontInterrupt) {
            // Откладываем показ до освобождения экрана.
            toChallenge = true;
        } else {
            // The flag is cleared before starting the activity so the same challenge is not shown
            // twice on a later resume.
            toChallenge = false;
            UiDispatcher.startActivity(ChallengesActivity.class, 
                    "popup", true);
        }
    }

    public boolean isUninterruptible() {
        return dontInterrupt;
    }
}
