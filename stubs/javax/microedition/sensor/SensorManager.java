package javax.microedition.sensor;

/**
 * Stand-in for the JSR 256 sensor API, which no package serves: the phone's acceleration sensor
 * is a device. Without the system property "sensor.acceleration" no sensor is found. With it
 * (readings "x,y", read again at every delivery) one acceleration sensor with two int channels is
 * reported; Connector.open of its URL gives org.microemu.cldc.sensor.Connection.
 */
public class SensorManager {
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if (System.getProperty("sensor.acceleration") == null || !"acceleration".equals(quantity)) {
            return new SensorInfo[0];
        }
        return new SensorInfo[] { new org.microemu.cldc.sensor.Connection() };
    }
}
