/*
 * Callback for one step; StepDetector passes -1, StepService passes its total.
 */
package org.jalmeno.md.drivers.steps;

public interface StepListener {
    void onStep(int counter);
}
