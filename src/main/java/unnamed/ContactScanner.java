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
	private int savedWidth;
	private int savedHeight;
	private int mode = 0;
	
	public final void layout() {
		parts = StringUtil.split(dataText, fieldSeparator);
		if (parts.length > 1) {
			prefix = parts[1];
		}
		mode = Integer.parseInt(parts[0]);
		savedX = posX;
		savedY = posY;
		savedWidth = width;
		savedHeight = height;
		new Thread(this).start();
	}

	public final void paint(Graphics g) {
		if (loading) {
			super.paint(g);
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
				String value;
				if (contactList.isSupportedField(Contact.FORMATTED_NAME) && contact.countValues(Contact.FORMATTED_NAME) > 0 && ((value = contact.getString(Contact.FORMATTED_NAME, 0)) != null)) {
					name += value;
				}
				if (contactList.isSupportedField(Contact.TEL) && contact.countValues(Contact.TEL) > 0) {
					tel = contact.getString(Contact.TEL, 0);
				}
				// Fall back to the structured name when the formatted one is too short
				if (name.length() < 3) {
					if (contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN) && contact.countValues(Contact.NAME) > 0 && ((value = contact.getStringArray(Contact.NAME, 0)[Contact.NAME_GIVEN]) != null)) {
						name += value;
					}
					if (contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY) && contact.countValues(Contact.NAME) > 0 && ((value = contact.getStringArray(Contact.NAME, 0)[Contact.NAME_FAMILY]) != null)) {
						name += value;
					}
				}
				if (mode == 1) {
					buf += separator + StringUtil.escape(tel, textKey) + fieldSeparator + StringUtil.escape(name, textKey) + fieldSeparator + StringUtil.escape(tel, textKey) + fieldSeparator;
				} else {
					buf += prefixSeparator + StringUtil.escape(tel, textKey) + fieldSeparator + StringUtil.escape(name, textKey);
				}
			}
			if (mode == 1) {
				posX = savedX;
				posY = savedY;
				width = savedWidth;
				height = savedHeight;
				dataText = "";
				if ((buf != null) && (buf.length() > 0)) {
					dataText = buf.substring(1);
				}
				super.layout();
				loading = true;
				navigator.showMessage(target, -200, null, null, this);
				return;
			}
			navigator.showMessage(target, bottomMode, buf, null, this);
			navigator.showMessage(target, 0, "", null, this);
		} catch (Exception e) {
			navigator.showMessage(target, -116, StringUtil.escape("" + e + ". " + e.getMessage(), textKey), null, this);
		}
	}

	protected final void resize(boolean full) {
		if (loading && checkResize(full)) {
			maxHeight = height;
		}
		int origHeight = headerHeight;
		if ((headerImage != null) && (headerHeight <= headerImage.getHeight())) {
			headerHeight = headerImage.getHeight();
			height += headerHeight - origHeight;
			posY -= (headerHeight - origHeight) / 2;
		}
		if (loading) {
			super.layout();
		}
	}
	
	public final String getSelectedName() {
		return prefix + prefixSeparator + super.getSelectedName();
	}
}
