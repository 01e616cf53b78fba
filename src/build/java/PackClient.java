import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.tools.ToolProvider;

import org.apache.commons.compress.harmony.pack200.Archive;
import org.apache.commons.compress.harmony.pack200.PackingOptions;

/**
 * Build step, run as a source file: compiles the client in args[0] for Java 8, jars its classes
 * and other files as STORED entries, packs the jar with Pack200 and writes it raw-deflated to
 * args[1], the launcher's client.pack200.
 */
public final class PackClient {

    public static void main(String... args) throws Exception {
        Path sources = Paths.get(args[0]);
        Path classes = Files.createTempDirectory("client-classes");
        List<String> javac = new ArrayList<>(List.of("--release", "8", "-d", classes.toString()));
        javac.addAll(files(sources, true));
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
            throw new IllegalStateException("The client failed to compile");

        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream output = new JarOutputStream(jar)) {
            for (Path root : new Path[] {classes, sources}) {
                for (String file : files(root, false)) {
                    byte[] bytes = Files.readAllBytes(Paths.get(file));
                    CRC32 crc = new CRC32();
                    crc.update(bytes);
                    JarEntry entry = new JarEntry(root.relativize(Paths.get(file)).toString().replace('\\', '/'));
                    entry.setMethod(JarEntry.STORED);
                    entry.setSize(bytes.length);
                    entry.setCrc(crc.getValue());
                    output.putNextEntry(entry);
                    output.write(bytes);
                }
            }
        }
        try (OutputStream output = new DeflaterOutputStream(Files.newOutputStream(Paths.get(args[1])),
                new Deflater(Deflater.BEST_COMPRESSION, true))) {
            // This packer drops the StackMapTable frames that Java 8 classes need, so the client's
            // classes pass through the archive unchanged. Pack200.newPacker() wraps the same
            // Archive, but its properties() never reach these options.
            PackingOptions options = new PackingOptions();
            options.addPassFile("tesla/");
            new Archive(new JarInputStream(new ByteArrayInputStream(jar.toByteArray())), output, options).pack();
        }
    }

    /** The regular files under root: its .java files when sources is true, all others if not. */
    private static List<String> files(Path root, boolean sources) throws Exception {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).map(Path::toString)
                    .filter(file -> file.endsWith(".java") == sources).collect(Collectors.toList());
        }
    }
}
