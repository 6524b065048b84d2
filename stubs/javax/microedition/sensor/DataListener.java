package javax.microedition.sensor;

/** Stand-in for JSR 256 (see SensorManager): receives the readings of a sensor. */
public interface DataListener {
    void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
