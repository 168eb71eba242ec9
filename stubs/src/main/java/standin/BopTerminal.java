/*
 * Stand-in for the BOP card payment terminal on TCP. Requests come framed as
 * "~PCNC~NNNN~<json>", NNNN the length of the JSON; one connection may carry several.
 *
 *   INIT   {"type":"INIT","rsaPubKey":<POS key, Base64 X.509>,…}: the terminal keeps the POS key and
 *          answers one JSON line {"resp_code":0,"error_msg":…,"rsaPubKey":<its own key>}, or
 *          resp_code -1 "The terminal is busy, …" while a transaction waits for the card.
 *   other  {"k":<AES key under the terminal's RSA key>,"d":<JSON under AES>,"v":…} (RSA/ECB/PKCS1,
 *          AES/ECB/PKCS7, all Base64). The decrypted JSON is worked on and the reply JSON goes back
 *          in the same form, under a fresh AES key sealed with the POS key, as one line
 *          "~PCNC~NNNN~{"k","d","v"}":
 *     SALE   {"amt" in minor units,"cur","rcpt",…}: resp_code 0 "Approved" up to LIMIT, else -1.
 *     VOID   {"amt","cur","origSeq"}: resp_code 0 when origSeq is an approved sale not voided yet
 *            with the same amount, else -1.
 *            Any other type is refused with -1. Every reply carries "seq", the terminal's next
 *            sequence number; sales and voids wait cardDelay ms (the card) before the reply.
 *
 * Run: java -cp stubs.jar standin.BopTerminal port [cardDelayMs]
 */
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class BopTerminal implements Closeable {

    /** Highest sale amount approved, in minor units. */
    public static final long LIMIT = 100000;

    private static final String RSA = "RSA/ECB/PKCS1Padding";
    private static final String AES = "AES/ECB/PKCS5Padding";
    private static final String BUSY = "The terminal is busy, set it in home screen or wait the current process";

    private final ServerSocket server;
    private final KeyPair keyPair;
    private volatile String posKey;
    private final CardDelay cardDelay;
    private final AtomicInteger waiting = new AtomicInteger();
    /** Approved sales: seq to amount in minor units. */
    private final Map<Integer, Long> sales = new HashMap<>();
    private final Set<Integer> voided = new HashSet<>();
    private int sequence;

    private BopTerminal(int port, long cardDelay) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keyPair = generator.generateKeyPair();
        this.cardDelay = new CardDelay(cardDelay);
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::accept, "bop-terminal");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Listens on localhost at port (0 picks a free one, see getPort).
     */
    public static BopTerminal start(int port, long cardDelay) throws IOException, GeneralSecurityException {
        return new BopTerminal(port, cardDelay);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: standin.BopTerminal port [cardDelayMs]");
            System.exit(2);
        }
        BopTerminal terminal = start(Integer.parseInt(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 0);
        System.out.println("BOP terminal on 127.0.0.1:" + terminal.getPort());
        while (!terminal.server.isClosed()) {
            Thread.sleep(1000);
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * The terminal's public key, Base64 X.509, as INIT answers it.
     */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /**
     * How long sales and voids wait before the reply, in ms.
     */
    public void setCardDelay(long cardDelay) {
        this.cardDelay.set(cardDelay);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket), "bop-terminal-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] prefix = new byte[11];
            while (true) {
                try {
                    in.readFully(prefix);
                } catch (IOException ex) {
                    return;
                }
                String head = new String(prefix, StandardCharsets.US_ASCII);
                if (!head.startsWith("~PCNC~") || head.charAt(10) != '~') {
                    System.out.println("Bad frame start " + head);
                    return;
                }
                byte[] body = new byte[Integer.parseInt(head.substring(6, 10))];
                in.readFully(body);
                String json = new String(body, StandardCharsets.UTF_8);
                String reply;
                if ("INIT".equals(Json.value(json, "type"))) {
                    reply = init(json) + "\n";
                } else {
                    reply = transaction(json);
                }
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | GeneralSecurityException | InterruptedException | RuntimeException ex) {
            System.out.println("Connection ended: " + ex);
        }
    }

    private String init(String json) {
        if (waiting.get() > 0) {
            return "{\"resp_code\":-1,\"error_msg\":" + Json.quote(BUSY) + "}";
        }
        String key = Json.value(json, "rsaPubKey");
        if (key == null || key.isBlank()) {
            return "{\"resp_code\":-1,\"error_msg\":\"No POS key\"}";
        }
        posKey = key;
        System.out.println("Initialized with a POS key of " + key.length() + " characters");
        return "{\"resp_code\":0,\"error_msg\":\"Initialized\",\"rsaPubKey\":" + Json.quote(getPublicKey()) + "}";
    }

    /**
     * Opens an encrypted request, works on it and seals the reply under the POS key.
     */
    private String transaction(String json) throws GeneralSecurityException, InterruptedException {
        if (posKey == null) {
            throw new GeneralSecurityException("not initialized: no POS key");
        }
        Cipher rsa = Cipher.getInstance(RSA);
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        SecretKey key = new SecretKeySpec(rsa.doFinal(decode(Json.value(json, "k"))), "AES");
        Cipher aes = Cipher.getInstance(AES);
        aes.init(Cipher.DECRYPT_MODE, key);
        String request = new String(aes.doFinal(decode(Json.value(json, "d"))), StandardCharsets.UTF_8);
        System.out.println("Request " + request);

        String answer = answer(request);
        System.out.println("Reply " + answer);

        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey replyKey = generator.generateKey();
        PublicKey pos = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(posKey)));
        rsa.init(Cipher.ENCRYPT_MODE, pos);
        aes.init(Cipher.ENCRYPT_MODE, replyKey);
        String sealed = "{\"k\":" + Json.quote(encode(rsa.doFinal(replyKey.getEncoded())))
                + ",\"d\":" + Json.quote(encode(aes.doFinal(answer.getBytes(StandardCharsets.UTF_8))))
                + ",\"v\":" + Json.quote(Json.value(json, "v")) + "}";
        return String.format("~PCNC~%04d~", sealed.length()) + sealed + "\n";
    }

    private String answer(String request) throws InterruptedException {
        String type = Json.value(request, "type");
        boolean card = "SALE".equals(type) || "VOID".equals(type);
        if (card) {
            waiting.incrementAndGet();
            try {
                cardDelay.await();
            } finally {
                waiting.decrementAndGet();
            }
        }
        int code = -1;
        String message;
        int seq;
        synchronized (this) {
            seq = ++sequence;
            if ("SALE".equals(type)) {
                long amount = Long.parseLong(Json.value(request, "amt"));
                if (amount > LIMIT) {
                    message = "Declined: over the limit";
                } else {
                    sales.put(seq, amount);
                    code = 0;
                    message = "Approved";
                }
            } else if ("VOID".equals(type)) {
                String origSeq = Json.value(request, "origSeq");
                Long amount = origSeq == null ? null : sales.get(Integer.valueOf(origSeq));
                if (amount == null || voided.contains(Integer.valueOf(origSeq))) {
                    message = "Declined: original transaction not found";
                } else if (amount != Long.parseLong(Json.value(request, "amt"))) {
                    message = "Declined: amount differs from the original";
                } else {
                    voided.add(Integer.valueOf(origSeq));
                    code = 0;
                    message = "Approved: voided " + origSeq;
                }
            } else {
                message = "Not supported: " + type;
            }
        }
        return "{\"resp_code\":" + code + ",\"error_msg\":" + Json.quote(message) + ",\"seq\":" + seq + ",\"type\":" + Json.quote(type) + "}";
    }

    private static byte[] decode(String base64) {
        return Base64.getDecoder().decode(base64);
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
