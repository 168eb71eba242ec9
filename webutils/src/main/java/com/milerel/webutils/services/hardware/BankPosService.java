/*
 * Serves bank payment terminal requests: handle dispatches on the target action to save or read
 * the terminal configuration, run an operation on one of two terminal types, or rebuild a
 * terminal. Terminals come from getBankPos, which builds them lazily from the saved configuration
 * and caches them in two fields; configure and the init action clear a field, rebuild it, and put
 * the old one back if building throws. One lock runs the actions one at a time. The exception is a
 * stop-transaction request, which first signals the running terminals to stop reading and then
 * waits for the lock. processJrpc wraps handle for JSON-RPC callers.
 */
package com.milerel.webutils.services.hardware;

import com.milerel.webutils.common.settings.SettingsPersistence;
import com.milerel.webutils.request.BankPosServiceRequest;
import com.milerel.webutils.request.JRPCRequest;
import com.milerel.webutils.response.BankPosConfiguration;
import com.milerel.webutils.response.GenericErrorResponse;
import com.milerel.webutils.response.GenericSuccessResponse;
import com.milerel.webutils.response.JRPCResponse;
import com.milerel.webutils.response.ServiceResponse;
import com.milerel.webutils.services.hardware.bankpos.ArabiBankPos;
import com.milerel.webutils.services.hardware.bankpos.BOPPos;
import com.milerel.webutils.services.hardware.bankpos.BankPosException;
import com.milerel.webutils.services.hardware.bankpos.IBankPos;

