/*
 * Callback for one analytics event, handed an optional title.
 */
package com.allalin.pageslibrary.models.interfaces

interface TWXCallbackAnalyticEvent {
    fun registerAnalyticEvent(title: String?)
}
