package dev.lap.nbtchest.parallel;

import java.util.function.Consumer;

/**
 * Per-player mutable editor state for the parallel-preset editor, plus the
 * one-shot "awaiting chat input" slot used for async text prompts.
 *
 * <p>Each session is created on demand by {@link ParallelEditorListener} and
 * owned per-player.
 */
public class ParallelEditorSession {

    /**
     * Set by the listener before any screen that reads them opens.
     */
    private String currentPreset;
    private String currentSubKey;
    /**
     * The last requested sub-action list page, used by Go Back from the type selector and the
     * field editor.
     */
    private int subListPage;

    private boolean awaitingInput;
    private String promptLine;
    private Consumer<String> inputCallback;

    public String getCurrentPreset() {
        return currentPreset;
    }

    public void setCurrentPreset(String currentPreset) {
        this.currentPreset = currentPreset;
    }

    public String getCurrentSubKey() {
        return currentSubKey;
    }

    public void setCurrentSubKey(String currentSubKey) {
        this.currentSubKey = currentSubKey;
    }

    public int getSubListPage() {
        return subListPage;
    }

    public void setSubListPage(int subListPage) {
        this.subListPage = subListPage;
    }

    /** Arm a one-shot chat prompt. {@code callback} fires with the next chat line. */
    public void awaitInput(String promptLine, Consumer<String> callback) {
        // Arming a new prompt replaces any pending one; the previous callback is dropped without
        // being called.
        this.awaitingInput = true;
        this.promptLine = promptLine;
        this.inputCallback = callback;
    }

    public boolean isAwaitingInput() {
        return awaitingInput;
    }

    public String getPromptLine() {
        return promptLine;
    }

    /**
     * Deliver a chat response. Clears the pending prompt state *before* invoking
     * the callback so the callback may re-arm a fresh prompt without being
     * clobbered afterwards.
     */
    public void consumeInput(String value) {
        Consumer<String> cb = inputCallback;
        clearInput();
        if (cb != null) cb.accept(value);
    }

    /**
     * All three fields are reset together so isAwaitingInput() and the stored callback always
     * agree.
     */
    public void clearInput() {
        this.awaitingInput = false;
        this.promptLine = null;
        this.inputCallback = null;
    }
}
