/*
 * Stand-in for the serial devices the service drives: the scales, the serial cash drawer, the
 * serial check reader and any device reached through serialService. It opens one end of a pty
 * pair (socat pty,raw,echo=0,link=A pty,raw,echo=0,link=B; the service opens A, this opens B) and
 * speaks one device's protocol on it. Lines it sends end in CR LF. Every byte received is recorded.
 *
 *   echo      sends back every byte it receives (serialService write, then read).
 *   drawer    a drawer that opens on each BEL (0x07) it receives.
 *   check     a MICR reader: each check fed (feed() in-process, a line on stdin from the command
 *             line) sends "O<check no>O T<routing>T <account>O" (O on-us, T transit), the check
 *             number counting up.
 *   taqaddom  scale id 1: sends "   1.250 kg" every 200 ms.
 *   shekel    scale id 2: answers a "w" with the weight in kg, "0001.250" (at most one per 200 ms).
 *   id7       scale id 3: after "SIR" sends "S  " (stable) or "SD " (in motion) and the weight,
 *             "S     1.250 kg", every 200 ms until "S".
 *   skyt30    scale id 4: sends "seq net tare gross" in kg, "07 001.250 000.250 001.500", every
 *             200 ms.
 *   st        scale id 5: sends gross, net and tare, "ST  A011 1.500 kg A012 1.250 kg A013 0.250 kg".
 *   stgs      scale id 6: sends "ST,GS,   1.250 kg".
 *
 * The scales hold a tare of 0.250 kg and a load that changes: every third reading a new load is
 * put on (0.250 kg more, back to 0.250 after 5 kg), so the first reading of a load is in motion
 * and the next two are stable.
 *
 * Run: java -cp stubs.jar standin.SerialDevice mode devicePath   (e.g. standin.SerialDevice id7 /tmp/B)
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class SerialDevice implements Closeable {

    private static final byte BEL = 0x07;
    private static final double TARE_KG = 0.250;
    private static final String ROUTING = "021000021";
    private static final String ACCOUNT = "1234567890";

    private final String mode;
    private final FileInputStream in;
    private final FileOutputStream out;
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "serial-device");
        thread.setDaemon(true);
        return thread;
    });
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final StringBuilder line = new StringBuilder();
    private volatile boolean open = true;
    private volatile boolean streaming;
    private volatile boolean weightAsked;
    private int readings;
    private int pops;
    private int checkNumber = 1000;

    private SerialDevice(String mode, String path) throws IOException {
        this.mode = mode;
        this.in = new FileInputStream(path);
        this.out = new FileOutputStream(path);
        streaming = mode.equals("taqaddom") || mode.equals("skyt30") || mode.equals("st") || mode.equals("stgs");
        executor.execute(this::receive);
        executor.scheduleAtFixedRate(this::tick, 200, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Opens the pty end at path and starts answering in the given mode.
     */
    public static SerialDevice start(String mode, String path) throws IOException {
        return new SerialDevice(mode, path);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: standin.SerialDevice echo|drawer|check|taqaddom|shekel|id7|skyt30|st|stgs devicePath");
            System.exit(2);
        }
        SerialDevice device = start(args[0], args[1]);
        System.out.println("Serial " + args[0] + " device on " + args[1]
                + (args[0].equals("check") ? "; press Enter to feed a check" : ""));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String input;
        while ((input = console.readLine()) != null) {
            if (args[0].equals("check")) {
                System.out.println("Sent " + device.feed());
            }
        }
        while (device.open) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * All bytes received so far.
     */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /**
     * How many times the drawer was opened.
     */
    public synchronized int pops() {
        return pops;
    }

    /**
     * Feeds the next check: sends its MICR line and returns it.
     */
    public String feed() throws IOException {
        String micr;
        synchronized (this) {
            micr = "O" + (checkNumber++) + "O T" + ROUTING + "T " + ACCOUNT + "O";
        }
        send(micr + "\r\n");
        return micr;
    }

    @Override
    public void close() throws IOException {
        open = false;
        executor.shutdownNow();
        in.close();
        out.close();
    }

    private void receive() {
        byte[] buffer = new byte[256];
        try {
            while (open) {
                if (in.available() == 0) {
                    Thread.sleep(10);
                    continue;
                }
                int count = in.read(buffer, 0, Math.min(buffer.length, in.available()));
                for (int i = 0; i < count; i++) {
                    onByte(buffer[i]);
                }
            }
        } catch (IOException | InterruptedException ex) {
            open = false;
        }
    }

    private void onByte(byte b) throws IOException {
        synchronized (this) {
            received.write(b);
        }
        switch (mode) {
            case "echo":
                out.write(b);
                break;
            case "drawer":
                if (b == BEL) {
                    synchronized (this) {
                        pops++;
                    }
                    System.out.println("Drawer opened");
                }
                break;
            case "shekel":
                if (b == 'w') {
                    weightAsked = true;
                }
                break;
            case "id7":
                if (b == '\r' || b == '\n') {
                    String command = line.toString().trim();
                    line.setLength(0);
                    if (command.equals("SIR")) {
                        streaming = true;
                    } else if (command.equals("S")) {
                        streaming = false;
                    }
                } else {
                    line.append((char) b);
                }
                break;
            default:
                break;
        }
    }

    private void tick() {
        try {
            if (mode.equals("shekel") && weightAsked) {
                weightAsked = false;
                send(reading());
            } else if (streaming) {
                send(reading());
            }
        } catch (IOException ex) {
            open = false;
        }
    }

    /**
     * The next reading of the scale, in this mode's format, for the current load.
     */
    private synchronized String reading() {
        int load = readings / 3;
        boolean inMotion = readings % 3 == 0;
        readings++;
        double net = 0.250 * (load % 20 + 1);
        double gross = net + TARE_KG;
        switch (mode) {
            case "taqaddom":
                return format("%8.3f kg", net);
            case "shekel":
                return format("%08.3f", net);
            case "id7":
                return format(inMotion ? "SD %8.3f kg" : "S  %8.3f kg", net);
            case "skyt30":
                return format("%02d %07.3f %07.3f %07.3f", readings % 100, net, TARE_KG, gross);
            case "st":
                return format("ST  A011 %.3f kg A012 %.3f kg A013 %.3f kg", gross, net, TARE_KG);
            default:
                return format("ST,GS,%8.3f kg", net);
        }
    }

    private static String format(String pattern, Object... values) {
        return String.format(Locale.ROOT, pattern, values) + "\r\n";
    }

    private synchronized void send(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
