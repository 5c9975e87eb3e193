/*
 * Reads a keyed, checksummed link from the bundled /pku resource and decides whether it may be
 * opened. It then builds the ReelCanvas with the shared Display. The static fields hold the single
 * instance, the link and the flags that quit() reads later; quit() may hand the link to the
 * platform before ending.
 */
import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

////////////////////////////////////////////////////////////////////////////
//                                                                        //
//  Diamond MIDlet Implementation                                         //
//                                                                        //
////////////////////////////////////////////////////////////////////////////

public class DiamondMIDlet extends MIDlet{

	private static DiamondMIDlet instance;
	private ReelCanvas root;
	public static Display display;
	public static String link;
	public static boolean openLink;
	public static boolean ok;

	public DiamondMIDlet(){
		instance = this;
	}

	public final void startApp(){
		// Resuming after pauseApp skips all of this, so the canvas is built only once.
		if (root == null) {
			DataInputStream dis = null;
			try {
				// Decode the link stored in /pku and verify it against the trailing checksum byte
				dis = new DataInputStream(getClass().getResourceAsStream("/pku"));
				int key = dis.readInt();
				// int products wrap silently; key itself is squared and negated twice more before
				// modulus is formed.
				int factor = key*-key^dis.readInt();
				key *= -key;
				key *= -key;
				int modulus = key^dis.readInt();
				int length = dis.readUnsignedShort();
				byte[] bufOfWapLink = new byte[length&0x3FF];
				dis.readFully(bufOfWapLink);
				byte checksum = 0;
				int index = length;
				while (--index >= 0) {
					// Bytes are decoded from last to first, each XORed with the next key value and
					// then added to an 8-bit running sum.
					checksum += bufOfWapLink[index] ^= key = key*factor%modulus;
				}
				// link stays null unless the trailing byte matches the sum.
				if (ok = dis.readByte() == checksum) {
					link = new String(bufOfWapLink, "UTF-8");
				}
			} catch (Exception exception) {
				// A missing resource or short data lands here.
				ok = false;
			} finally {
				if (dis != null) {
					try {
						dis.close();
					} catch (Exception exception2) {
						/* empty block */
					}
				}
			}
			// The link is only usable on MIDP-2.0 devices other than the Nokia 6600/6620
			String string = System.getProperty("microedition.profiles");
			// &= keeps any earlier false.
			ok &= string != null && string.indexOf("MIDP-2.0") >= 0;
			String[] strings = { "6600", "6620" };
			if ((string = System.getProperty("microedition.platform")) != null) {
				int i = strings.length;
				// Stops at the first matching model prefix, leaving ok false.
				while (--i >= 0 && (ok &= !string.startsWith(new StringBuffer().append("Nokia").append(strings[i]).toString()))) {
					/* empty block */
				}
			}
			root = new ReelCanvas(9,display = Display.getDisplay(this), this);
		}
	}

	public final void pauseApp(){}

	public final void destroyApp(final boolean unconditional){}

	public final static void quit(){
		try {
			if (openLink && instance != null){
				instance.platformRequest(DiamondMIDlet.link);
			}
		} catch (final ConnectionNotFoundException exc){
		} finally {
			
			// Runs even when platformRequest throws.
			instance.notifyDestroyed();
		}
		instance = null;
	}

}
