/*
 * Integer codes for hall list icons, plus lookup of a drawable by code or by user category and
 * sizing hooks. The codes are not in declaration order: FM is 10, while DND to COMP take 7 to 9.
 * MAX_IMAGE_CODE is one past the highest code, 22 + 1 = 23. CHALLENGE_SENT reuses that value, so
 * it lies outside the 0–22 range.
 */
package ru.valsatro.achess.hall;

import android.graphics.drawable.Drawable;

public interface IHallImages {

    int PLAY = 0;
    int TOUR_PLAY = 1;
    int CLUB_PLAY = 2;
    int TSAR_PLAY = 3;
    int CLUB = 4;
    int GM = 5;
    int IM = 6;
    int FM = 10;
    int DND = 7;
    int GDND = 8;
    int COMP = 9;
    int TUTOR_FREE = 11;
    int TUTOR_BUSY = 12;
    int LECTURE = 13;
    int SEEK = 14;
    int MOBILE = 15;
    int LAG_0 = 16;
    int LAG_1 = 17;
    int LAG_2 = 18;
    int LAG_3 = 19;
    int LAG_4 = 20;
    int LAG_5 = 21;
    int ANDROID = 22;
    int MAX_IMAGE_CODE = ANDROID + 1;
    int CHALLENGE_SENT = MAX_IMAGE_CODE;

    Drawable getImage(int imgNum);

    Drawable getImageByCategory(int category);

    void setRowHeight(int height);

    int getImageWidth();

    int getWideImageWidth();

}
