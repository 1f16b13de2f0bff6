/*
 * Stand-in for the materialshowcaseview library's ShowcaseConfig: no package registry serves that
 * library, so this is a small working replacement. It holds what a MaterialShowcaseSequence
 * applies to each of its items.
 */
package uk.co.deanwild.materialshowcaseview;

/**
 * Only the delay is kept; the library's class also holds colours, shape and fade settings.
 */
public class ShowcaseConfig {
    long delay;

    /** Milliseconds each item of a sequence waits before it shows. */
    public void setDelay(long delay) {
        this.delay = delay;
    }
}
