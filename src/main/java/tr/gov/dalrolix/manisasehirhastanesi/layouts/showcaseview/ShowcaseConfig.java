/*
 * Holds the showcase delay, which defaults to 0 and so shows the step without waiting.
 */
package tr.gov.dalrolix.manisasehirhastanesi.layouts.showcaseview;

/**
 * Settings of a ShowcaseView: the delay before its step appears.
 */
public class ShowcaseConfig {

    private long delay;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * Package-private: only ShowcaseView reads it, as the postDelayed delay in milliseconds.
     */
    long getDelay() {
        return delay;
    }
}
