package javax.microedition.sensor;

import javax.microedition.io.Connection;

/** Stand-in for JSR 256 (see SensorManager): an open sensor. */
public interface SensorConnection extends Connection {
    void setDataListener(DataListener listener, int bufferSize);
}
