/*
 * Holds one declared shortcut: its type, where "menu" selects Programs, and subfolder spec.
 */
package netx.jnlp;

public class Shortcut {

	String type;
	String spec;

	public Shortcut(String type, String spec) {
		this.type = type;
		this.spec = spec;
	}

	@Override
	public String toString() {
		return "Shortcut [type=" + type + ", spec=" + spec + "]";
	}
}
