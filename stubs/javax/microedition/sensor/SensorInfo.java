package javax.microedition.sensor;

/** Stand-in for JSR 256 (see SensorManager): describes a sensor found. */
public interface SensorInfo {
    ChannelInfo[] getChannelInfos();

    String getUrl();
}
