package tesla.client.launcher.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class JVMUtil {

    /** The class loader of the launcher's own jar, which holds its resources. */
    public static final ClassLoader LOADER = JVMUtil.class.getClassLoader();
    public static final RuntimeMXBean RUNTIME_MXBEAN = ManagementFactory.getRuntimeMXBean();
    public static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

    public enum OS { LINUX, MACOSX, MUSTDIE }

    /** Anything that is neither Windows nor macOS is taken as Linux. */
    public static final OS OS_TYPE;
    static {
        String osName = System.getProperty("os.name", "").toLowerCase();
        OS_TYPE = osName.startsWith("windows") ? OS.MUSTDIE : (osName.startsWith("mac") ? OS.MACOSX : OS.LINUX);
    }

    /** Physical memory of the machine. */
    public static final long RAM_MIB = ((com.sun.management.OperatingSystemMXBean)
            ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize() / 1048576L;
    public static final int JVM_BITS = Integer.getInteger("sun.arch.data.model",
            System.getProperty("os.arch", "").contains("64") ? 64 : 32);

    private JVMUtil() {
    }

    /** False exactly when a 32-bit JVM runs on a 64-bit operating system. */
    public static boolean isJVMMatchesSystemArch() {
        if (JVM_BITS >= 64) return true;
        // A 32-bit Windows has no "Program Files (x86)" folder
        if (OS_TYPE == OS.MUSTDIE) return System.getenv("ProgramFiles(x86)") == null;
        try {
            Process process = new ProcessBuilder("uname", "-m").start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII))) {
                String machine = reader.readLine();
                return (machine == null) || !machine.contains("64");
            }
        } catch (IOException exc) { return true; }
    }

    /**
     * Prepends the folder to java.library.path, which TeslaClientClassLoader searches, and points
     * LWJGL and JInput at it.
     */
    public static void addNativePath(Path dir) {
        String path = dir.toAbsolutePath().toString();
        String libraryPath = System.getProperty("java.library.path", "");
        System.setProperty("java.library.path", libraryPath.isEmpty() ? path : (path + File.pathSeparator + libraryPath));
        System.setProperty("org.lwjgl.librarypath", path);
        System.setProperty("net.java.games.input.librarypath", path);
    }
}
