/*
 * Runs a tilt-steering sequence as a state machine stepped by update(): reset() waits one second
 * in state 2, state 0 raises both levels, state 1 steers from tilt, and state 3 waits two seconds
 * before restarting the level. Tilt comes from an accelerometer whose listener fills a ring of
 * eight (x, y) samples, or from touch when no usable sensor is found. All state is static and
 * shared with the listener and renderer.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

class TiltController {
    private static TiltSensorListener sensorListener;
    public static boolean sensorAvailable = false;
    private static int progress;
    public static int state;
    private static long stateStart;
    public static int[] samples = new int[16];
    public static int tilt;
    public static int sampleIndex;
    public static int sensorX;
    public static int sensorY;
    public static int leftLevel;
    public static int rightLevel;

    public static void loadImages() {
        try {
            byte[] data = ResourceLoader.readResource("/glass_empty.png");
            int len = data.length;
            int offset = SpriteSheet.findPaletteChunk(data, len);
            PitchRenderer.glassImage = Image.createImage(data, 0, len);
            // Darken the palette: red to half, green and blue to a quarter
            for (int p = 0; p < 768; p += 3) {
                int red = data[p + 0 + offset] & 0xFF;
                int green = data[p + 1 + offset] & 0xFF;
                int blue = data[p + 2 + offset] & 0xFF;
                red = (red * 128) >> 8;
                green = (green * 64) >> 8;
                blue = (blue * 64) >> 8;
                data[p + 0 + offset] = (byte) red;
                data[p + 1 + offset] = (byte) green;
                data[p + 2 + offset] = (byte) blue;
            }
            // PNG chunks carry a CRC, so the edited palette chunk gets a new checksum before the
            // second decode.
            SpriteSheet.writeCrc(data, offset);
            PitchRenderer.drinkImage = Image.createImage(data, 0, len);
            data = null;
        } catch (Exception ignored) {
        }
    }

    public static void startSensors() {
        sensorAvailable = false;
        try {
            // Devices without the sensor API throw NoClassDefFoundError, which is caught so
            // sensorAvailable stays false and touch steering is used.
            SensorInfo[] infos = SensorManager.findSensors("acceleration", null);
            int count = infos.length;
            for (int idx = 0; idx < count; idx++) {
                // The first sensor whose first channel reports ints is used, matching getIntValues
                // in the listener.
                if (infos[idx].getChannelInfos()[0].getDataType() == ChannelInfo.TYPE_INT) {
                    SensorConnection connection = (SensorConnection) Connector
                            .open(infos[idx].getUrl());
                    sensorListener = new TiltSensorListener(connection);
                    sensorAvailable = true;
                    break;
                }
            }
        } catch (Exception ignored) {
        } catch (NoClassDefFoundError ignored) {
        }
        loadImages();
    }

    public static void reset() {
        tilt = 0;
        progress = 0;
        leftLevel = 0;
        rightLevel = 0;
        state = 2;
        stateStart = System.currentTimeMillis();
    }

    /**
     * With a sensor, tilt moves at most one step per call toward the reading, e.g. tilt 4 and
     * reading 10 gives 5. Without one, holding touch pushes tilt two steps away from zero (0 goes
     * to 2), and releasing pulls it back, e.g. 4, 2, 0.
     */
    private static void updateTilt() {
        if (sensorAvailable) {
            int delta = computeTiltFromSamples() - tilt;
            if (delta < -1) {
                delta = -1;
            }
            if (delta > 1) {
                delta = 1;
            }
            tilt += delta;
        } else if (GameEngine.touchDown) {
            if (tilt >= 0) {
                tilt += 2;
            } else {
                tilt -= 2;
            }
        } else if (tilt != 0) {
            if (tilt > 0) {
                tilt -= 2;
            } else {
                tilt += 2;
            }
        }
    }

    /**
     * The ratio is scaled up by 1024 before the square root; the divisor must be nonzero, and
     * updateSteering passes sinT here.
     */
    private static int computeLevel(int divisor, int numerator, int scale) {
        return (((divisor >> 4) * (TrigTables.isqrt(((numerator << 10) / divisor) * (2 * scale)))) >> 13);
    }

    /**
     * value * 256 / divisor, e.g. fixedRatio(512, 1024) = 512.
     */
    private static int fixedRatio(int divisor, int value) {
        return (value << 8) / divisor;
    }

    /**
     * value * factor / 512, e.g. scaleFixed(1024, 3) = 6.
     */
    private static int scaleFixed(int value, int factor) {
        return (value * factor) >> 9;
    }

    public static void update() {
        switch (state) {
            case 0:
                // Reaches 90 after 45 calls, with leftLevel = 90 * 640 / 100 = 576.
                progress += 2;
                leftLevel = rightLevel = (progress * 640) / 100;
                if (progress >= 90) {
                    // In state 1, progress is the steering quantity, so it is set to a fixed start
                    // value here.
                    progress = 207360;
                    state = 1;
                }
                break;
            case 1:
                updateSteering();
                break;
            case 2:
                if (System.currentTimeMillis() - stateStart > 1000L) {
                    SoundPlayer.playTrack(0, 1);
                    state = 0;
                }
                break;
            case 3:
                // stateStart was set when the tilt limit was hit; after two seconds the screen
                // mode goes back to 0 and the level restarts.
                if (System.currentTimeMillis() - stateStart > 2000L) {
                    GameEngine.setScreenMode(0);
                    GameEngine.startLevel();
                }
        }
    }

    private static void updateSteering() {
        int reversed = 0;
        updateTilt();
        // Negative tilt is mirrored to positive here and swapped back before each return.
        if (tilt < 0) {
            tilt = -tilt;
            reversed = 1;
        }
        // A tilt of 63, the clamp limit of computeTiltFromSamples, ends steering: track 5 plays
        // and state 3 starts its two-second timer.
        if (tilt >= 63) {
            SoundPlayer.playTrack(5, 1);
            state = 3;
            stateStart = System.currentTimeMillis();
            if (reversed != 0) tilt = -tilt;
            return;
        }
        int sinT = TrigTables.sin(tilt);
        int cosT = TrigTables.cos(tilt);
        int cos180 = 180 * cosT;
        int sin180 = 180 * sinT;
        int negCos180 = -cos180;
        int negSin180 = -sin180;
        int negSin640 = -640 * sinT;
        int cos640 = 640 * cosT;
        int sumA = negSin640 + negCos180;
        int sumB = cos640 + negSin180;
        int scale = 377487360 / cosT;
        int cos180Hi = cos180 >> 12;
        int sin180Hi = sin180 >> 12;
        int negCos180Hi = negCos180 >> 12;
        int negSin180Hi = negSin180 >> 12;
        int sumAHi = sumA >> 12;
        int sumBHi = sumB >> 12;
        int target;
        // The first branch caps progress at an interpolated limit; the second handles progress
        // below its limit with computeLevel and converts any leftover linearly.
        if (sumBHi < sin180Hi) {
            int limit = scaleFixed(
                        negCos180Hi + (sumBHi - negSin180Hi)
                      * (cos180Hi - negCos180Hi) / (sin180Hi - negSin180Hi)
                      - sumAHi, sumBHi - negSin180Hi);
           
            if (progress > limit) {
                progress = limit;
            }
            target = computeLevel(sinT, cosT, progress);
        } else {
            int limit = scaleFixed(scale, sin180Hi - negSin180Hi);
            if (limit > progress) {
                target = computeLevel(sinT, cosT, progress);
            } else {
                int rest = progress - limit;
                int part = fixedRatio(scale, rest);
                // If the linear part would pass sumBHi - sin180Hi, the excess, times scale / 256,
                // comes off progress and part is recomputed.
                if (sumBHi - sin180Hi < part) {
                    int adjust = ((part - (sumBHi - sin180Hi)) * scale) >> 8;
                    progress -= adjust;
                    part = fixedRatio(scale, rest - adjust);
                }
                target = part + (sin180Hi - negSin180Hi);
            }
        }
        leftLevel = (target << 12) / cosT;
        // Both forms shift by 20 in total, but for large scale sinT is shifted first so that scale
        // * sinT stays within int range.
        if (scale > 32767) {
            rightLevel = leftLevel - ((scale * (sinT >> 6)) >> 14);
        } else {
            rightLevel = leftLevel - ((scale * sinT) >> 20);
        }
        // For negative tilt the levels are swapped back, so left and right follow the real
        // direction.
        if (reversed != 0) {
            int tmp = leftLevel;
            leftLevel = rightLevel;
            rightLevel = tmp;
            tilt = -tilt;
        }
    }

    /**
     * Averages the eight stored pairs; a squared length under 1600 counts as level and returns 0.
     * Otherwise avgX 20, avgY 50 gives 6000 >> 8 = 23, while a negative avgY adds 64 away from
     * zero, so avgY -50 gives 87, clamped to 63.
     */
    public static int computeTiltFromSamples() {
        int sumX = 0;
        int sumY = 0;
        for (int k = 0; k < 8; k++) {
            sumX += samples[k * 2 + 0];
            sumY += samples[k * 2 + 1];
        }
        int avgX = sumX / 8;
        int avgY = sumY / 8;
        if (avgX * avgX + avgY * avgY < 1600) {
            return 0;
        }
        int tiltVal = (avgX * 300) >> 8;
        if (avgY < 0) {
            if (tiltVal < 0) {
                tiltVal -= 64;
            } else {
                tiltVal += 64;
            }
        }
        if (tiltVal > 63) {
            tiltVal = 63;
        }
        if (tiltVal < -63) {
            tiltVal = -63;
        }
        return tiltVal;
    }

    /**
     * Eight pairs in the 16-int samples array; slots not yet written stay zero and pull the
     * average toward zero.
     */
    public static void addSample(int x, int y) {
        samples[sampleIndex * 2 + 0] = x;
        samples[sampleIndex * 2 + 1] = y;
        sampleIndex++;
        if (sampleIndex >= 8) {
            sampleIndex = 0;
        }
    }
}
