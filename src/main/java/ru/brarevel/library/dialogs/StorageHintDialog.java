package ru.brarevel.library.dialogs;

import ru.eyescream.matthew.R;

/**
 * Hint about where the audio is stored: a HintDialog with its own layout.
 */
public class StorageHintDialog extends HintDialog {

    public StorageHintDialog() {
        // Set in the constructor, so the layout is in place before any lifecycle callback runs.
        setLayoutResId(R.layout.storage_hint);
    }
}
