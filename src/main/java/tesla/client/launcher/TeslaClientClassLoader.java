package tesla.client.launcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import tesla.client.launcher.util.JVMUtil;

/**
 * Defines the game client's classes from the entries of its jar, mapped by path, and serves the
 * other entries as resources. The launcher's loader is the parent, so the client can call back
 * into the launcher.
 */
public final class TeslaClientClassLoader extends ClassLoader {

    private final Map<String, byte[]> resources;

    public TeslaClientClassLoader(Map<String, byte[]> resources) {
        super(JVMUtil.LOADER);
        this.resources = resources;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = resources.get(name.replace('.', '/') + ".class");
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** The client's own entries come first. */
    @Override
    public InputStream getResourceAsStream(String name) {
        byte[] bytes = resources.get(name);
        return (bytes != null) ? new ByteArrayInputStream(bytes) : super.getResourceAsStream(name);
    }

    /** Searches java.library.path as it is now, after JVMUtil.addNativePath. */
    @Override
    protected String findLibrary(String name) {
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            Path file = Paths.get(dir, System.mapLibraryName(name));
            if (!dir.isEmpty() && Files.isRegularFile(file)) return file.toAbsolutePath().toString();
        }
        return null;
    }
}
