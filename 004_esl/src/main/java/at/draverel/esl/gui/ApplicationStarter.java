/*
 * Launches one of several programs by name, using each program's static main. With no arguments it
 * shows a Swing list for choosing a program and typing its arguments. Otherwise the first argument
 * names the program and the rest are passed to it. Names resolve through the registry built in
 * main, or as a class name that must be one of the registered classes. The chosen main runs on the
 * caller's thread.
 */
package at.draverel.esl.gui;

import at.draverel.esl.SerialAccessPoint;
import at.draverel.esl.accesspoint.controller.AccessPointController;
import at.draverel.esl.server.Server;
import at.draverel.esl.template.editor.TemplateEditor;
import at.draverel.esl.template.help.TemplateHelpGenerator;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.gui.GUIUtils;
import at.draverel.toolkit.gui.MouseEventAdapter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import org.apache.commons.lang.StringUtils;

public class ApplicationStarter {
	
	private final Map<String, Class<?>> applications;

	private JFrame frame;
	private JList applicationBox;
	private JTextArea parameterTextArea;
	
	public ApplicationStarter(final Map<String, Class<?>> applications, final String[] args) {
		this.applications = applications;
		if (args == null || args.length < 1) {
			GUIUtils.setSystemLookAndFeel();
			showFrame();
		} else {
			// Drops the program name: for ["Server", "-p", "8080"], application is "Server" and
			// arguments is ["-p", "8080"].
			String[] arguments = new String[0];
			final String application = args[0];
			if (args.length > 1) {
				arguments = new String[args.length - 1];
				for (int i = 1; i < args.length; ++i)
					arguments[i-1] = args[i];
			}
			try { 
				startApplication(application, arguments);
			} catch (InitializationException exc) {
				exc.printStackTrace();
				// A launch failure from the command line ends the JVM with status 1.
				System.exit(1);
			}
		}
	}
	
	private void startApplication(final String application, final String[] arguments) throws InitializationException {
		try {
			Class<?> applicationClass = null;
			// A registry key is tried first. Otherwise the text is taken as a class name, so
			// "at.draverel.esl.server.Server" also works, but only because Server.class is among
			// the registered values.
			if (applications.containsKey(application)) {
				applicationClass = applications.get(application);
			} else {
				applicationClass = Class.forName(application);
				if (!applications.containsValue(applicationClass)) {
					throw new InitializationException("No application known with the name %s", application);
				}
			}
			final Method mainMethod = applicationClass.getMethod("main", new Class[] {String[].class});
			// The array is wrapped in Object[] so that it reaches main as its one String[]
			// parameter rather than being spread into separate arguments. An exception thrown
			// inside main arrives here as InvocationTargetException.
			mainMethod.invoke(null, new Object[] { arguments });
		} catch (final ClassNotFoundException exc) {
			throw new InitializationException(exc);
		} catch (final SecurityException exc) {
			throw new InitializationException(exc);
		} catch (final NoSuchMethodException exc) {
			throw new InitializationException(exc);
		} catch (final IllegalArgumentException exc) {
			throw new InitializationException(exc);
		} catch (final IllegalAccessException exc) {
			throw new InitializationException(exc);
		} catch (final InvocationTargetException exc) {
			throw new InitializationException(exc);
		}
	}
	
	private void showFrame() {
		frame = new ESLFrame();
		frame.setTitle("Support Application Starter");
		frame.setLayout(new BorderLayout());
		
		final String[] applicationNames = applications.keySet().toArray(new String[applications.size()]);
		Arrays.sort(applicationNames);
		
		applicationBox = new JList<String>(applicationNames);
		// The list shows at most 10 rows before scrolling.
		applicationBox.setVisibleRowCount(Math.min(10, applications.size()));
		applicationBox.addMouseListener(new MouseEventAdapter() {
			public void onDoubleClick(final MouseEvent evt) {
				onStartApplicationButton();
			}
		});
		
		final JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2), BorderFactory.createTitledBorder("Application:")));
		topPanel.add(new JScrollPane(applicationBox), BorderLayout.CENTER);
		
		parameterTextArea = new JTextArea(5, 10); 
		parameterTextArea.setLineWrap(true);
		parameterTextArea.setWrapStyleWord(true);

		final JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2), BorderFactory.createTitledBorder("Command Line Arguments:")));
		centerPanel.add(new JScrollPane(parameterTextArea), BorderLayout.CENTER);

		final JPanel buttonPanel = new JPanel(new FlowLayout());
		final JButton startButton = new JButton("Start");
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				onStartApplicationButton();
			}
		});
		buttonPanel.add(startButton);
		
		frame.add(topPanel, BorderLayout.NORTH);
		frame.add(centerPanel, BorderLayout.CENTER);
		frame.add(buttonPanel, BorderLayout.SOUTH);
		
		// Closing the chooser ends the whole JVM.
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		frame.getRootPane().setDefaultButton(startButton);
		
		frame.setMinimumSize(new Dimension(200, 200));
		frame.setPreferredSize(new Dimension(400, 400));
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
	protected void onStartApplicationButton() {
		try {
			// The chooser is disposed before the program starts. Errors, including the null name
			// that results when nothing is selected, are shown in the message dialog.
			frame.setVisible(false);
			frame.dispose();
			startApplication((String) applicationBox.getSelectedValue(), getArgumentsFromTextArea());
		} catch (Exception exc) {
			JOptionPane.showMessageDialog(frame, exc.getMessage(), "Error starting application", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private String[] getArgumentsFromTextArea() {
		String[] parameters = new String[0];
		if (parameterTextArea.getText() != null) {
			// Only spaces separate arguments, with runs of spaces counting as one; there is no
			// quoting, and a newline does not split, so "a\nb" becomes a single argument.
			parameters = StringUtils.split(parameterTextArea.getText(), " ");
		}
		return parameters;
	}

	/**
	 * Starts the programs of this project by name; the calendar-sync service lies in the default
	 * package and is therefore looked up by its class name.
	 */
	public static void main(final String[] args) throws ClassNotFoundException {
		// Class.forName makes the launcher fail at startup if that class is absent from the
		// classpath, which is why main declares ClassNotFoundException.
		final Map<String, Class<?>> applications = new HashMap<String, Class<?>>();
		applications.put("Server", Server.class);
		applications.put("SerialAccessPoint", SerialAccessPoint.class);
		applications.put("AccessPointController", AccessPointController.class);
		applications.put("TemplateEditor", TemplateEditor.class);
		applications.put("TemplateHelpGenerator", TemplateHelpGenerator.class);
		applications.put("WePService", Class.forName("WePServiceTest"));
		new ApplicationStarter(applications, args);
	}
}
