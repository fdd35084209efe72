/*
 * A flat Swing button that fills its whole area with a color picked from the button model's state
 * and then lets the normal button painting draw the label.
 */
package de.ralvoria.bedwars.window;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JButton;

public class ColorButton extends JButton {

	private static final long serialVersionUID = 1L;
	
	private Color rolloverColor, pressedColor;

	public ColorButton(String text) {
		super(text);
		
	    setRolloverEnabled(false);
	    setFocusable(false);
	    setBorderPainted(false);
	    setContentAreaFilled(false);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
	    // Pressed wins over rollover, else the component background is used; the fill comes before
	    // super.paintComponent, which, with content-area filling turned off, draws only the text
	    // over it.
	    if(getModel().isPressed())
	        g.setColor(pressedColor);
	    else if(getModel().isRollover())
	        g.setColor(rolloverColor);
	    else
	        g.setColor(getBackground());
	    
	    g.fillRect(0, 0, getWidth(), getHeight());
	    super.paintComponent(g);
	}
	
	public Color getRolloverColor() {
		return rolloverColor;
	}
	
	public Color getPressedColor() {
		return pressedColor;
	}
	
	public void setRolloverColor(Color color) {
		rolloverColor = color;
	}
	
	public void setPressedColor(Color color) {
		pressedColor = color;
	}
}
