/*
 * Builds and shows a borderless, always-on-top information window on the Swing event thread. A
 * gradient background holds, by absolute coordinates, a draggable title strip with a close button,
 * a logo, a read-only key/value table and link buttons that open pages in the default browser.
 * While the window is built, a background thread downloads an audio file, reports its progress
 * through the song button, and then plays the sound in an endless loop.
 */
package de.ralvoria.bedwars.window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableModel;

public class Window extends JFrame {
	
	private JPanel contentPanel;
	private static final long serialVersionUID = 1L;
	private JTable table;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Swing components must be created on the event dispatch thread, so construction and
		// showing are queued there; any exception is only printed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Window frame = new Window();
					frame.setVisible(true);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public Window() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		
		setUndecorated(true);
		setBackground(Color.BLACK);
		setAutoRequestFocus(false);
		setAlwaysOnTop(true);
		setResizable(false);
		setType(Type.POPUP);
		setIconImage(Toolkit.getDefaultToolkit().getImage(Window.class.getResource("/assets/icon.png")));
		setTitle("Sample Bedwars");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(0, 0, 647, 330);
		// The x value centers the frame: on a 1920-pixel-wide screen it is 960 - 323 = 637.
		setLocation(screenSize.width / 2 - getSize().width/2, screenSize.height / 2 - getSize().height);
		
