/*
 * Supplies the icon drawables for hall grid rows, sized to the current row height. The constructor
 * loads the base drawables into an array indexed by the image-code constants. At the base row
 * height of 30 they are returned unchanged. At any other height each bitmap is scaled on its first
 * request and cached in scaledImages until setRowHeight changes the height. getCategoryCode maps
 * category ids to the club and title images.
 */
package ru.valsatro.achess.hall;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import ru.valsatro.dchess.R;

public final class HallImages implements IHallImages {

    /**
     * Row height at which the base images are used without scaling.
     */
    private static final int BASE_ROW_HEIGHT = 30;

    /**
     * Target icon height in pixels at the base row height. scale() fits each bitmap's intrinsic
     * height to this value and then applies the row-height ratio.
     */
    private final static int BASE_IMG_HEIGHT = 22;

    private Resources resources;
    private Drawable[] baseImages;

    private Drawable[] scaledImages;
    private int rowHeight;

    public HallImages(Resources resources) {
        this.resources = resources;
        // Both arrays have 24 slots; the bounds checks and the loop in setRowHeight rely on
        // MAX_IMAGE_CODE being below 24.
        this.scaledImages = new Drawable[24];
        baseImages = new Drawable[24];
        baseImages[PLAY] = resources.getDrawable(R.drawable.play);
        baseImages[TOUR_PLAY] = resources.getDrawable(R.drawable.tplay);
        baseImages[CLUB_PLAY] = resources.getDrawable(R.drawable.cplay);
        // TSAR_PLAY reuses the TOUR_PLAY drawable.
        baseImages[TSAR_PLAY] = baseImages[TOUR_PLAY];
        baseImages[CLUB] = resources.getDrawable(R.drawable.club);
        baseImages[GM] = resources.getDrawable(R.drawable.gm);
        baseImages[IM] = resources.getDrawable(R.drawable.im);
        baseImages[FM] = resources.getDrawable(R.drawable.fm);
        baseImages[DND] = resources.getDrawable(R.drawable.dnd);
        baseImages[GDND] = resources.getDrawable(R.drawable.gdnd);
        baseImages[COMP] = resources.getDrawable(R.drawable.comp);
        baseImages[TUTOR_BUSY] = resources.getDrawable(R.drawable.tutor_b);
        baseImages[LECTURE] = resources.getDrawable(R.drawable.lecture);
        baseImages[LAG_0] = resources.getDrawable(R.drawable.lag_u);
        baseImages[LAG_1] = resources.getDrawable(R.drawable.lag_1);
        baseImages[LAG_2] = resources.getDrawable(R.drawable.lag_2);
        baseImages[LAG_3] = resources.getDrawable(R.drawable.lag_3);
        baseImages[LAG_4] = resources.getDrawable(R.drawable.lag_4);
        baseImages[LAG_5] = resources.getDrawable(R.drawable.lag_5);
        baseImages[CHALLENGE_SENT] = resources.getDrawable(R.drawable.chal_sent);
        baseImages[MOBILE] = resources.getDrawable(R.drawable.mobile);
        baseImages[ANDROID] = resources.getDrawable(R.drawable.android);
        rowHeight = BASE_ROW_HEIGHT;
    }

    @Override
    public Drawable getImage(int imgCode) {
        // Codes out of range give null, and so do codes with no loaded drawable.
        if (imgCode < 0 || imgCode > MAX_IMAGE_CODE) return null;
        if (rowHeight == BASE_ROW_HEIGHT)
            return baseImages[imgCode];
        Drawable res = scaledImages[imgCode];
        if (res != null) {
            return res;
        }
        res = baseImages[imgCode];
        if (res == null) {
            return null;
        }
        // Nine-patch images are cached unscaled. Every other drawable is cast to BitmapDrawable
        // for scaling.
        if ((res instanceof NinePatchDrawable)) {
            scaledImages[imgCode] = res;
            return res;
        }
        res = scale((BitmapDrawable) res);
        scaledImages[imgCode] = res;
        return res;
    }

    @Override
    public Drawable getImageByCategory(int categoryId) {
        int imgId = getCategoryCode(categoryId);
        // Unlike getImage, code 0 is rejected here, because getCategoryCode returns 0 for "no
        // image".
        if (imgId <= 0 || imgId > MAX_IMAGE_CODE) return null;
        if (rowHeight == BASE_ROW_HEIGHT)
            return baseImages[imgId];
        Drawable res = scaledImages[imgId];
        if (res != null) {
            return res;
        }
        res = baseImages[imgId];
        if (res == null) {
            return null;
        }
        if ((res instanceof NinePatchDrawable)) {
            scaledImages[imgId] = res;
            return res;
        }
        res = scale((BitmapDrawable) res);
        scaledImages[imgId] = res;
        return res;
    }

    private Drawable scale(BitmapDrawable bmp) {
        // Example: rowHeight 45 and an intrinsic height of 44 give 45/30 × 22/44 = 1.5 × 0.5 =
        // 0.75, so the bitmap becomes 33 px high, which is 22 × 1.5.
        float koef = ((float) rowHeight) / BASE_ROW_HEIGHT * (((float) BASE_IMG_HEIGHT) / bmp.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(koef, koef);
        Bitmap b1 = bmp.getBitmap();
        // The last argument turns on filtering when the bitmap is resampled.
        Bitmap b2 = Bitmap.createBitmap(b1, 0, 0, b1.getWidth(), b1.getHeight(), matrix, true);
        return new BitmapDrawable(resources, b2);
    }

    /**
     * Negative ids, 3 and any id above 4 all map to 0.
     */
    public static int getCategoryCode(int categoryId) {
        if (categoryId < 0) {
            return 0;
        }
        switch (categoryId) {
            case 0:
                return CLUB;
            case 1:
                return GM;
            case 2:
                return IM;
            case 4:
                return FM;
        }
        return 0;
    }

    public static ImageCode getCategoryImageCode(int categoryId) {
        if (categoryId < 0) {
            return null;
        }
        int imgCode = getCategoryCode(categoryId);
        return (imgCode > 0) ? ImageCode.valueOf(imgCode) : null;
    }

    @Override
    public void setRowHeight(int height) {
        // Setting the same height keeps the scaled cache; any change clears it, so images are
        // rescaled lazily.
        if (rowHeight == height) {
            return;
        }
        rowHeight = height;
        for (int i = 0; i <= MAX_IMAGE_CODE; i++) {
            scaledImages[i] = null;
        }
    }

    @Override
    public int getImageWidth() {
        // The width of the CLUB icon stands for a normal icon, and LAG_0 stands for a wide one;
        // either gives 0 when the image is missing.
        return getImageWidth(CLUB);
    }

    @Override
    public int getWideImageWidth() {
        return getImageWidth(LAG_0);
    }

    private int getImageWidth(int imgCode) {
        Drawable img = getImage(imgCode);
        return (img != null) ? img.getMinimumWidth() : 0;
    }
}
