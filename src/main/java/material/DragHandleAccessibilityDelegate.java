package material;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.bottomsheet.BottomSheetDragHandleView;

/**
 * Accessibility command that hands the action to the bottom-sheet drag handle.
 */
public final class DragHandleAccessibilityDelegate implements AccessibilityViewCommand {
    public final BottomSheetDragHandleView dragHandle;

    public DragHandleAccessibilityDelegate(BottomSheetDragHandleView dragHandleView) {
        dragHandle = dragHandleView;
    }

    @Override
    public final boolean perform(View host, AccessibilityViewCommand.CommandArguments args) {
        // Reports whether the handle handled the action.
        return BottomSheetDragHandleView.g(dragHandle);
    }
}
