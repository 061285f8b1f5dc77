package palio.modules.snmp.model;

/**
 * The "user" of an SNMPv1 or v2c request: only the community string the agent checks.
 */
public class SnmpCommunityUser extends SnmpCommonUser {

    private final String community;

    public SnmpCommunityUser(String community) {
        this.community = community;
    }

    public String getCommunity() {
        return community;
    }

    /** A community serves both community-based versions. */
    @Override
    public String getVersion() {
        // This returns a fixed label; the community string alone does not tell v1 from v2c.
        return "1/2c";
    }

    @Override
    public String getCode() {
        // For a community user the community string is its identifying code.
        return community;
    }
}
