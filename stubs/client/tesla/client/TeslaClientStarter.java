/*
 * Stand-in for the game client, which is a host program and not part of this project. It shows
 * what the launcher handed it, in a window and as one line on standard output.
 */
package tesla.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;

public final class TeslaClientStarter {

    private TeslaClientStarter() {
    }

    public static void main(String[] args) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream input = TeslaClientStarter.class.getClassLoader().getResourceAsStream("tesla/client/stand-in.txt")) {
            byte[] buffer = new byte[256]; int length;
            while ((length = input.read(buffer)) != -1) text.write(buffer, 0, length);
        }
        String line = "Stand-in client: args=" + Arrays.toString(args)
                + " maxHeapMiB=" + (Runtime.getRuntime().maxMemory() / 1048576L)
                + " loader=" + TeslaClientStarter.class.getClassLoader()
                + " librarypath=" + System.getProperty("org.lwjgl.librarypath")
                + " resource=" + text.toString("UTF-8").trim();
        System.out.println(line);

        JFrame frame = new JFrame("TeslaCraft (stand-in client)");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(new JLabel(line));
        frame.pack();
        frame.setVisible(true);
    }
}
