/*
 * Sets the acceleration property before start and waits until the sampled tilt reaches 63. From a
 * reset, two updates move the tilt to 2; after the reading flips to -100, five updates take it to
 * -3, so each update moves toward the average by a small step.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J14's sensor part: readings from the sensor stand-in steer the glass. */
public class SensorTest {
    @Test
    public void sensorReadingsMoveTheTiltTowardTheirAverage() throws Exception {
        System.setProperty("sensor.acceleration", "100,0");
        Emulator.start();
        assertTrue(TiltController.sensorAvailable);
        Emulator.waitFor(() -> TiltController.computeTiltFromSamples() == 63);
        assertEquals(100, TiltController.sensorX);

        TiltController.reset();
        TiltController.state = 1;
        TiltController.update();
        TiltController.update();
        assertEquals(2, TiltController.tilt);

        System.setProperty("sensor.acceleration", "-100,0");
        Emulator.waitFor(() -> TiltController.computeTiltFromSamples() == -63);
        for (int k = 0; k < 5; k++) TiltController.update();
        assertEquals(-3, TiltController.tilt);
    }
}