		contentPanel = new GradientPanel();
		contentPanel.setBackground(Color.GRAY);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPanel);
		// With no layout manager every child below needs its own setBounds, and the coordinates
		// assume the fixed 647 by 330 frame.
		contentPanel.setLayout(null);
		
		JPanel topPanel = new JPanel();
		topPanel.setBackground(new Color(0f, 0f, 0f, 0.4f));
		topPanel.setBounds(0, 0, 647, 29);
		
		MouseAdapter mover = new MouseAdapter() {
			private int posX, posY;		

			@Override
	        public void mousePressed(MouseEvent e) {
	            // The press point is stored relative to the strip, which sits at the frame's
	            // origin, so subtracting it from the drag's screen position keeps the grabbed
	            // point under the cursor while the frame moves.
	            posX = e.getX();
	            posY = e.getY();
	        }

	        @Override
	        public void mouseDragged(MouseEvent e) {
	        	setLocation (e.getXOnScreen() - posX, e.getYOnScreen() - posY);
	        }			
		};
        topPanel.addMouseMotionListener(mover);
        topPanel.addMouseListener(mover);
		contentPanel.add(topPanel);
		
		ColorButton btnClose = new ColorButton("X");
		btnClose.setBackground(new Color(1f, 0f, 0f, 0.5f));
		btnClose.setRolloverColor(new Color(1f, 0.2f, 0.2f, 0.5f));
		btnClose.setPressedColor(new Color(0.5f, 0f, 0f, 0.7f));
		btnClose.setForeground(new Color(0.8f, 0.5f, 0.5f));
		
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ends the whole JVM, including the audio thread.
				System.exit(0);
			}
		});
		// The strip's own BorderLayout puts the close button at the right edge, stretched to the
		// strip's height.
		topPanel.setLayout(new BorderLayout(0, 0));
		topPanel.add(btnClose, BorderLayout.EAST);
		
		JLabel logoLabel = new JLabel("");
		logoLabel.setForeground(Color.WHITE);
		logoLabel.setBounds(59, 40, 517, 74);
		contentPanel.add(logoLabel);
		logoLabel.setHorizontalAlignment(SwingConstants.CENTER);
		logoLabel.setIcon(new ImageIcon(Window.class.getResource("/assets/logo.png")));

		JPanel tablePanel = new JPanel();
		tablePanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		tablePanel.setBackground(new Color(1f, 1f, 1f, 0.2f));
		tablePanel.setBounds(179, 125, 259, 84);
		contentPanel.add(tablePanel);
		tablePanel.setLayout(new BorderLayout(0, 0));

		DefaultTableModel model = new DefaultTableModel(new Object[] {"Key", "Value"}, 0);
        
        model.addRow(new Object[] {"Product", "Sample Bedwars"});
        model.addRow(new Object[] {"Author", "Alex Example"});
        model.addRow(new Object[] {"Version", "4.0.18.15"});
        model.addRow(new Object[] {"Website", "https://bedwars.example"});
        model.addRow(new Object[] {"E-Mail", "support@bedwars.example"});
        
        
		table = new JTable(model);
		// Disabling the table blocks user selection and editing of the fixed rows.
		table.setEnabled(false);
		table.setBackground(new Color(0,0,0,0));
		tablePanel.add(table);

		ColorButton btnDiscord = new ColorButton("Vist our Discord");
		btnDiscord.setBackground(new Color(0f, 0f, 0f, 0.5f));
		btnDiscord.setPressedColor(new Color(0f, 0f, 0f, 0.7f));
		btnDiscord.setRolloverColor(new Color(0f, 0f, 0f, 0.3f));
		btnDiscord.setForeground(Color.WHITE);
		btnDiscord.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openUrl("https://discord.gg/example");
			}
		});
		btnDiscord.setBounds(452, 293, 195, 37);
		contentPanel.add(btnDiscord);
		
		ColorButton btnWebsite = new ColorButton("Visit bedwars.example");
		btnWebsite.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openUrl("https://bedwars.example");
			}
		});
		btnWebsite.setBackground(new Color(0f, 0f, 0f, 0.5f));
		btnWebsite.setPressedColor(new Color(0f, 0f, 0f, 0.7f));
		btnWebsite.setRolloverColor(new Color(0f, 0f, 0f, 0.3f));
		btnWebsite.setForeground(Color.WHITE);
		btnWebsite.setBounds(452, 256, 195, 37);
		contentPanel.add(btnWebsite);
		
		ColorButton btnInstructions = new ColorButton("Installation instructions");
		btnInstructions.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openUrl("https://wiki.bedwars.example/index.php?title=Setup");
			}
		});
		// These integer alphas (77, 179 and 128 of 255) match the 0.3, 0.7 and 0.5 float alphas of
		// the other link buttons.
		btnInstructions.setRolloverColor(new Color(0, 0, 0, 77));
		btnInstructions.setPressedColor(new Color(0, 0, 0, 179));
		btnInstructions.setForeground(Color.WHITE);
		btnInstructions.setBackground(new Color(0, 0, 0, 128));
		btnInstructions.setBounds(452, 219, 195, 37);
		contentPanel.add(btnInstructions);
		
		ProgressButton btnSong = new ProgressButton("Song: Where is my 8bit mind?");
		btnSong.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openUrl("https://www.youtube.com/watch?v=ZsavkLMH8Cc");
			}
		});
		btnSong.setPressedColor(new Color(1, 1, 1, 0.7f));
		btnSong.setForeground(Color.WHITE);
		btnSong.setBackground(new Color(1, 1, 1, 0.5f));
		btnSong.setProgressColor(new Color(0f, 0f, 0f, 0.5f));
		btnSong.setProgressPressedColor(new Color(0, 0, 0, 179));
		btnSong.setBounds(0, 307, 219, 23);
		contentPanel.add(btnSong);

		// Runs off the event thread so the download does not freeze the window; the song button's
		// progress is updated from here.
		new Thread() {
			@Override
			public void run() {
				try {
					URLConnection con = new URL("http://files.bedwars.example/data/img/products/bedwars/song.wav").openConnection();
					con.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)");
					// The buffer is sized from the Content-Length header and filled with one
					// read() call per byte.
					byte[] data = new byte[con.getContentLength()];
					InputStream is = con.getInputStream();
					 
					for (int i=0; i<data.length; i++) {
						data[i] = (byte) is.read();
						
						// Progress is i as a percentage of the length; for example, byte 500 of
						// 1000 gives 50.
						btnSong.setProgress(((float) i / (float) data.length) * 100f);
					}
					
					// Decoding starts only after the whole buffer is read; the clip then repeats
					// the audio until the JVM exits.
					AudioInputStream ain = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
					Clip clip = AudioSystem.getClip();
					clip.open(ain);
					clip.loop(Clip.LOOP_CONTINUOUSLY);
					clip.start();
					
				} catch(Exception e) {
					// Any failure in download, decoding or playback is printed and turns both of
					// the song button's fills red.
					e.printStackTrace();
					btnSong.setProgressColor(new Color(1, 0, 0, 0.5f));
					btnSong.setBackground(new Color(1, 0, 0, 0.5f));
				}
			}
		}.start();
	}
	
	private static void openUrl(final String url) {
		try {
			// Opens the address with the platform's default browser; a malformed address or an I/O
			// failure is only printed.
			Desktop.getDesktop().browse(new URI(url));
			
		} catch(IOException | URISyntaxException e) {
			e.printStackTrace();
		}
	}
}
