package palio.modules.snmp.mibParser;

/**
 * A MIB file stored in SNMP_MIBS: its text under a file name within a context (a group of MIBs
 * that belong together).
 */
public class MibFileItem {

    /**
     * All fields stay null until they are set; nothing here checks them.
     */
    private String context;
    private String fileName;
    private String fileContent;

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
}
