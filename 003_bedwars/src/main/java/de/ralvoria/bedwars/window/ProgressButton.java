/*
 * A flat Swing button whose background doubles as a progress bar: progress, read as a percentage,
 * splits the width into a left part in the progress color and a right part in the normal or
 * pressed color, after which the standard button painting draws the label.
 */
package de.ralvoria.bedwars.window;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JButton;

public class ProgressButton extends JButton {

	private static final long serialVersionUID = 1L;
	
	private Color pressedColor, progressColor, progressPressedColor;
	private float progress;

	public ProgressButton(String text) {
		super(text);
		
	    setRolloverEnabled(false);
	    setFocusable(false);
	    setBorderPainted(false);
	    setContentAreaFilled(false);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		// For example, a 219-pixel button at 50 gives 109.5: the bar is truncated to 109 pixels,
		// and the rest starts at 109 with width ceil(109.5) = 110, ending at 219.
		float widthProgress = (getWidth() / 100f) * progress;
		float widthRemaining = getWidth() - widthProgress;
		
	    if(getModel().isPressed())
	        g.setColor(progressPressedColor);
	    else
	        g.setColor(progressColor);
	    
	    // The progress fill starts at x = 0 and the remaining fill starts where it ends, so the two
	    // never overlap; the remaining width is rounded up, so both cover the whole button.
	    g.fillRect(0, 0, (int) widthProgress, getHeight());
	    
	    
	    if(getModel().isPressed())
	        g.setColor(pressedColor);
	    else
	        g.setColor(getBackground());
	    
	    g.fillRect((int) widthProgress, 0, (int) Math.ceil(widthRemaining), getHeight());
	    
	    super.paintComponent(g);
	}
	
	public Color getPressedColor() {
		return pressedColor;
	}
	
	public Color getProgressColor() {
		return progressColor;
	}
	
	public Color getProgressPressedColor() {
		return progressPressedColor;
	}
	
	public void setPressedColor(Color color) {
		pressedColor = color;
	}
	
	public void setProgressColor(Color color) {
		progressColor = color;
	}
	
	public void setProgressPressedColor(Color color) {
		progressPressedColor = color;
	}
	
	public float getProgress() {
		return progress;
	}
	
	/**
	 * The value is only stored; the bar changes on the next paint.
	 */
	public void setProgress(float progress) {
		this.progress = progress;
	}
}
