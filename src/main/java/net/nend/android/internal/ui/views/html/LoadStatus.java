/*
 * States of a load; a finished page turns only INCOMPLETE into COMPLETED.
 */
package net.nend.android.internal.ui.views.html;

public enum LoadStatus {
    INCOMPLETE,
    COMPLETED,
    FAILED
}
