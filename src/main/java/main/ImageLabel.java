/*
 * Label that draws its ImageIcon scaled to the label's width while keeping the icon's aspect
 * ratio, and logs mouse clicks.
 */
package main;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

class ImageLabel extends JLabel {
	private java.awt.Image _myimage;
	private float aspect;
	private int width;

	/**
	 * Other Icon types are shown but leave the stored image and sizes unchanged.
	 */
	@Override
	public void setIcon(Icon icon) {
		super.setIcon(icon);
		if (icon instanceof ImageIcon) {
			_myimage = ((ImageIcon) icon).getImage();
			width = ((ImageIcon) icon).getIconWidth();
			aspect = ((ImageIcon) icon).getIconWidth();
			aspect /= ((ImageIcon) icon).getIconHeight();
		}
	}

	public ImageLabel(String text) {
		addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				Main.log.fine("TestMouseClick");
				Main.log.fine("+applyPost");
			}
		});
	}

	@Override
	public void paint(java.awt.Graphics g) {
		// Never wider than the icon: a 200x100 icon in a 150-wide label draws at 150x75. Only the
		// image is painted.
		int newWidth = getWidth() > width ? width : getWidth();
		int newHeight = (int) (newWidth / aspect);
		g.drawImage(_myimage, 0, 0, newWidth, newHeight, null);
	}
}
