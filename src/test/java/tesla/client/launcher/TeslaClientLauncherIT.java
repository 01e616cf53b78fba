/*
 * Integration tests that start the built launcher jar as a separate java process in a temporary
 * folder and check its console output, the screen and the files it leaves. start builds the
 * command and sends all output to a fresh log file, which await polls for text, while awaitWindow
 * polls screen captures for a window. launched finds JVMs by the folder path in their arguments,
 * so endLaunched can also end relaunched JVMs that no test started itself. The test runner must
 * set the launcher.jar and launcher.version system properties.
 */
package tesla.client.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the built launcher jar with java -jar in a temporary working directory, on the display that
 * the tests run on. Each JVM started, relaunched ones too, gets the working directory as its last
 * argument, by which it is ended.
 */
public class TeslaClientLauncherIT {

    private static final String CLIENT_LINE = "Stand-in client: ";
    private static final String NO_RELAUNCH = "-Dtesla.client.relaunchedRAM=256";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Replaced by every start, so output and await read only the most recently started process.
     */
    private Path log;

    private Path dir() {
        return folder.getRoot().toPath();
    }

    private Process start(List<String> options, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(options);
        command.addAll(List.of("-jar", System.getProperty("launcher.jar")));
        command.addAll(List.of(args));
        command.add(dir().toString());
        // A fresh file per start, so the second launch in the relaunch test does not see the first
        // one's output.
        log = folder.newFile().toPath();
        return new ProcessBuilder(command).directory(dir().toFile())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }

    private String output() throws Exception {
        return new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
    }

    private String await(String text) throws Exception {
        // Polls every 100 ms up to 600 times, about 60 s, then fails; on a match it returns the
        // whole log, read again.
        for (int i = 0; i < 600; i++, Thread.sleep(100L)) {
            if (output().contains(text)) return output();
        }
        fail("No '" + text + "' in:\n" + output());
        // Unreached, because fail throws; it is here only so the method compiles.
        return null;
    }

    /** Waits until the empty black screen shows a window. */
    private static void awaitWindow(Robot robot) throws Exception {
        // Any pixel whose RGB, ignoring alpha, is not zero counts as a window, so the rest of the
        // display must be black.
        for (int i = 0; i < 600; i++, Thread.sleep(100L)) {
            BufferedImage screen = robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
            for (int x = 0; x < screen.getWidth(); x++) {
                for (int y = 0; y < screen.getHeight(); y++) if ((screen.getRGB(x, y) & 0xFFFFFF) != 0) return;
            }
        }
        fail("No window shown");
    }

    private List<ProcessHandle> launched() {
        // Processes whose arguments the OS does not report are left out by orElse(false); a match
        // needs the folder path as a whole argument, as start appends it.
        return ProcessHandle.allProcesses().filter(process -> process.info().arguments()
                .map(args -> List.of(args).contains(dir().toString())).orElse(false)).collect(Collectors.toList());
    }

    /** The JVM options and arguments of the one JVM left running, the relaunched one. */
    private List<String> relaunchedArguments() {
        // get(0) relies on the first JVM having exited, leaving only the relaunched one.
        return launched().get(0).info().arguments().map(List::of).get();
    }

    @After
    public void endLaunched() {
        for (ProcessHandle process : launched()) {
            process.destroyForcibly();
            // Waiting for exit ends every process before TemporaryFolder deletes the folder.
            process.onExit().join();
        }
    }

    @Test(timeout = 60000L)
    public void headlessStartGreetsAndRefuses() throws Exception {
        // Headless, the launcher should exit with 0 and create no TeslaCraft folder.
        Process process = start(List.of("-Djava.awt.headless=true"));
        assertEquals(0, process.waitFor());
        assertTrue(output(), output().contains("TeslaCraft MicroLauncher #" + System.getProperty("launcher.version")
                + " by jdoe" + System.lineSeparator() + " Game requires graphics environment to operate"));
        assertFalse(Files.exists(dir().resolve("TeslaCraft")));
    }

