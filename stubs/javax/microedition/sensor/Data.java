package javax.microedition.sensor;

/** Stand-in for JSR 256 (see SensorManager): the values of one channel. */
public interface Data {
    int[] getIntValues();
}
