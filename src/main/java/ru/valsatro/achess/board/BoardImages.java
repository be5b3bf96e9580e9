/*
 * Supplies piece and lamp drawables scaled to the board's square size. Each piece has two source
 * images of nominal size 60 and 80. Requests up to 70 scale from the 60 set, and larger ones from
 * the 80 set. Scaled pieces are cached per color and piece for a single size. A request for a
 * different size empties the cache, so alternating between two sizes rescales every time.
 */
package ru.valsatro.achess.board;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import ru.valsatro.dchess.R;

public class BoardImages {

    private static final int[] imgSizes = new int[]{60, 80};
    private static final int MIDDLE_IMG_SIZE = 70;

    private int size;

    /**
     * Indexed [color][source set][piece], with color 0 for white and 1 for black, and pieces 0 to
     * 5 from king to pawn.
     */
    private Drawable[][][] baseImages;
    /**
     * Cache of scaled pieces, valid only for the current size.
     */
    private Drawable[][] images;
    private Drawable lamp0;
    private Drawable lamp;
    private int lampSize;
    private Resources resources;

    public BoardImages(Resources resources){
        this.resources = resources;
        baseImages = new Drawable[2][2][6];
        images = new Drawable[2][6];
        baseImages[0][0][0]= resources.getDrawable(R.drawable.w_king_60);
        baseImages[0][0][1]= resources.getDrawable(R.drawable.w_queen_60);
        baseImages[0][0][2]= resources.getDrawable(R.drawable.w_rook_60);
        baseImages[0][0][3]= resources.getDrawable(R.drawable.w_bishop_60);
        baseImages[0][0][4]= resources.getDrawable(R.drawable.w_knight_60);
        baseImages[0][0][5]= resources.getDrawable(R.drawable.w_pawn_60);
        baseImages[1][0][0]= resources.getDrawable(R.drawable.b_king_60);
        baseImages[1][0][1]= resources.getDrawable(R.drawable.b_queen_60);
        baseImages[1][0][2]= resources.getDrawable(R.drawable.b_rook_60);
        baseImages[1][0][3]= resources.getDrawable(R.drawable.b_bishop_60);
        baseImages[1][0][4]= resources.getDrawable(R.drawable.b_knight_60);
        baseImages[1][0][5]= resources.getDrawable(R.drawable.b_pawn_60);
        baseImages[0][1][0]= resources.getDrawable(R.drawable.w_king_80);
        baseImages[0][1][1]= resources.getDrawable(R.drawable.w_queen_80);
        baseImages[0][1][2]= resources.getDrawable(R.drawable.w_rook_80);
        baseImages[0][1][3]= resources.getDrawable(R.drawable.w_bishop_80);
        baseImages[0][1][4]= resources.getDrawable(R.drawable.w_knight_80);
        baseImages[0][1][5]= resources.getDrawable(R.drawable.w_pawn_80);
        baseImages[1][1][0]= resources.getDrawable(R.drawable.b_king_80);
        baseImages[1][1][1]= resources.getDrawable(R.drawable.b_queen_80);
        baseImages[1][1][2]= resources.getDrawable(R.drawable.b_rook_80);
        baseImages[1][1][3]= resources.getDrawable(R.drawable.b_bishop_80);
        baseImages[1][1][4]= resources.getDrawable(R.drawable.b_knight_80);
        baseImages[1][1][5]= resources.getDrawable(R.drawable.b_pawn_80);
        lamp0=resources.getDrawable(R.drawable.lamp);
    }

    /**
     * For example, size 75 picks set 1 (nominal 80) and scales by 75/80 = 0.9375. Size 70 picks
     * set 0 and scales by 70/60.
     */
    Drawable getImage(int piece, int color, int size) {
        Drawable image;
        if (this.size == size) {
            if ((image = images[color][piece]) != null)
                return image;
        } else
            for (int i = 0; i <= 5; i++) {
                // A new size empties the cache for both colors before any image is rebuilt.
                images[0][i] = images[1][i] = null;
            }
        int isize = size <= MIDDLE_IMG_SIZE ? 0 : 1;
        image = baseImages[color][isize][piece];
        image=scale((BitmapDrawable)image,imgSizes[isize],size);
        images[color][piece] = image;
        // The new size also becomes the target for getLamp.
        this.size = size;
        return image;
    }

    public Drawable getLamp() {
        // The lamp follows the size of the last getImage call. Before any piece is requested, size
        // is 0 and the unscaled lamp is returned.
        if (lampSize == size && lamp != null)
            return lamp;
        lamp=size==0?lamp0:scale((BitmapDrawable) lamp0, imgSizes[size<=MIDDLE_IMG_SIZE?0:1], size);
        lampSize = size;
        return lamp;
    }

    private Drawable scale(BitmapDrawable image, int dsize, int msize) {
        // A single factor for both axes, the requested size over the nominal size, applied to the
        // bitmap's real width and height with filtering on.
        float scaleWidth = ((float) msize / dsize);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);
        Bitmap bm = image.getBitmap();
        bm = Bitmap.createBitmap(bm,
                0, 0,
                bm.getWidth(), bm.getHeight(), matrix, true);
        return new BitmapDrawable(resources, bm);
    }

}
