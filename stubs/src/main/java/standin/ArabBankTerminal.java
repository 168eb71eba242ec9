/*
 * Stand-in for the Arab Bank card payment terminal on a serial line. It opens one end of a pty
 * pair (socat pty,raw,echo=0,link=A pty,raw,echo=0,link=B; the service opens A, this opens B).
 *
 * Frames: 02 01 TT 00 01 0F LenHi LenLo <payload> 03 BCC, BCC the XOR of every byte after STX
 * through ETX; frames with a wrong BCC are dropped.
 *   TT F1  handshake ("ABCD"): answered at once with TT F2 and the same payload.
 *   TT 01  request, JSON {"TransType","TransIndexCode","TransAmount","CurrencyCode","OriTransId",…}:
 *          answered with TT 02, JSON {"TransType","TransIndexCode","RespCode","RespDesc","TransID",
 *          "TransDate","TransTime"} worked out from the request and the terminal's batch:
 *     1    purchase: approved ("000") up to LIMIT minor units, declined ("051") above it.
 *     102  reversal: approved when OriTransId is an approved purchase of the open batch not yet
 *          reversed, else declined ("025").
 *     21   close batch: approved, tells the count and net total of the batch's approved
 *          transactions, TransID the batch number, and starts a new batch.
 *     147  print last transaction: approved with the last transaction's TransID, "021" when there
 *          is none.
 *          Any other type is declined ("012").
 * Purchases and reversals wait cardDelay ms (the card being presented) before the reply.
 *
 * Run: java -cp stubs.jar standin.ArabBankTerminal devicePath [cardDelayMs]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ArabBankTerminal implements Closeable {

    /** Highest purchase amount approved, in minor units (1000.00 of a two-decimal currency). */
    public static final long LIMIT = 100000;

    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int HANDSHAKE = 0xF1;
    private static final int HANDSHAKE_REPLY = 0xF2;
    private static final int REQUEST = 0x01;
    private static final int REPLY = 0x02;

    private final FileInputStream in;
    private final FileOutputStream out;
    private volatile boolean open = true;
    private final CardDelay cardDelay;
    /** Approved transactions of the open batch: TransID to signed amount (reversals negative). */
    private final Map<String, Long> batch = new LinkedHashMap<>();
    /** Purchases of the open batch already reversed. */
    private final Set<String> reversed = new HashSet<>();
    private String lastTransId;
    private int sequence;
    private int batchNumber;

    private ArabBankTerminal(String path, long cardDelay) throws IOException {
        this.in = new FileInputStream(path);
        this.out = new FileOutputStream(path);
        this.cardDelay = new CardDelay(cardDelay);
        Thread thread = new Thread(this::receive, "arab-bank-terminal");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Opens the pty end at path and starts answering frames.
     */
    public static ArabBankTerminal start(String path, long cardDelay) throws IOException {
        return new ArabBankTerminal(path, cardDelay);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: standin.ArabBankTerminal devicePath [cardDelayMs]");
            System.exit(2);
        }
        ArabBankTerminal terminal = start(args[0], args.length > 1 ? Long.parseLong(args[1]) : 0);
        System.out.println("Arab Bank terminal on " + args[0]);
        while (terminal.open) {
            Thread.sleep(1000);
        }
    }

    /**
     * How long purchases and reversals wait before the reply, in ms.
     */
    public void setCardDelay(long cardDelay) {
        this.cardDelay.set(cardDelay);
    }

    @Override
    public void close() throws IOException {
        open = false;
        in.close();
        out.close();
    }

    private void receive() {
        try {
            while (open) {
                if (read() != STX) {
                    continue;
                }
                byte[] header = readBytes(7);
                int length = ((header[5] & 0xff) << 8) | (header[6] & 0xff);
                byte[] payload = readBytes(length);
                byte[] trailer = readBytes(2);
                int bcc = 0;
                for (byte b : header) {
                    bcc ^= b;
                }
                for (byte b : payload) {
                    bcc ^= b;
                }
                bcc ^= trailer[0];
                if (trailer[0] != ETX || (bcc & 0xff) != (trailer[1] & 0xff)) {
                    System.out.println("Dropped a frame with a bad ETX or BCC");
                    continue;
                }
                int type = header[1] & 0xff;
                if (type == HANDSHAKE) {
                    send(HANDSHAKE_REPLY, payload);
                } else if (type == REQUEST) {
                    String request = new String(payload, StandardCharsets.UTF_8);
                    System.out.println("Request " + request);
                    try {
                        String reply = answer(request);
                        System.out.println("Reply " + reply);
                        send(REPLY, reply.getBytes(StandardCharsets.UTF_8));
                    } catch (RuntimeException ex) {
                        System.out.println("Unreadable request, not answered: " + ex);
                    }
                }
            }
        } catch (IOException | InterruptedException ex) {
            open = false;
        }
    }

    /**
     * Works out the reply JSON for a request JSON.
     */
    private String answer(String request) throws InterruptedException {
        int type = Integer.parseInt(Json.value(request, "TransType"));
        if (type == 1 || type == 102) {
            cardDelay.await();
        }
        String code;
        String desc;
        String transId = null;
        synchronized (this) {
            switch (type) {
                case 1 -> {
                    long amount = Long.parseLong(Json.value(request, "TransAmount"));
                    if (amount > LIMIT) {
                        code = "051";
                        desc = "DECLINED - OVER LIMIT";
                    } else {
                        transId = next();
                        batch.put(transId, amount);
                        code = "000";
                        desc = "APPROVED";
                    }
                }
                case 102 -> {
                    String original = Json.value(request, "OriTransId");
                    Long amount = batch.get(original);
                    if (amount == null || amount < 0 || !reversed.add(original)) {
                        code = "025";
                        desc = "DECLINED - ORIGINAL TRANSACTION NOT FOUND";
                    } else {
                        transId = next();
                        batch.put(transId, -amount);
                        code = "000";
                        desc = "APPROVED - REVERSED " + original;
                    }
                }
                case 21 -> {
                    long total = batch.values().stream().mapToLong(Long::longValue).sum();
                    int count = batch.size();
                    transId = String.format("%06d", ++batchNumber);
                    batch.clear();
                    reversed.clear();
                    code = "000";
                    desc = "BATCH CLOSED - " + count + " TRANSACTIONS, NET " + total;
                }
                case 147 -> {
                    if (lastTransId == null) {
                        code = "021";
                        desc = "NO TRANSACTION";
                    } else {
                        transId = lastTransId;
                        code = "000";
                        desc = "PRINTED " + lastTransId;
                    }
                }
                default -> {
                    code = "012";
                    desc = "INVALID TRANSACTION";
                }
            }
        }
        LocalDateTime now = LocalDateTime.now();
        return "{\"TransType\":" + type + ",\"TransIndexCode\":" + Json.quote(Json.value(request, "TransIndexCode"))
                + ",\"RespCode\":" + Json.quote(code) + ",\"RespDesc\":" + Json.quote(desc) + ",\"TransID\":" + Json.quote(transId)
                + ",\"TransDate\":" + Json.quote(now.format(DateTimeFormatter.ofPattern("yyyyMMdd")))
                + ",\"TransTime\":" + Json.quote(now.format(DateTimeFormatter.ofPattern("HHmmss"))) + "}";
    }

    private String next() {
        lastTransId = String.format("%06d", ++sequence);
        return lastTransId;
    }

    private void send(int type, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        frame.write(new byte[]{1, (byte) type, 0, 1, 0x0F, (byte) (payload.length >> 8), (byte) payload.length});
        frame.write(payload);
        frame.write(ETX);
        byte[] bytes = frame.toByteArray();
        int bcc = 0;
        for (int i = 1; i < bytes.length; i++) {
            bcc ^= bytes[i];
        }
        frame.write(bcc);
        out.write(frame.toByteArray());
        out.flush();
    }

    private int read() throws IOException, InterruptedException {
        while (in.available() == 0) {
            if (!open) {
                throw new IOException("closed");
            }
            Thread.sleep(10);
        }
        return in.read();
    }

    private byte[] readBytes(int count) throws IOException, InterruptedException {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) read();
        }
        return bytes;
    }
}
