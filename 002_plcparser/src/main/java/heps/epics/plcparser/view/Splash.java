package heps.epics.plcparser.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Window shown while the application starts: image, title, current step and progress bar.
 */
public class Splash extends JFrame {

	private static final long serialVersionUID = -6042385214416573340L;

	private static Splash instance = null;

	private final JLabel titleLabel;
	private final JLabel messageLabel;
	private final JProgressBar progressBar;

	private Splash() {
		// The window has no title bar, which is why setTitle also writes into titleLabel.
		setUndecorated(true);
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		JPanel contentPane = new JPanel(new BorderLayout(4, 4));
		contentPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(6, 6, 6, 6)));

		titleLabel = new JLabel(" ", SwingConstants.CENTER);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		contentPane.add(titleLabel, BorderLayout.NORTH);

		// The image is optional: without it the window only shows the texts and the progress bar
		ImageIcon image = Icons.getImageIcon(Icons.SPLASH_ICON_URL);
		if (image != null) {
			contentPane.add(new JLabel(image), BorderLayout.CENTER);
		}

		JPanel statusPanel = new JPanel(new BorderLayout(2, 2));
		messageLabel = new JLabel(" ");
		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		statusPanel.add(messageLabel, BorderLayout.NORTH);
		statusPanel.add(progressBar, BorderLayout.SOUTH);
		contentPane.add(statusPanel, BorderLayout.SOUTH);

		setContentPane(contentPane);
		pack();
		// The window is at least 400 pixels wide, even when the packed content is narrower.
		if (getWidth() < 400) {
			setSize(new Dimension(400, getHeight()));
		}
		setLocationRelativeTo(null);
	}

	/**
	 * @return the splash window, created and shown on the first call
	 */
	public static synchronized Splash getInstance() {
		// invokeAndWait waits for the window to be built, so instance is set when this returns. If
		// the thread is interrupted, the flag is restored and null may be returned.
		if (instance == null) {
			Runnable create = new Runnable() {
				@Override
				public void run() {
					instance = new Splash();
					instance.setVisible(true);
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				create.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(create);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (InvocationTargetException e) {
					// An exception thrown while building the window is rethrown here with its own
					// cause.
					throw new IllegalStateException("Splash creation failed", e.getCause());
				}
			}
		}
		return instance;
	}

	/**
	 * Also shows the title in the window, which has no title bar.
	 */
	@Override
	public void setTitle(final String title) {
		super.setTitle(title);
		// A call made before the constructor has created the label only sets the frame title.
		if (titleLabel != null) {
			runOnEdt(new Runnable() {
				@Override
				public void run() {
					titleLabel.setText(title);
				}
			});
		}
	}

	/**
	 * @param message the current start-up step
	 */
	public void setMessage(final String message) {
		runOnEdt(new Runnable() {
			@Override
			public void run() {
				messageLabel.setText(message);
			}
		});
	}

	/**
	 * @param percent progress of the start-up, from 0 to 100
	 */
	public void progress(final int percent) {
		runOnEdt(new Runnable() {
			@Override
			public void run() {
				// The bar's range model keeps the value within 0..100, so 150 shows as 100.
				progressBar.setValue(percent);
			}
		});
	}

	/**
	 * Runs at once on the event dispatch thread. Otherwise it is queued, and calls keep their
	 * order.
	 */
	private static void runOnEdt(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

}
