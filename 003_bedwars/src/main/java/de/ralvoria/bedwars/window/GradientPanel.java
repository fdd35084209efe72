/*
 * A panel whose background is a horizontal two-color gradient that a Swing timer keeps shifting.
 * Every tick recomputes both colors from a running angle and requests a repaint, and
 * paintComponent reads those shared fields.
 */
package de.ralvoria.bedwars.window;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

public class GradientPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final static float hue_start = 0.4722222f;
    private final static float hue_end = 0.8055556f;
    
    private final Timer colorPaintTimer;
    private float hue_animation = 0.0f;
    private Color colorA = Color.white;
    private Color colorB = Color.black;
    
    public GradientPanel() {
    	
  // Start a timer with some delay
        colorPaintTimer = new Timer(50, new ActionListener() {

           @Override
           public void actionPerformed(ActionEvent e) {

           // swing the hue around hue_start using cos of the animation value
           hue_animation = hue_animation + 0.01f;
           // The cosine keeps offset in [-1, 1], so first swings between hue_start minus and plus
           // the span (about 0.139 to 0.806); at 0.01 per 50 ms tick a full cycle takes about 628
           // ticks, roughly 31 s.
           float offset = (float) Math.cos(hue_animation) / 1.0f;
           float first = hue_start + offset * (hue_end - hue_start);
           colorA = Color.getHSBColor(first, 0.7f, 1.0f);
           float second = first + 0.1f;
           colorB = Color.getHSBColor(second, 0.7f, 1.0f);
           repaint();
          }
        });
        colorPaintTimer.start();
    }
    
 public void paintComponent(Graphics g) {
  super.paintComponent(g);
  Graphics2D g2d = (Graphics2D)g;
  g2d.setPaint(new GradientPaint(0.0f, 0.0f, colorA , this.getWidth() , 0.0f , colorB)); 
  
  g2d.fillRect(0, 0, getWidth(), getHeight());
 }
}
