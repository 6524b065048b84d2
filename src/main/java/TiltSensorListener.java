/*
 * Registers with buffer size 1; each callback stores the first integer of channels 0 and 1 as
 * sensorX and sensorY and adds that pair to the sample ring.
 */
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

class TiltSensorListener implements DataListener {
    public TiltSensorListener(SensorConnection sc) {
        sc.setDataListener(this, 1);
    }

    public void dataReceived(SensorConnection conn, Data[] data, boolean flag) {
        TiltController.sensorX = data[0].getIntValues()[0];
        TiltController.sensorY = data[1].getIntValues()[0];
        TiltController.addSample(TiltController.sensorX, TiltController.sensorY);
    }
}
