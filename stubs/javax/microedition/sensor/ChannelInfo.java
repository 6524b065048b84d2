package javax.microedition.sensor;

/** Stand-in for JSR 256 (see SensorManager): describes one channel of a sensor. */
public interface ChannelInfo {
    int TYPE_INT = 2;

    int getDataType();
}
