/*
 * Single-method callback through which a received Measure is handed to implementers.
 */
package komm;

import objects.Measure;

public interface MeasureListener {

    public void receive_measure(Measure meas);
}