    @Test(timeout = 120000L)
    public void failureEndsInErrorDialogAndExitCode1() throws Exception {
        Files.createDirectories(dir().resolve("TeslaCraft"));
        // A regular file where the launcher expects its natives folder makes it fail with
        // FileAlreadyExistsException.
        Files.createFile(dir().resolve("TeslaCraft/natives"));
        Process process = start(List.of(NO_RELAUNCH));
        Robot robot = new Robot();
        awaitWindow(robot);
        // Still being alive once the window shows means the error dialog blocks the launcher.
        assertTrue("The launcher went on without its modal dialog", process.isAlive());
        // Enter presses the dialog's OK button
        do {
            // Enter is pressed again each second until the process ends.
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);
        } while (!process.waitFor(1L, TimeUnit.SECONDS));
        assertEquals(1, process.exitValue());
        assertTrue(output(), output().contains("java.nio.file.FileAlreadyExistsException: TeslaCraft/natives"));
        assertTrue(output(), output().contains("at tesla.client.launcher.TeslaClientLauncher.main("));
    }

    @Test(timeout = 120000L)
    public void clientStartsThroughItsOwnLoader() throws Exception {
        // "beta gamma" checks that an argument with a space arrives as one argument, followed by
        // the folder path that start appends.
        start(List.of(), "alpha", "beta gamma");
        String output = await(CLIENT_LINE);
        assertTrue(output, output.contains("args=[alpha, beta gamma, " + dir() + "]"));
        assertTrue(output, output.contains("loader=tesla.client.launcher.TeslaClientClassLoader@"));
        assertTrue(output, output.contains("resource=stand-in resource read through the client loader"));
        awaitWindow(new Robot());
    }

    @Test(timeout = 120000L)
    public void relaunchTakesRamAmountFromFileOrDefault() throws Exception {
        Path ramAmountFile = Files.createDirectories(dir().resolve("TeslaCraft")).resolve("ramAmount.txt");
        Files.write(ramAmountFile, "320\n".getBytes(StandardCharsets.US_ASCII));
        start(List.of());
        // The relaunched JVM waits a second after its greeting, while the first one halts
        await("by jdoe" + System.lineSeparator() + "TeslaCraft MicroLauncher #");
        long greeted = System.nanoTime();
        await(CLIENT_LINE);
        // The bound sits below one second because greeted is only taken after await's polling
        // notices the greeting.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - greeted) >= 800L);
        assertTrue(relaunchedArguments().contains("-Xmx320M"));
        // Ends the first run's relaunched JVM, which launched() would otherwise still find after
        // the second start.
        endLaunched();

        // Content that is not a number should make the launcher delete the file and fall back to
        // its default RAM amount.
        Files.write(ramAmountFile, "lots".getBytes(StandardCharsets.US_ASCII));
        start(List.of());
        await(CLIENT_LINE);
        assertFalse(Files.exists(ramAmountFile));
        assertTrue(relaunchedArguments().contains("-Xmx" + TeslaClientLauncher.RAM_AMOUNT_DEFAULT + "M"));
    }

    @Test(timeout = 120000L)
    public void nativesAreUnpackedOnceAndFilledAgainWhenEmpty() throws Exception {
        Path natives = Files.createDirectories(dir().resolve("TeslaCraft/natives"));
        // A non-empty library must be kept as it is, while the empty one must be filled again;
        // unpacking should leave 15 files in all.
        Files.write(natives.resolve("liblwjgl64.so"), "kept".getBytes(StandardCharsets.US_ASCII));
        Files.createFile(natives.resolve("libopenal64.so"));
        start(List.of(NO_RELAUNCH));
        String output = await(CLIENT_LINE);
        assertFalse(output, output.contains("Exception occurred while trying to unpack"));
        assertTrue(output, output.contains("librarypath=" + natives.toAbsolutePath()));
        try (Stream<Path> files = Files.list(natives)) {
            List<Path> unpacked = files.collect(Collectors.toList());
            assertEquals(15, unpacked.size());
            for (Path file : unpacked) assertTrue(file + " is empty", Files.size(file) > 0L);
        }
        assertEquals("kept", new String(Files.readAllBytes(natives.resolve("liblwjgl64.so")), StandardCharsets.US_ASCII));
    }
}
