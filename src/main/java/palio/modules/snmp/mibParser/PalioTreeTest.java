/*
 * Collects four MIB text fragments into a raw list, hands the whole list to a MibTree, and prints
 * what getUid and getRoot return for three names, followed by what isComplete returns. The
 * fragments link object identifiers through parent references: sysDescr sits under system, which
 * leads back through mib-2, mgmt, internet, dod, identified-organization and iso to root, while a3
 * points to a2 and a2 to a1.
 */
package palio.modules.snmp.mibParser;

import java.util.ArrayList;

public class PalioTreeTest {
    
    public static void main(String args[]) {
        ArrayList list = new ArrayList();
        
        // One string holds many consecutive definitions separated only by spaces, from ccitt and
        // iso under root down to sysDescr at { system 1 }, including the padding and the quoted
        // DESCRIPTION text.
        String mib = new String("ccitt OBJECT IDENTIFIER ::= { root 0 } " +
                                "iso OBJECT IDENTIFIER ::= { root 1 } " +
                                "standard                OBJECT IDENTIFIER ::= { iso 0 } " +
                                "identified-organization OBJECT IDENTIFIER ::= { iso 3 } " +
                                "dod       OBJECT IDENTIFIER ::= { identified-organization 6 } " +
                                "internet  OBJECT IDENTIFIER ::= { dod 1 } " +
       
                                "mgmt    OBJECT IDENTIFIER ::= { internet 2 }           " +
                                
                                "mib-2      OBJECT IDENTIFIER ::= { mgmt 1 }           " +
                                "system       OBJECT IDENTIFIER ::= { mib-2 1 }           " +
                                "sysDescr OBJECT-TYPE    " +
                                "SYNTAX  DisplayString (SIZE (0..255))          " +
                                "ACCESS  read-only               " +
                                "STATUS  mandatory               " +
                                "DESCRIPTION                       " +
                                "\"A textual description of the entity.  This value                      " +
                                "printable ASCII characters.\"               " +
                                "::= { system 1 }");
                
        
        // sysObjectID is a separate list entry whose parent, system, is defined only inside the
        // first entry.
        String sysObjectIdDef = new String("sysObjectID OBJECT-TYPE " +
                                "SYNTAX  OBJECT IDENTIFIER " +
                                "ACCESS  read-only " +
                                "STATUS  mandatory " +
                                "DESCRIPTION " +
                                "\"The vendor's authoritative identification of the Router'.\" " +
                                "::= { system 2 }");
                                
        // a3 is added before a2 although a3 names a2 as its parent, and neither a1 nor root is
        // defined by any entry.
        String a3Def = new String("a3 OBJECT IDENTIFIER ::= { a2 0 }");
        
        String a2Def = new String("a2  OBJECT IDENTIFIER ::= { a1 0 }");
        
        list.add(mib);
        list.add(sysObjectIdDef);
        list.add(a3Def);
        list.add(a2Def);
        
        // The tree receives all four entries at once, in the order they were added.
        MibTree mt = new MibTree(list);
        System.out.println(mt.getUid(new String("sysDescr")));
        System.out.println(mt.getRoot(new String("sysDescr")));
        
        System.out.println(mt.getUid(new String("internet")));
        System.out.println(mt.getRoot(new String("internet")));
        
        // a3 is the name whose chain of parents ends at a1, which no entry defines.
        System.out.println(mt.getUid(new String("a3")));
        System.out.println(mt.getRoot(new String("a3")));
        
        System.out.println(mt.isComplete());
        
    }
}
