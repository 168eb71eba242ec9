/*
 * Drives a card terminal over a serial port by wrapping each request as JSON in a length-prefixed
 * frame with an XOR check byte and writing it after a short handshake exchange. A listener
 * attached in initPort appends every received chunk to the shared volatile data array. handShake
 * and sendRequest poll that array in timed wait loops until a complete reply frame arrives or time
 * runs out. callBankPosService runs initPort before sending because each call builds a new port
 * object with its own listener. The stop flag set by close makes the wait loops end the request
 * with a "Transaction Stopped" response.
 */
package com.milerel.webutils.services.hardware.bankpos;

import com.milerel.webutils.request.BankPosServiceRequest;
import com.milerel.webutils.response.BankPosConfiguration;
import com.milerel.webutils.response.BankPosResponse;
import com.milerel.webutils.services.hardware.BankPosService;
import com.milerel.webutils.services.hardware.bankpos.arabi.TransActionRequest;
import com.milerel.webutils.services.hardware.bankpos.arabi.TransActionResponse;
import com.milerel.webutils.services.hardware.bankpos.arabi.TransactionType;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.google.gson.Gson;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArabiBankPos extends IBankPos {

    private final static Logger LOG = Logger.getLogger(ArabiBankPos.class.getName());
    public final static String ARAB_BANK = "ArabBank";

    private final BankPosConfiguration config;
    private final ReentrantLock lock;

    /**
     * Bytes received since the last reset. The listener swaps in a new array per chunk, and
     * volatile lets the polling threads see each new reference.
     */
    private volatile byte[] data;
    /**
     * Payload length read from bytes 6 and 7 of a reply header. It stays 0 until such a header is
     * seen, which keeps sendRequest from parsing early.
     */
    private int dataContentLength;

    private SerialPort serialPort;
    private TransActionResponse lastResponse;
    /**
     * True while a wait loop still expects bytes. It is cleared on a complete reply, on close and
     * in sendRequest's finally block.
     */
    private volatile boolean isReading;

    /**
     * Response codes reported as accepted. Any other code, null included, leaves the response not
     * accepted.
     */
    private static final HashSet<String> ACCEPTED_CODES = new HashSet<String>() {
        {
            add("000");
            add("001");
            add("003");
        }
    };

    public ArabiBankPos(BankPosConfiguration config) throws BankPosException {
        if (config == null) {
            throw new BankPosException(getBankPosType(), BankPosException.BankPosExceptionCodes.INVALID_CONFIG);
        }
        this.config = config;
        this.lock = new ReentrantLock();
        this.data = new byte[0];
        this.dataContentLength = 0;
    }

    @Override
    public String getBankPosType() {
        return ARAB_BANK;
    }

    /**
     * Validates the request, rebuilds the port, sends, and maps the reply: respDesc becomes the
     * result, and a respCode of "005" would leave it not accepted.
     */
    @Override
    public synchronized BankPosResponse callBankPosService(BankPosServiceRequest request) throws Exception {
        LOG.log(Level.INFO, "BankPos Config: " + config.toString());
        LOG.log(Level.INFO, "BankPos Request Received: " + request.toString());

        validateRequest(request);
        initPort();

        TransActionResponse response = sendToPosRequest(request);
        // Timeouts already threw CONNECTION_TIMEOUT inside sendRequest, so only a null reply
        // object is reported here.
        if (response == null) {
            throw new BankPosException(getBankPosType(), BankPosException.BankPosExceptionCodes.NO_RESPONSE);
        }

        BankPosResponse bankPosResponse = new BankPosResponse();
        bankPosResponse.setResult(response.getRespDesc());
        bankPosResponse.setTransID(response.getTransID());
        if (ACCEPTED_CODES.contains(response.getRespCode())) {
            bankPosResponse.setAccepted(true);
        }

        return bankPosResponse;
    }

    /**
     * Each transaction id is the current time in milliseconds as a decimal string. A stop request
     * returns the synthetic stopped response at once and never opens the port.
     */
    @Override
    protected synchronized TransActionResponse sendToPosRequest(BankPosServiceRequest request) throws BankPosException {
        String subOperation = request.getSubOperation();
        TransActionRequest transRequest = null;
        // Any supplied value up to 1 (so both 0 and 1) gives 1; a null value or one above 1 gives
        // 0.
        int enableReceipt = request.getEnableReceipt() != null && request.getEnableReceipt() <= 1 ? 1 : 0;

        if (BankPosService.SubOperation.PURCHASE.toString().equals(subOperation)) {
            transRequest = new TransActionRequest(
                    TransactionType.PURCHASE,
                    System.currentTimeMillis() + "",
                    getAmount(this, request.getAmount(), request.getCurrencyCode()),
                    getCurrencyCode(request.getCurrencyCode()),
                    getCurrentDate(),
                    getCurrentTime(),
                    enableReceipt
            );
        } else if (BankPosService.SubOperation.REFUND.toString().equals(subOperation)) {
            // A refund goes out as a reversal of the original transaction id and carries no
            // amount.
            transRequest = new TransActionRequest(
                    TransactionType.REVERSAL,
                    System.currentTimeMillis() + "",
                    getCurrencyCode(request.getCurrencyCode()),
                    getCurrentDate(),
                    getCurrentTime(),
                    request.getOriginalTranId(),
                    enableReceipt
            );
        } else if (BankPosService.SubOperation.CLOSE_BATCH.toString().equals(subOperation)) {
            transRequest = new TransActionRequest(TransactionType.CLOSE_BATCH, System.currentTimeMillis() + "", 376, getCurrentDate(), getCurrentTime(), 1);
        } else if (BankPosService.SubOperation.PRINT_LAST_TRANSACTION.toString().equals(subOperation)) {
            transRequest = new TransActionRequest(TransactionType.PRINT_LAST_TRANSACTION, System.currentTimeMillis() + "", 376, getCurrentDate(), getCurrentTime(), 1);
        } else if (BankPosService.SubOperation.STOP_TRANSACTION.toString().equals(subOperation)) {
            TransActionResponse transactionStopped = new TransActionResponse("Transaction Stopped");
            LOG.log(Level.INFO, "BankPos Transaction Stopped: " + transactionStopped);
            this.lastResponse = transactionStopped;
            return this.lastResponse;
        }

        return sendRequest(transRequest, config.getArabiTimeOut());
    }

    /**
     * Creates a fresh port for the configured name and baud rate with 500 ms blocking timeouts,
     * but does not open it. Any failure, including a null baud, becomes FAILED_TO_CONNECT.
     */
    private synchronized void initPort() throws Exception {
        try {
            String port = config.getPort();
            Integer baud = config.getBaud();
            serialPort = SerialPort.getCommPort(port);
            serialPort.setBaudRate(baud);
            serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 500, 500);
            serialPort.addDataListener(new SerialPortDataListener() {
                @Override
                public int getListeningEvents() {
                    return SerialPort.LISTENING_EVENT_DATA_RECEIVED | SerialPort.LISTENING_EVENT_DATA_WRITTEN;
                }

                @Override
                public void serialEvent(SerialPortEvent serialPortEvent) {
                    if (serialPortEvent.getEventType() == SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                        data = new byte[0];
                        return;
                    }
                    if (serialPortEvent.getEventType() == SerialPort.LISTENING_EVENT_DATA_RECEIVED) {
                        data = concatWithCopy(data, serialPortEvent.getReceivedData());
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            LOG.severe(ex.getMessage());
            throw new BankPosException(getBankPosType(), BankPosException.BankPosExceptionCodes.FAILED_TO_CONNECT);
        }

    }

    /**
     * Joins two arrays of one component type, primitive arrays included, by reflection; for
     * example, {1, 2} and {3} give {1, 2, 3}. Non-arrays or mismatched types raise
     * IllegalArgumentException.
     */
    static <T> T concatWithCopy(T array1, T array2) {
        if (!array1.getClass().isArray() || !array2.getClass().isArray()) {
            throw new IllegalArgumentException("Only arrays are accepted.");
        }

        Class<?> compType1 = array1.getClass().getComponentType();
        Class<?> compType2 = array2.getClass().getComponentType();

        if (!compType1.equals(compType2)) {
            throw new IllegalArgumentException("Two arrays have different types.");
        }

        int len1 = Array.getLength(array1);
        int len2 = Array.getLength(array2);

        @SuppressWarnings("unchecked")
        //the cast is safe due to the previous checks
        T result = (T) Array.newInstance(compType1, len1 + len2);

        System.arraycopy(array1, 0, result, 0, len1);
        System.arraycopy(array2, 0, result, len1, len2);

        return result;
    }


    /**
     * handShake takes a reply of more than 7 bytes whose byte 2 is 242 as the answer to this
     * frame.
     */
    static final byte[] HANDSHAKE_BUFFER = {2, 1, (byte) 241, 0, 1, 15, 0, 4, 65, 66, 67, 68, 3, (byte) 253};

    /**
     * Polls for up to 500 ms in 100 ms waits. If no answer comes, this is not an error: the port
     * is closed and sendRequest reopens it to send anyway.
     */
    private void handShake() throws BankPosException {
        if (!serialPort.isOpen()) {
            // open the port with initial configuration
            if (!serialPort.openPort()) {
                throw new BankPosException(getBankPosType(), BankPosException.BankPosExceptionCodes.INVALID_CONFIG);
            }
        }

        serialPort.writeBytes(HANDSHAKE_BUFFER, HANDSHAKE_BUFFER.length, 0);
        isReading = true;
        long startPoint = System.currentTimeMillis();

        synchronized (lock) {
            this.isReading = true;
            while (isReading && startPoint + 500 > System.currentTimeMillis()) {
                try {
                    if (!stopReading) {
                        lock.wait(100);
                        if (data.length > 7) {
                            if (data[2] == (byte) 242) {
                                data = new byte[0];
                                isReading = false;
                            }
                        }
                    } else {
                        // close() or a stop request set the flag. It stays set so sendRequest
                        // returns "Transaction Stopped" without sending the transaction.
                        break;
                    }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }

        if (serialPort.isOpen()) {
            serialPort.closePort();
        }
    }

    /**
     * Clears the stop flag so the next request runs normally, closes the port, then stores and
     * returns the stopped response.
     */
    private TransActionResponse stopReading() {
        stopReading = false;
        isReading = false;
        if (serialPort.isOpen()) {
            serialPort.closePort();
        }
        TransActionResponse transactionStopped = new TransActionResponse("Transaction Stopped");
        LOG.log(Level.INFO, "BankPos Transaction Stopped: " + transactionStopped);
        this.lastResponse = transactionStopped;
        return this.lastResponse;
    }

    /**
     * Sets the flag that the wait loops check after each wake-up, so a waiting request can be
     * ended from another thread.
     */
    public void close() {
        LOG.log(Level.INFO, "BankPos Closed");
        stopReading = true;
        isReading = false;
        if (serialPort != null && serialPort.isOpen()) {
            serialPort.closePort();
        }
    }

    /**
     * Bytes 6 and 7 of the 8-byte header carry the JSON length big-endian from
     * BigInteger.toByteArray: a length of 100 gives {100}, so the header ends 0, 100, while 300
     * gives {1, 44}. This layout fits lengths up to 32767.
     */
    static byte[] bufferMaker(Object object) {
        Gson gson = new Gson();
        String json = gson.toJson(object);
        byte[] jsonBytes = json.getBytes();
        byte[] length = BigInteger.valueOf(jsonBytes.length).toByteArray();

        byte[] prefix = new byte[]{2, 1, 1, 0, 1, 15, (length.length == 2
                ? (byte) (length[0] & 0xff) : (byte) 0), (length.length == 2
                ? (byte) (length[1] & 0xff) : (byte) (length[0] & 0xff))};

        byte ETX = 0x3;
        byte BCC = 0x00;

        // calculate BCC LRC
        for (int i = 1; i < prefix.length; i++) {
            BCC = (byte) (BCC ^ prefix[i]);
        }

        for (int i = 0; i < jsonBytes.length; i++) {
            BCC = (byte) (BCC ^ jsonBytes[i]);
        }

        BCC = (byte) (BCC ^ ETX);


        byte[] buffer = new byte[jsonBytes.length + prefix.length + 2];

        for (int i = 0; i < prefix.length; i++) {
            buffer[i] = prefix[i];
        }

        for (int i = 0; i < jsonBytes.length; i++) {
            buffer[i + prefix.length] = jsonBytes[i];
        }

        buffer[prefix.length + jsonBytes.length] = ETX;
        buffer[prefix.length + jsonBytes.length + 1] = BCC;

        return buffer;
    }

    /**
     * Handshakes, reopens the port, drops stale bytes, writes the frame, then polls in 500 ms
     * waits until the reply is parsed, a stop is seen or the timeout in milliseconds passes. The
     * finally block always closes the port.
     */
    private synchronized TransActionResponse sendRequest(TransActionRequest transActionRequest, int timeout) throws BankPosException {
        try {
            handShake();
            if (stopReading) {
                // stopped during the handshake; stopReading() clears the flag for the next request
                return stopReading();
            }
            if (!serialPort.isOpen()) {
                // open the port with initial configuration
                if (!serialPort.openPort()) {
                    throw new BankPosException(getBankPosType(), BankPosException.BankPosExceptionCodes.INVALID_CONFIG);
                }
            }

            // Bytes read so far (a late reply to a stopped request) are not this request's reply.
            data = new byte[0];
            byte[] buffer = bufferMaker(transActionRequest);
            serialPort.writeBytes(buffer, buffer.length, 0);
            long startPoint = System.currentTimeMillis();
            this.isReading = true;
            synchronized (lock) {

                while (isReading && startPoint + timeout > System.currentTimeMillis()) {
                    try {
                        wait(500);
                        if (!stopReading) {
                            if (data != null && data.length > 7) {
                                // Byte 2 equal to 2 marks a reply header; bytes 0x01 and 0x2C give
                                // length 300. The mask removes sign bits from a negative byte 6.
                                if (data[2] == (byte) 2) {
                                    dataContentLength = ((data[6] << 8) | (data[7] & 0xff));
                                    dataContentLength = dataContentLength & 0xFFFF;
                                }
                            }
                            // Needs a reply header's length and at least one byte past the payload
                            // before parsing. Only the bytes from offset 8 to 8 + length are handed
                            // to the JSON parser.
                            if (data != null && dataContentLength > 0 && data.length > dataContentLength + 8) {
                                // With a length of 300, parsing waits for at least 309 bytes and
                                // takes bytes 8 to 307.
                                byte[] responseData = Arrays.copyOfRange(data, 8, dataContentLength + 8);
                                this.lastResponse = fetchResponse(responseData);
                                data = new byte[0];
                                dataContentLength = 0;
                                isReading = false;
                            }
                        } else {
                            return stopReading();

                        }
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
                if (isReading) {
                    throw new BankPosException(ARAB_BANK, BankPosException.BankPosExceptionCodes.CONNECTION_TIMEOUT);
                }
            }
            return this.lastResponse;

        } finally {
            this.isReading = false;
            if (serialPort.isOpen()) {
                serialPort.closePort();
            }
        }
    }

    /**
     * Malformed JSON surfaces as Gson's runtime exception, not as a BankPosException.
     */
    private static TransActionResponse fetchResponse(byte[] data) {
        String dataString = new String(data, StandardCharsets.UTF_8);
        Gson gson = new Gson();
        return gson.fromJson(dataString, TransActionResponse.class);
    }

    /**
     * For example, 14:05:09 gives "140509"; getCurrentDate gives eight digits in year, month, day
     * order.
     */
    private static String getCurrentTime() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmss"));
    }

    private static String getCurrentDate() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    @Override
    protected void finalize() throws Throwable {
        if (serialPort != null && serialPort.isOpen()) {
            serialPort.closePort();
        }
        super.finalize();
    }

    @Override
    public String toString() {
        return "ArabiBankPos(isReading=" + this.isReading + ", serialPort=" + this.getSerialPort() + ", data=" + java.util.Arrays.toString(this.data) + ", dataContentLength=" + this.dataContentLength + ", lock=" + this.lock + ", config=" + this.config + ", lastResponse=" + this.lastResponse + ")";
    }

    public SerialPort getSerialPort() {
        return this.serialPort;
    }
}
