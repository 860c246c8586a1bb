package unnamed;

import android.app.Activity;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;

/** Opens the dialog that picks one renderer's tracks and applies the choice to the selector. */
public class TrackSelectionHelper {

    /**
     * Choices made in the dialog are applied to this selector.
     */
    private final DefaultTrackSelector selector;

    /**
     * The selector was built with the adaptive factory, so it makes the adaptive selections that
     * the dialog allows.
     */
    public TrackSelectionHelper(DefaultTrackSelector selector,
                                ExoTrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.selector = selector;
    }

    /** The dialog reads the tracks from the selector's current mapped track info. */
    public void showSelectionDialog(Activity activity, CharSequence title, MappedTrackInfo trackInfo,
                                    int rendererIndex) {
        // The disable option lets the user turn the renderer off. Adaptive selections allow
        // picking several tracks of one renderer.
        new TrackSelectionDialogBuilder(activity, title, selector, rendererIndex)
                .setShowDisableOption(true)
                .setAllowAdaptiveSelections(true)
                .build()
                .show();
    }
}
