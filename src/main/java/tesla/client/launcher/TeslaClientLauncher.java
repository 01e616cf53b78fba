/*
 * Starts the game client: it makes sure this JVM was started with a chosen heap size, relaunching
 * itself with tuned JVM options if not. It then unpacks native libraries and decompresses the
 * packed client jar into an in-memory map of entries. Finally it loads the starter class through a
 * custom class loader and calls its main. The static fields are set up in declaration order, so
 * DIR and the JVMUtil values must exist before the fields derived from them. A system property set
 * on the relaunch command marks the child process, which stops it from relaunching again.
 */
package tesla.client.launcher;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.compress.java.util.jar.Pack200;

import tesla.client.launcher.util.JVMUtil;

public final class TeslaClientLauncher {

    /**
     * Taken from the trimmed text of the client.build resource; any failure, including a missing
     * resource, falls back to "dev".
     */
    public static final String BUILD;
    static {
        String build;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(256)) {
            try (InputStream is = JVMUtil.LOADER.getResourceAsStream("client.build")) {
                transfer(is, baos);
            }
            build = baos.toString("UTF-8").trim();
        } catch (Throwable exc) { build = "dev"; }
        BUILD = build;
    }

    public static final int JAVA_VERSION;
    static {
        // Old-style spec versions drop their prefix, so "1.8" becomes 8 while "17" stays 17; an
        // unparseable value gives 0, which fails the Java 11 check in relaunch.
        String specVersion = JVMUtil.RUNTIME_MXBEAN.getSpecVersion();
        if (specVersion.startsWith("1.")) specVersion = specVersion.substring(2);
        int javaVersion;
        try {
            javaVersion = Integer.parseInt(specVersion);
        } catch (NumberFormatException exc) { javaVersion = 0; }
        JAVA_VERSION = javaVersion;
    }

    public static final Path DIR = Paths.get("TeslaCraft");
    public static final Path JAVA_BIN = resolveJavaBin();
    /**
     * Null when the class was not loaded from a regular file, such as a directory of classes;
     * relaunch then refuses to start a new process.
     */
    public static final Path LAUNCHER_FILE = resolveLauncherFile();
    public static final boolean LAUNCHER_EXE =
            (LAUNCHER_FILE != null) && LAUNCHER_FILE.getFileName().toString().endsWith(".exe");

    public static final int RAM_AMOUNT_MIN = 256;
    public static final int RAM_AMOUNT_MAX = 4096;
    /**
     * Computed from JVMUtil memory and bitness, so it depends on JVMUtil being initialized first.
     */
    public static final int RAM_AMOUNT_DEFAULT = defaultRAM();
    public static final Path RAM_AMOUNT_FILE = DIR.resolve("ramAmount.txt");
    /**
     * Replaced in main by the value verifyOrRelaunch settles on.
     */
    public static int RAM_AMOUNT_CURRENT = RAM_AMOUNT_DEFAULT;

    private static final String MAGICAL_INTEL_OPTION =
            "-XX:HeapDumpPath=ThisTricksIntelDriversForPerformance_javaw.exe_minecraft.exe.heapdump";

    /**
     * Each name is extracted from the natives/ resource folder into DIR/natives by unpackNatives.
     */
    private static final String[] NATIVES_NAMES = new String[] {
        // LWJGL
        "lwjgl.dll", "lwjgl64.dll", "OpenAL32.dll", "OpenAL64.dll",
        "liblwjgl.so", "liblwjgl64.so", "libopenal.so", "libopenal64.so",
        "liblwjgl.dylib", "openal.dylib",

        // JInput
        "jinput-dx8_64.dll", "jinput-raw_64.dll", "jinput-wintab.dll",
        "libjinput-linux64.so", "libjinput-osx.jnilib"
    };

    private TeslaClientLauncher() {
    }

    public static void main(String... args) throws Throwable {
        // Greetings
        System.err.println("TeslaCraft MicroLauncher #" + BUILD + " by jdoe");
        // Checked before anything touches the disk, so a headless run exits without creating the
        // TeslaCraft directory.
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(" Game requires graphics environment to operate");
            return;
        }

        // Init resource root
        if (!Files.isDirectory(DIR)) Files.createDirectories(DIR);

        // Delay after relaunch
        if (System.getProperty("tesla.client.relaunchedRAM") != null) Thread.sleep(1000L);

        // Verify or relaunch
        RAM_AMOUNT_CURRENT = verifyOrRelaunch(args);

        // Everything else on rest checks
        try {
            try {
                // Only UnsupportedOperationException is ignored here; any other failure goes to
                // the outer error dialog.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (UnsupportedOperationException ignored) {}
            // The native path is set before any game class is loaded, so the libraries can be
            // found when they are needed.
            JVMUtil.addNativePath(unpackNatives());

            ClassLoader loader = new TeslaClientClassLoader(readResources());
            // Requested after the decompressed jar buffer inside readResources is no longer
            // referenced, leaving the entry map as the main remaining copy.
            System.gc();
            if (!JVMUtil.isJVMMatchesSystemArch())
                JOptionPane.showMessageDialog(null, "На Вашем компьютере установлена 32-битная Java и 64-битная операционная система.\n"
                        + "Рекомендуем установить 64-битную Java для корректной работы игры\n"
                        + "\n"
                        + "You have 32-bit Java and a 64-bit operating system installed on your computer.\n"
                        + "We recommend installing 64-bit Java for correct game operation", "TeslaCraft - Предупреждение (Warning)",
                        JOptionPane.WARNING_MESSAGE);
            Class<?> clazz = loader.loadClass("tesla.client.TeslaClientStarter");
            // asFixedArity makes invoke pass the whole args array as the single String[] parameter
            // instead of spreading its elements.
            MethodHandle mainMethod = JVMUtil.LOOKUP.findStatic(clazz, "main",
                    MethodType.methodType(void.class, String[].class)).asFixedArity();
            mainMethod.invoke((Object) args);
        } catch (Throwable exc) {
            String excMessage = exc.toString();
            // The message prefix picks the advice: LWJGL exceptions point to video drivers,
            // everything else to a crash report.
            boolean graphical = excMessage.startsWith("org.lwjgl.LWJGLException: ");
            String adviceRU = graphical ?
                    "Установка или обновление драйверов на видеокарту должно решить проблему" :
                    "Напишите об этой ошибке на форум, прикрепив файл из папки 'TeslaCraft/crash-reports'";
            String adviceEN = graphical ?
                    "Installing or updating video card drivers should solve the problem" :
                    "Report this error to the forum by attaching a file from the 'TeslaCraft/crash-reports' folder";
            JOptionPane.showMessageDialog(null, "Во время работы игры произошла ошибка: " + excMessage + "\n" + adviceRU + "\n"
                    + "\n"
                    + "An error occurred while running the game: " + excMessage + "\n" + adviceEN, "TeslaCraft - Ошибка (Error)",
                    JOptionPane.ERROR_MESSAGE);

            Path crashReportsDir = DIR.resolve("crash-reports");
            // The folder is opened only if it already exists; a desktop without browse support is
            // ignored.
            if (Files.isDirectory(crashReportsDir)) {
                try {
                    Desktop.getDesktop().browse(crashReportsDir.toUri());
                } catch (UnsupportedOperationException ignored) {}
            }
            exc.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * The amount is clamped first, so 8000 becomes 4096 and 100 becomes 256. The method returns
     * false without starting anything when LAUNCHER_FILE is null or the child dies immediately;
     * otherwise it halts this JVM and never actually returns.
     */
    public static boolean relaunch(int ramAmount, String... args) throws IOException {
        ramAmount = Math.min(Math.max(ramAmount, RAM_AMOUNT_MIN), RAM_AMOUNT_MAX);
        if (LAUNCHER_FILE == null) return false;

        List<String> cmd = new ArrayList<>(16);
        cmd.add(JAVA_BIN.toString());
        cmd.add("-Xms" + ramAmount + 'M'); cmd.add("-Xmx" + ramAmount + 'M');
        // GC
        if ((ramAmount >= 2048) && (JAVA_VERSION >= 11) && (JVMUtil.OS_TYPE == JVMUtil.OS.LINUX)) {
            Collections.addAll(cmd, "-XX:+UnlockExperimentalVMOptions", "-XX:+UseZGC");
        } else {
            cmd.add((ramAmount >= 1024) ? "-XX:+UseG1GC" : ((ramAmount >= 512) ? "-XX:+UseParallelGC" : "-XX:+UseSerialGC"));
        }
        // Pre-touch memory
        Collections.addAll(cmd, "-XX:+AlwaysPreTouch", "-XX:-TieredCompilation");
        // Intel driver tricks
        cmd.add(MAGICAL_INTEL_OPTION);
        // macOS dock name and icon
        if (JVMUtil.OS_TYPE == JVMUtil.OS.MACOSX) {
            // The dock icon is extracted once and reused while the file exists.
            Path faviconFile = DIR.resolve("favicon.png");
            if (!Files.isRegularFile(faviconFile)) unpack("favicon.png", faviconFile);
            cmd.add("-Xdock:name=TeslaCraft"); cmd.add("-Xdock:icon=" + faviconFile);
        }
        cmd.add("-Djava.net.preferIPv4Stack=true");
        // Finish with updating system property
        cmd.add("-Dtesla.client.relaunchedRAM=" + ramAmount);
        Collections.addAll(cmd, "-jar", LAUNCHER_FILE.toString());
        Collections.addAll(cmd, args);

        ProcessBuilder builder = new ProcessBuilder();
        // inheritIO sends the child's output to the same console this process used.
        Map<String, String> env = builder.inheritIO().environment();
        // Only on the MUSTDIE OS type are these variables set to empty strings, which keeps
        // outside options from overriding the heap and GC flags above.
        if (JVMUtil.OS_TYPE == JVMUtil.OS.MUSTDIE) {
            // Clear environment variables that inject extra JVM options
            env.put("_JAVA_OPTS", ""); env.put("_JAVA_OPTIONS", "");
            env.put("JAVA_OPTS", ""); env.put("JAVA_OPTIONS", "");
            env.put("JDK_JAVA_OPTIONS", ""); env.put("JAVA_TOOL_OPTIONS", "");
        }
        Process process = builder.command(cmd).start();
        // This catches only a child that has already exited at this instant; later failures are
        // not seen.
        if (!process.isAlive()) return false;
        // halt skips shutdown hooks, so this process ends at once and the child continues on its
        // own.
        Runtime.getRuntime().halt(0); // Stop this JVM immediately
        return true; // Pro-forma
    }

    private static int verifyOrRelaunch(String... args) throws IOException {
        // A missing or non-numeric property gives 0, which is out of range, so a first launch
        // always takes the relaunch path.
        int relaunchedRAM = Integer.getInteger("tesla.client.relaunchedRAM", 0);
        if ((relaunchedRAM < RAM_AMOUNT_MIN) || (relaunchedRAM > RAM_AMOUNT_MAX)) {
            relaunchedRAM = RAM_AMOUNT_DEFAULT;

            // A file containing "2048\n" yields 2048 after trimming; unreadable or non-numeric
            // content deletes the file, so the next start uses the default.
            if (Files.isRegularFile(RAM_AMOUNT_FILE)) {
                try {
                    // Parse RAM amount
                    byte[] ramAmountBytes = Files.readAllBytes(RAM_AMOUNT_FILE);
                    String ramAmountString = new String(ramAmountBytes, StandardCharsets.US_ASCII);
                    relaunchedRAM = Integer.parseInt(ramAmountString.trim());
                } catch (Throwable ignored) {
                    try {
                        Files.delete(RAM_AMOUNT_FILE);
                    } catch (Throwable ignored1) {}
                }
            }
            // Try to relaunch the game
            relaunch(relaunchedRAM, args);
        }
        return relaunchedRAM;
    }
    private static int defaultRAM() {
        long ram = JVMUtil.RAM_MIB;
        // Example: a 64-bit JVM with 6000 MiB of RAM gets 768, while a 32-bit JVM with 1000 MiB
        // gets 384.
        return (JVMUtil.JVM_BITS < 64) ? (
                (ram < 768L) ? 256 :
                ((ram < 1792L) ? 384 :
                ((ram < 3840L) ? 512 :
                768))) : (
                (ram < 1792L) ? 384 :
                ((ram < 3840L) ? 512 :
                ((ram < 7936L)  ? 768 :
                1024)));
    }

    /**
     * java.exe is tried before java; if neither exists, the exception escapes static
     * initialization and the launcher class fails to load.
     */
    private static Path resolveJavaBin() {
        Path javaBinDir = Paths.get(System.getProperty("java.home"), "bin");

        // Windows java binary
        Path javaExe = javaBinDir.resolve("java.exe");
        if (Files.isRegularFile(javaExe)) return javaExe;

        // Unix java binary
        Path java = javaBinDir.resolve("java");
        if (Files.isRegularFile(java)) return java;

        throw new RuntimeException("Java binary wasn't found");
    }
    private static Path resolveLauncherFile() {
        try {
            CodeSource source = TeslaClientLauncher.class.getProtectionDomain().getCodeSource();
            if (source == null) return null;

            // The code source location URL is converted to a filesystem path; a directory yields
            // null.
            Path file = Paths.get(source.getLocation().toURI());
            return Files.isRegularFile(file) ? file : null;
        } catch (Throwable exc) {
            new RuntimeException("Unable to resolve launcher file path", exc).printStackTrace();
            return null;
        }
    }

    /**
     * Errors are printed rather than thrown, so a failed extraction leaves the target missing or
     * empty, and callers check for that.
     */
    private static void unpack(String internalName, Path to) {
        try {
            try (InputStream input = JVMUtil.LOADER.getResourceAsStream(internalName)) {
                try (OutputStream output = Files.newOutputStream(to)) {
                    transfer(input, output);
                }
            }
        } catch (Throwable exc) {
            new RuntimeException("Exception occurred while trying to unpack " + internalName, exc).printStackTrace();
        }
    }
    private static Path unpackNatives() throws IOException {
        Path nativesDir = DIR.resolve("natives");
        if (!Files.isDirectory(nativesDir)) Files.createDirectories(nativesDir);

        for (String nativeName : NATIVES_NAMES) {
            Path file = nativesDir.resolve(nativeName);
            // Missing or zero-byte files are extracted again, for example after an interrupted
            // earlier run; existing non-empty files are left untouched.
            if (!Files.isRegularFile(file) || (Files.size(file) == 0L)) unpack("natives/" + nativeName, file);
        }
        return nativesDir;
    }

    private static void unpackResources(InputStream rawInput, OutputStream rawOutput) throws IOException {
        // The resource is raw deflate data (nowrap inflater, no zlib header) wrapping a Pack200
        // stream.
        try (InputStream input = new InflaterInputStream(rawInput, new Inflater(true))) {
            try (JarOutputStream output = new JarOutputStream(rawOutput)) {
                Pack200.Unpacker unpacker = Pack200.newUnpacker();
                // A false deflate hint asks the unpacker to write entries uncompressed, which puts
                // each entry's size in its header for readResources.
                unpacker.properties().put("unpack.deflate.hint", "false");
                unpacker.unpack(input, output);
            }
        }
    }
    private static Map<String, byte[]> readResources() throws IOException {
        byte[] jarBytes;
        // Starts with 48 MiB of capacity to cut down on regrowth while the whole jar is built in
        // memory.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream(48 * 1048576)) {
            try (InputStream input = Objects.requireNonNull(JVMUtil.LOADER.getResourceAsStream("client.pack200"), "No client binary found")) {
                // This Pack200 unpacker logs to System.out and closes it when done, which would
                // leave the game without standard output, so it gets a stream of its own.
                PrintStream stdout = System.out;
                System.setOut(new PrintStream(new ByteArrayOutputStream()));
                try {
                    unpackResources(input, output);
                } finally { System.setOut(stdout); }
            }
            jarBytes = output.toByteArray();
        }

        // Entry names map to their bytes; directories are skipped, and a later entry with the same
        // name would replace an earlier one.
        Map<String, byte[]> resources = new HashMap<>(16384);
        try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(jarBytes), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;

                // getSize is read before the entry data, so this relies on the stored entries
                // produced with the deflate hint above; an unknown size of -1 would fail the
                // allocation.
                byte[] bytes = new byte[(int) entry.getSize()];
                // read may return fewer bytes than asked, so the loop keeps filling until the
                // entry is complete; early end of data is reported with the missing count.
                for (int offset = 0, read; offset < bytes.length; offset += read) {
                    read = input.read(bytes, offset, bytes.length - offset);
                    if (read < 0) throw new EOFException("Still need " + (bytes.length - offset) + " bytes to read for resource " + entry.getName());
                }
                resources.put(entry.getName(), bytes);
            }
        }
        return resources;
    }

    /**
     * Copies until end of stream in 4096-byte chunks; neither stream is closed here, as callers
     * own them.
     */
    private static void transfer(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096]; int length;
        while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
    }
}
