package palio.pelements;

import java.util.Date;

import org.codehaus.groovy.control.CompilationFailedException;

import palio.Instance;
import palio.PalioException;

/**
 * A stored object (P_OBJECTS): source code (the TAG) in one of the object languages (TYPE_ID).
 * Objects of the Groovy family are compiled by the instance's GroovyEngine, under their code as
 * class name; objects in the old Palio language are not run by this server.
 */
public class PObject implements PElement {
    private static final long serialVersionUID = 1L;

    /** Families of object languages, each a range of TYPE_ID values. */
    public enum TypeFamily {
        /**
         * Bounds are inclusive. Every Type ID falls in one family: 1 in PALIO, 101-103 in GROOVY,
         * so JAVA and JPA_MAPPING_CLASS objects are compiled by the GroovyEngine too.
         */
        PALIO(1, 100), GROOVY(101, 199);

        private final long idLowerLimit, idUpperLimit;

        TypeFamily(long idLowerLimit, long idUpperLimit) {
            this.idLowerLimit = idLowerLimit;
            this.idUpperLimit = idUpperLimit;
        }

        public long getIdLowerLimit() {
            return idLowerLimit;
        }

        public long getIdUpperLimit() {
            return idUpperLimit;
        }
    }

    /** The object languages (TYPE_ID, a row of P_OBJECT_TYPES). */
    public enum Type {
        PALIO(1), GROOVY(101), JAVA(102), JPA_MAPPING_CLASS(103);

        private final long id;

        Type(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }

        /** The type of that ID, or null for an unknown one. */
        public static Type forId(Long id) {
            // A null ID matches no type and is never unboxed.
            for (Type type : values())
                if (id != null && type.id == id.longValue())
                    return type;
            return null;
        }
    }

    /**
     * Not serialized: null after deserialization until setInstance, and getGroovyClass needs it.
     */
    private transient Instance instance;
    private final Long ID;
    private final Long treeTypeID;
    private final Date created;
    private final Date lastUpdated;
    private final String name;
    private final String tag;
    private final String description;
    private final String code;
    private final boolean compression;
    private final Long typeID;
    private final Long compatible;

    /**
     * @param tag the source code
     * @param typeID the language (TYPE_ID)
     * @param compatible the compatibility level of the code (null: the instance's)
     */
    public PObject(Instance instance, Long ID, Long treeTypeID, Date created, Date lastUpdated, String name, String tag,
            String description, String code, boolean compression, Long typeID, Long compatible) {
        this.instance = instance;
        this.ID = ID;
        this.treeTypeID = treeTypeID;
        this.created = created;
        this.lastUpdated = lastUpdated;
        this.name = name;
        this.tag = tag;
        this.description = description;
        this.code = code;
        this.compression = compression;
        this.typeID = typeID;
        this.compatible = compatible;
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    @Override
    public Long getID() {
        return ID;
    }

    /** The tree type (P_TREE_TYPE_ID) the object is filed under. */
    public Long getTypeID() {
        return treeTypeID;
    }

    public String getName() {
        return name;
    }

    /** The source code. */
    public String getTag() {
        return tag;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    /** The language (TYPE_ID). */
    public Long getLanguageTypeId() {
        return typeID;
    }

    /** The language, or null for a TYPE_ID this server does not know. */
    public Type getType() {
        return Type.forId(typeID);
    }

    /** The compatibility level of the code, or -1 when it takes the instance's. */
    public int getCompatible() {
        // E.g. a null COMPATIBLE gives -1, and 3 gives 3.
        return compatible == null ? -1 : compatible.intValue();
    }

    private boolean isGroovy() {
        // Any TYPE_ID from 101 to 199 counts, including ones Type does not know; a null TYPE_ID
        // does not.
        return typeID != null && typeID.longValue() >= TypeFamily.GROOVY.getIdLowerLimit()
                && typeID.longValue() <= TypeFamily.GROOVY.getIdUpperLimit();
    }

    /** The class compiled from the object's source by the instance's GroovyEngine. */
    public Class<?> getGroovyClass() throws PalioException {
        // Checked first so that a Palio or out-of-range object is never handed to the
        // GroovyEngine.
        if (!isGroovy())
            throw new PalioException("Object " + code + " (type " + typeID + ") is not in the Groovy family");
        try {
            // The object's code is the class name; compilation errors and an unknown class both
            // surface as PalioException.
            return instance.getGroovyEngine().getCompiledClass(code);
        } catch (ClassNotFoundException | CompilationFailedException e) {
            throw new PalioException("Object " + code + " cannot be compiled", e);
        }
    }

    /** Compiles a Groovy-family object ahead of its first run; other objects have nothing to compile. */
    public void precompile() throws PalioException {
        // Unlike getGroovyClass, a non-Groovy object is no error here.
        if (isGroovy())
            getGroovyClass();
    }
}
