package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's acceleration sensor (JSR 256, see SensorManager). MicroEmulator opens
 * "sensor:" URLs with this class. Once a listener is set, a daemon thread hands it the readings
 * of the system property "sensor.acceleration" ("x,y") every 40 ms, one value per channel.
 */
public class Connection implements ConnectionImplementation, SensorConnection, SensorInfo, ChannelInfo {
    private volatile boolean open = true;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        return new Connection();
    }

    public ChannelInfo[] getChannelInfos() {
        return new ChannelInfo[] { this, this };
    }

    public int getDataType() {
        return TYPE_INT;
    }

    public String getUrl() {
        return "sensor:acceleration";
    }

    public void setDataListener(final DataListener listener, int bufferSize) {
        Thread thread = new Thread() {
            public void run() {
                while (open) {
                    String[] xy = System.getProperty("sensor.acceleration", "0,0").split(",");
                    listener.dataReceived(Connection.this,
                            new Data[] { value(xy[0]), value(xy[1]) }, false);
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private static Data value(String reading) {
        final int[] values = { Integer.parseInt(reading.trim()) };
        return new Data() {
            public int[] getIntValues() {
                return values;
            }
        };
    }

    public void close() {
        open = false;
    }
}