import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class BankPosService implements DeviceService<BankPosServiceRequest> {

    private static final Logger LOG = Logger.getLogger(BankPosService.class.getName());

    private static final String CONFIGURE_BANK_POS = "configure";
    private static final String GET_CONFIGURE_BANK_POS = "getConfiguration";

    private static final String BANK_POS_OPERATION = "bankPosOperation";
    private static final String BANK_POS_INITIALIZATION = "init";

    private static BankPosService instance = null;

    /**
     * Held for the whole of each handle action, so configuration changes, operations and rebuilds
     * on this single instance run one at a time; isLocked() also tells handle whether an action is
     * under way.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private ArabiBankPos arabiBankPos;
    private BOPPos bopPos;

    public static enum SubOperation {
        PURCHASE, REFUND, CLOSE_BATCH, PRINT_LAST_TRANSACTION, STOP_TRANSACTION;

        @Override
        public String toString() {
            // Lower-cases the constant name, e.g. STOP_TRANSACTION becomes "stop_transaction",
            // which handle compares case-sensitively with the request's sub-operation.
            return super.toString().toLowerCase();
        }

    }
    private BankPosService() {

    }

    public static BankPosService getInstance() {
        // Once created, the instance is returned without synchronizing; the check is repeated
        // inside the block so two first callers still share one instance.
        if (instance != null) {
            return instance;
        }

        synchronized (BankPosService.class) {
            if (instance == null) {
                instance = new BankPosService();
            }
            return instance;
        }
    }

    @Override
    public ServiceResponse handle(BankPosServiceRequest request) {
        ServiceResponse response = new GenericSuccessResponse();
        // A stop request that arrives while another action holds the lock signals the terminals
        // first, because waiting for the lock would mean waiting for the very operation it wants
        // to stop; after signalling it carries on to lock.lock() and runs as an ordinary operation
        // once the lock is free.
        if (request.getTargetAction().equals(BANK_POS_OPERATION) && SubOperation.STOP_TRANSACTION.toString().equals(request.getSubOperation())
                && lock.isLocked()) {
            try {
                // the other terminal's lookup yields null unless it was built earlier; BOPPos then
                // clears the flag when its next operation starts
                IBankPos arabiStopPos = BankPosService.getInstance().getBankPos(ArabiBankPos.class);
                if (arabiStopPos != null) {
                    arabiStopPos.setStopReading(true);
                }
                IBankPos bopStopPos = BankPosService.getInstance().getBankPos(BOPPos.class);
                if (bopStopPos != null) {
                    bopStopPos.setStopReading(true);
                }
            } catch (Exception exception) {
                LOG.severe(exception.getMessage());
                // A failure while signalling returns at once, without taking the lock.
                return new GenericErrorResponse(exception);
            }

        }
        lock.lock();
        try {
            switch (request.getTargetAction()) {
                case CONFIGURE_BANK_POS:
                    LOG.log(Level.INFO, "Attempting to configure Bank POS");
                    configure(request);
                    LOG.info("Successfully configured Bank POS");

                    break;
                case GET_CONFIGURE_BANK_POS:
                    LOG.log(Level.INFO, "Attempting to get Bank POS Configuration");
                    // with none saved, an empty configuration is returned, as a fresh start has it
                    response = Objects.requireNonNullElseGet(SettingsPersistence.getInstance().getSettings().getBankPosConfiguration(), BankPosConfiguration::new);
                    LOG.log(Level.INFO, "Successfully read Bank POS Configuration");

                    break;
                case BANK_POS_OPERATION:
                    LOG.log(Level.INFO, "Attempting to BankPos Operation");
                    // The terminal type is matched ignoring case, so "arabbank" also selects this
                    // branch; a type matching neither branch only logs, and the success response
                    // built above is returned.
                    if (StringUtils.equalsIgnoreCase(request.getType(), "ArabBank")) {
                        arabiBankPos = null; // a fresh Arabi Bank POS is created for every operation
                        // If no configuration is saved or it does not enable this terminal,
                        // getBankPos returns null and this call throws, which the catch below
                        // turns into an error response.
                        response = getBankPos(ArabiBankPos.class).callBankPosService(request);
                        LOG.info("Successfully called BankPos Operation");

                    } else if (StringUtils.equalsIgnoreCase(request.getType(), "BOP")) {
                        // The BOP terminal is not cleared here, so the cached instance is reused
                        // across operations until the init action replaces it.
                        response = getBankPos(BOPPos.class).callBankPosService(request);
                        LOG.info("Successfully called BankPos Operation");

                    } else {
                        LOG.severe("No Bank Type is Specified");

                    }
                    break;

                case BANK_POS_INITIALIZATION:
                    LOG.log(Level.INFO, "Attempting to BankPos Initialization");
                    if (StringUtils.equalsIgnoreCase(request.getType(), "ArabBank")) {
                        throw new BankPosException("ArabBank", BankPosException.BankPosExceptionCodes.NOT_IMPLEMENTED);
                    } else if (StringUtils.equalsIgnoreCase(request.getType(), "BOP")) {
                        // The field is cleared so that getBankPos constructs a new BOP terminal
                        // from the current configuration, and the previous instance is restored if
                        // that throws a BankPosException; a type matching neither branch does
                        // nothing and reports success.
                        BOPPos oldBopPos = bopPos;
                        bopPos = null;
                        try {
                            BankPosService.getInstance().getBankPos(BOPPos.class);
                        } catch (BankPosException e) {
                            bopPos = oldBopPos;
                            throw e;
                        }
                        LOG.info("Successfully initialized BankPos");

                    } 

                    break;

            }
        } catch (Exception ex) {
            LOG.severe(ex.getMessage());
            response = new GenericErrorResponse(ex);
        } finally {
            lock.unlock();
        }

        // Every path that reaches this point, success or error, copies the request's peer onto the
        // response.
        response.setPeer(request.getPeer());
        return response;
    }

    /**
     * Returns the cached terminal for the given class. It first builds one when none is cached, a
     * configuration is saved, and that configuration enables the type; otherwise it returns
     * whatever is cached, possibly null. Classes are compared by identity, so only ArabiBankPos
     * and BOPPos themselves are accepted.
     */
    public IBankPos getBankPos(Class<? extends IBankPos> bankPosClass) throws BankPosException {
        BankPosConfiguration configuration = SettingsPersistence.getInstance().getSettings().getBankPosConfiguration();
        if (bankPosClass == ArabiBankPos.class) {
            if (arabiBankPos == null && configuration != null && configuration.isArabiBank()) {
                arabiBankPos = new ArabiBankPos(configuration);
            }
            return arabiBankPos;
        } else if (bankPosClass == BOPPos.class) {
            if (bopPos == null && configuration != null && configuration.isBOP()) {
                bopPos = new BOPPos(configuration);
            }
            return bopPos;
        } else {
            // Any other class, including a subclass of the two above, gets BANKPOS_NOT_FOUND.
            throw new BankPosException(null, BankPosException.BankPosExceptionCodes.BANKPOS_NOT_FOUND);
        }
    }

    /**
     * Saves a new terminal configuration built from the request. The stored BOP keys are carried
     * over unless any one of the three key fields is the literal "clear", in which case all three
     * are saved as null. Key values sent in the request are otherwise overwritten by the saved
     * ones, so this method never stores new keys.
     */
    @Override
    public void configure(BankPosServiceRequest request) throws Exception {

        // with none saved yet, the previous configuration counts as empty (no keys, port or baud)
        BankPosConfiguration oldBankPosConfiguration = Objects.requireNonNullElseGet(SettingsPersistence.getInstance().getSettings().getBankPosConfiguration(), BankPosConfiguration::new);

        if (Objects.equals(request.getBOPPosPublicKey(), "clear")
                || Objects.equals(request.getBOPPosPrivateKey(), "clear")
                || Objects.equals(request.getBOPTerminalPublicKey(), "clear")) {
            request.setBOPPosPrivateKey(null);
            request.setBOPPosPublicKey(null);
            request.setBOPTerminalPublicKey(null);
        } else {
            request.setBOPPosPrivateKey(oldBankPosConfiguration.getBOPPosPrivateKey());
            request.setBOPPosPublicKey(oldBankPosConfiguration.getBOPPosPublicKey());
            request.setBOPTerminalPublicKey(oldBankPosConfiguration.getBOPTerminalPublicKey());
        }

        // Saved before the Arabi Bank terminal is rebuilt below, because getBankPos reads the
        // configuration from settings; the new settings stay saved even if that rebuild throws.
        SettingsPersistence.getInstance().getSettings().setBankPosConfiguration(new BankPosConfiguration(request));

        // The port test counts only when both port and baud are present, and it ignores case; a
        // baud that differs from the saved one triggers the rebuild on its own. Example: COM1 to
        // COM2 with baud 9600 both times rebuilds through the port test, and COM1 kept with baud
        // 9600 to 19200 rebuilds through the baud test.
        if ((((request.getPort() != null) && (request.getBaud() != null))
                && (!request.getPort().equalsIgnoreCase(oldBankPosConfiguration.getPort()))) 
                || !Objects.equals(request.getBaud(), oldBankPosConfiguration.getBaud())) {
            // a changed port or baud re-creates the Arabi Bank POS, keeping the old one on failure
            ArabiBankPos oldArabiBankPos = arabiBankPos;
            arabiBankPos = null;
            try {
                BankPosService.getInstance().getBankPos(ArabiBankPos.class);
            } catch (BankPosException e) {
                arabiBankPos = oldArabiBankPos;
                throw e;
            }
        }
    }

    @Override
    public JRPCResponse<ServiceResponse> processJrpc(JRPCRequest<BankPosServiceRequest> request) {
        return request.responseBuilder(ServiceResponse.class).result(BankPosService.getInstance().handle(request.getParams()))
                .build();
    }

}
