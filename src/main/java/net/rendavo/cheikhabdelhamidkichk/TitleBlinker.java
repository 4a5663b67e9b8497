package net.rendavo.cheikhabdelhamidkichk;

/**
 * Holds the step that blinks the current-time view. The screens only construct it; nothing
 * starts it, so it keeps the step and does not schedule it.
 */
public class TitleBlinker {
    private final Runnable step;

    public TitleBlinker(Runnable step) {
        this.step = step;
    }
}
