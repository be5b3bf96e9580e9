package ru.valsatro.achess.control;

import android.graphics.drawable.Drawable;

import java.net.URL;

import ru.valsatro.achess.hall.IHallImages;

/**
 * This service provides interface to web, links and any other functions imitated browser behavior.
 */
public interface IDocumentService {

    void showDocument(String arc_url);
    Drawable getImage(String name);
    Drawable getImage(URL url);
    URL getCodeBase();
    String getDocBase();
    String getIdentity();
    IHallImages getHallImages();

    void redirect(String url);
}
