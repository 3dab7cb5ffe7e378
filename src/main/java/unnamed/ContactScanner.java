package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

public class ContactScanner extends ItemListPanel implements Runnable {
	private String prefix = "";
	private String[] parts;
	private boolean loading = true;
	private int savedX;
	private int savedY;
	private int savedZ;
	private int savedA;
	private int mode = 0;
	
	public final void layout() {
		parts = StringUtil.split(items, separator);
		if (parts.length > 1) {
			prefix = parts[1];
		}
		mode = Integer.parseInt(parts[0]);
		savedX = scrollX;
		savedY = scrollY;
		savedZ = viewWidth;
		savedA = totalHeight;
		{ 
			String sn = selectedName; 
			Thread thr = new Thread(this);
			thr.start();
		}
	}

	public final void paintContent(Graphics g) {
		if (loading) {
			super.paintContent(g);
		}
	}

	public void run() {
		loading = false;
		String buf = "";
		try {
			ContactList contactList;
			Enumeration contacts = (contactList = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY)).items();
			if (mode == 0) {
				buf = prefix;
			}
			while (contacts.hasMoreElements()) {
				Contact contact = (Contact)contacts.nextElement();
				String name = "";
				String tel = "";
				String[] tels = null;
				String temp;
				if (contactList.isSupportedField(Contact.FORMATTED_NAME) && ((temp = contact.getString(Contact.FORMATTED_NAME, 0)) != null)) {
					name += temp;
				}
				if (contactList.isSupportedField(Contact.TEL)) {
					tel = contact.getString(Contact.TEL, 0);
				}
				// Fall back to the structured name when the formatted one is too short
				if (name.length() < 3) {
					if (contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN) && ((temp = (tels = contact.getStringArray(Contact.NAME, 0))[Contact.NAME_GIVEN]) != null)) {
						name += temp;
					}
					if (contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY) && ((temp = (tels = contact.getStringArray(Contact.NAME, 0))[Contact.NAME_FAMILY]) != null)) {
						name += temp;
					}
				}
				if (mode == 1) {
					buf += rowStart + StringUtil.escape(tel, escape) + separator + StringUtil.escape(name, escape) + separator + StringUtil.escape(tel, escape) + separator;
				} else {
					buf += fieldSeparator + StringUtil.escape(tel, escape) + separator + StringUtil.escape(name, escape);
				}
			}
			if (mode == 1) {
				scrollX = savedX;
				scrollY = savedY;
				viewWidth = savedZ;
				totalHeight = savedA;
				items = "";
				if ((buf != null) && (buf.length() > 0)) {
					items = buf.substring(1);
				}
				super.layout();
				loading = true;
				handler.handleResult(callbackId, -200, null, null, this);
				return;
			}
			handler.handleResult(callbackId, resultCode, buf, null, this);
			handler.handleResult(callbackId, 0, "", null, this);
		} catch (Exception e) {
			handler.handleResult(callbackId, -116, StringUtil.escape("" + e + ". " + e.getMessage(), escape), null, this);
		}
	}

	protected final void resize(boolean max) {
		if (loading && fitsWidth(max)) {
			fullHeight = totalHeight;
		}
		int origHeight = height;
		if ((scrollBar != null) && (height <= scrollBar.getHeight())) {
			height = scrollBar.getHeight();
			totalHeight += height - origHeight;
			scrollY -= (height - origHeight) / 2;
		}
		if (loading) {
			super.layout();
		}
	}
	
	public final String getSelectedName() {
		return prefix + fieldSeparator + super.getSelectedName();
	}
}
