// Stand-in for the Morena SDK (SK.gnome.twain): names of the TWAIN result codes, states and
// condition codes, indexed by their numbers in the TWAIN specification.
package SK.gnome.twain;

/**
 * TWAIN code names, for logging what a source reports.
 */
public interface TwainConstants {

    /**
     * TWRC_* result codes 0 .. 9.
     */
    String[] RESULT_CODE_STRING = {"SUCCESS", "FAILURE", "CHECKSTATUS", "CANCEL", "DSEVENT",
        "NOTDSEVENT", "XFERDONE", "ENDOFLIST", "INFONOTSUPPORTED", "DATANOTAVAILABLE"};

    /**
     * TWAIN session states 1 .. 7.
     */
    String[] STATE_STRING = {"", "PRE-SESSION", "SOURCE MANAGER LOADED", "SOURCE MANAGER OPENED",
        "SOURCE OPENED", "SOURCE ENABLED", "TRANSFER READY", "TRANSFERRING"};

    /**
     * TWCC_* condition codes 0 .. 29.
     */
    String[] CONDITION_CODE_STRING = {"SUCCESS", "BUMMER", "LOWMEMORY", "NODS", "MAXCONNECTIONS",
        "OPERATIONERROR", "BADCAP", "", "", "BADPROTOCOL", "BADVALUE", "SEQERROR", "BADDEST",
        "CAPUNSUPPORTED", "CAPBADOPERATION", "CAPSEQERROR", "DENIED", "FILEEXISTS", "FILENOTFOUND",
        "NOTEMPTY", "PAPERJAM", "PAPERDOUBLEFEED", "FILEWRITEERROR", "CHECKDEVICEONLINE", "INTERLOCK",
        "DAMAGEDCORNER", "FOCUSERROR", "DOCTOOLIGHT", "DOCTOODARK", "NOMEDIA"};
}
