import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the Vserv ad SDK, which no registry serves. It shows no ad: showAtStart hands the
 * MIDlet on to its own start, and showAtEnd ends it.
 */
public class VservManager {
	private MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		((FantasySky) midlet).constructorMainApp();
		((FantasySky) midlet).startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
