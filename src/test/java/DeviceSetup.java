/*
 * Builds a J2SEDevice on a minimal emulator context and installs it as MicroEmulator's current
 * device; repeated or concurrent calls find the flag set under the class lock and return without
 * rebuilding.
 */
import java.io.InputStream;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Gives MicroEmulator a device without starting the emulator, so that tests can make and read
 * Image and Graphics objects (MIDP alone throws at DeviceFactory.getDevice). Call init() first.
 */
public final class DeviceSetup {
    /**
     * Set only after setDevice returns, so an init that throws leaves it false and the next call
     * tries again.
     */
    private static boolean done;

    public static synchronized void init() {
        if (done) {
            return;
        }
        J2SEDevice device = new J2SEDevice();
        device.init(new EmulatorContext() {
            // The display gets this context as its own while the context is still being
            // constructed.
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            private final InputMethod input = new J2SEInputMethod();

            // No on-screen component: images are only drawn into and read.
            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Resource names resolve through DeviceSetup's class, against the test classpath.
            public InputStream getResourceAsStream(String name) {
                return DeviceSetup.class.getResourceAsStream(name);
            }

            // Returning false refuses every platform request.
            public boolean platformRequest(String url) {
                return false;
            }
        });
        DeviceFactory.setDevice(device);
        done = true;
    }
}
