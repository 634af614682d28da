package com.beldalia.database;

import android.view.View;

/**
 * Unique view ids for views inflated from the same layout more than once (their pagers).
 */
public class Sequence {

    public static int next() {
        return View.generateViewId();
    }
}
