/*
 * Kinds of MibItem; MibTree uses ROOT for names seen only as parents.
 */
package palio.modules.snmp.mibParser;

public enum MibType{ROOT , NODE , LEAF , NODE_LEAF}
