package com.allalin.pageslibrary.helper

import android.view.View

object TWXViewHelper {

    // Asks the parent chain (a pager, a scroll view) to stop or go on taking touch events away from the view
    fun requestDissalowViews(view: View, disallow: Boolean) {
        // A view with no parent yet asks nothing.
        view.parent?.requestDisallowInterceptTouchEvent(disallow)
    }
}
