/*
 * Contract for selecting photos: test, toggle, count and clear selected items.
 */
package com.mirilio.fj.base;

import com.mirilio.fj.db.entry.Photo;

public interface Selectable {
    boolean isSelected(Photo item);
    void clearSelection();
    int getSelectedItemCount();
    void toggleSelection(Photo item);
}
