/*
 * Forwards to another named connector. The URL after its first seven characters names the target,
 * which init resolves from instance (or getConnector resolves lazily), and close and refresh are
 * delegated to it.
 */
package palio.connectors;

import java.util.Properties;

import palio.PalioException;

public class LinkConnector extends Connector implements LinkConnectable {
	protected String target;
	protected Connector connector;
	
	protected static boolean acceptsURL(String URL) {
		return URL.startsWith("link");
	}
	
	public LinkConnector(String url, Properties properties) {
		super(url, properties);
		target = url.substring(7);
	}
	
	@Override
	public void init() {
		connector = instance.getConnector(target);
	}

	@Override
	public void close() {
		connector.close();
	}

	@Override
	protected void refresh() throws PalioException {
		connector.refresh();
	}

	@Override
	public Connector getConnector() {
		if (connector == null) {
			synchronized (this) {
				connector = instance.getConnector(target);
			}
		}
		// Chains of links are followed recursively until a connector that is not a link is
		// reached.
		if (connector instanceof LinkConnector) {
			return ((LinkConnectable) connector).getConnector();
		}
		return connector;
	}
	
	@Override
	public Object[] getInfo() {
		Object[] info = super.getInfo();
		info[2] = target;
		return info;
	}
	@Override
	public String info() {
		StringBuilder s = new StringBuilder(128);
		info(s);
		s.append("<td>&nbsp;</td>");
		return s.toString();
	}
	@Override
	protected void info(StringBuilder s) {
		super.info(s);
		s.append("<td>&nbsp;Link: ").append(target).append("&nbsp;</td>");
	}
	
	
	
}
