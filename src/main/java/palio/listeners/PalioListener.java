package palio.listeners;

import java.util.Properties;

import palio.Instance;

/**
 * A plug-in of an instance that serves requests from outside (a TCP service, SNMP...). The
 * instance creates it through the (String name, Instance, Properties) constructor from the
 * listener entry of the configuration (its properties hold "class") and closes it on stop.
 */
public abstract class PalioListener {

    protected final String name;

    protected final Instance instance;

    /**
     * The properties are not kept; a subclass reads what it needs in its own constructor.
     */
    public PalioListener(String name, Instance instance, Properties properties) {
        this.name = name;
        this.instance = instance;
    }

    /** One line about the listener for html.info. */
    public String info() {
        // The listener's name and the simple name of its class; subclasses may override to say
        // more.
        return name + " (" + getClass().getSimpleName() + ")";
    }

    /** Stops serving and frees what the listener holds. */
    public abstract void close();
}
