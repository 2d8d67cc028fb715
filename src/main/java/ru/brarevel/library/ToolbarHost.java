/*
 * Contract for an activity that exposes its toolbar and can remove the toolbar's navigation icon.
 */
package ru.brarevel.library;

import androidx.appcompat.widget.Toolbar;

public interface ToolbarHost {
    void hideNavigationIcon();
    Toolbar getToolbar();
}
