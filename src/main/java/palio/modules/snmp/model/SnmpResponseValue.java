package palio.modules.snmp.model;

/**
 * One variable binding of an agent's answer or of a received trap: the OID, the value as text, the
 * syntax name (e.g. "OCTET STRING") and the syntax id (the ASN.1 tag, e.g. 4).
 */
public class SnmpResponseValue {

    private String oid;
    private String value;
    private String type;
    /**
     * The id is a Long and may be null, for example on an object built with the no-argument
     * constructor and not yet filled.
     */
    private Long typeId;

    public SnmpResponseValue() {
    }

    public SnmpResponseValue(String oid, String value, String type, Long typeId) {
        this.oid = oid;
        this.value = value;
        this.type = type;
        this.typeId = typeId;
    }

    public String getOid() {
        return oid;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    /** oid=value (type). */
    @Override
    public String toString() {
        // Fields that were never set print as "null".
        return oid + "=" + value + " (" + type + ")";
    }
}
