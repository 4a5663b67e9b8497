package net.rendavo.cheikhabdelhamidkichk;

/**
 * Stands for the blinker of the current-time view. The screens only construct it; nothing
 * starts it, so it neither keeps nor schedules the step.
 */
public class TitleBlinker {
    /**
     * No reference to step is kept, so it can be collected once the caller drops it.
     */
    public TitleBlinker(Runnable step) {
        // the step is never run
    }
}
