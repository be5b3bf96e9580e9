package ru.valsatro.achess.hall;

import ru.valsatro.achess.ui.GridDataModel;
import ru.valsatro.achess.ui.IGridColumn;

/**
 * Base grid class.
 */
public abstract class BaseGridDataModel extends GridDataModel {

    // lag grades:               1   2   3      4       5
    private static final int[] lagGrades = {300, 500, 1000, 5000, 32000};

    // Main user's ID.
    protected int memId;

    /**
     * Basic constructor.
     */
    public BaseGridDataModel(IGridColumn[] columns) {
        super(columns);
    }

    public BaseGridDataModel(int userId, IGridColumn[] columns) {
        super(userId, columns);
    }

    /**
     * Called when main user updated in userModel. Remembers its ID.
     */
    public void setMainUser(User user) {
        if (null != user)
            memId = user.id;
    }

    /**
     * Converts lag from ms to image code.
     */
    public ImageCode lagMsToImage(int lagMs) {
        // Negative lag means unknown and gets its own code, 16, below every graded code.
        if (lagMs < 0)
            return ImageCode.valueOf(IHallImages.LAG_0);

        // m ends at 4 when no grade up to 5000 matches, so only grades 1..4 are compared.
        int m;
        for (m = 0; m < 4; m++)
            if (lagMs <= lagGrades[m])
                break;

        // Maps lag to codes 17..21; for example, 700 ms stops at m=2 and gives 19. Anything over
        // 5000 gives 21, so lagGrades[4] is never read.
        return ImageCode.valueOf(IHallImages.LAG_0 + ++m);
    }

}
